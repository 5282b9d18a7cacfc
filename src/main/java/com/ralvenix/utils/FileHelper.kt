/*
 * Returns a readable path for an image Uri. A file Uri gives its own path; any other scheme is
 * copied into a new timestamped file in the app cache.
 */
package com.ralvenix.utils

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Turns a picked or cropped image's Uri into a file path the screens can read.
 */
object FileHelper {
    fun getPath(context: Context, uri: Uri): String {
        if ("file" == uri.scheme) return uri.path ?: ""
        // A content Uri is copied into the cache, so the caller always gets a real file.
        val file = File(context.cacheDir, "picked_" + System.currentTimeMillis() + ".jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file.absolutePath
    }
}
