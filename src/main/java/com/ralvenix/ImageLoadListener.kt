package com.ralvenix

import android.graphics.Bitmap
import android.view.View
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

class ImageLoadListener(
    private val activity: EditProfileActivity,
    private val file: File?
) : f.g.a.b.o.a {
    override fun a(imageUri: String?, view: View?, bitmap: Bitmap?) {
        if (bitmap != null) {
            try {
                GlobalScope.launch {
                    activity.processLoadedImage(bitmap, file)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun b(imageUri: String?, view: View?) {}
    override fun c(imageUri: String?, view: View?, failReason: f.g.a.b.j.b?) {
        activity.dismissLoader()
    }

    override fun d(imageUri: String?, view: View?) {
        activity.dismissLoader()
    }
}
