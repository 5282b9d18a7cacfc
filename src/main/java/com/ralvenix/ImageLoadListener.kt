/*
 * Connects Universal Image Loader callbacks to EditProfileActivity. A decoded bitmap is passed,
 * with the optional file, to processLoadedImage in a coroutine, while a failed or cancelled load
 * only dismisses the loader.
 */
package com.ralvenix

import android.graphics.Bitmap
import android.view.View
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

class ImageLoadListener(
    private val activity: EditProfileActivity,
    private val file: File?
) : ImageLoadingListener {
    override fun onLoadingComplete(imageUri: String?, view: View?, bitmap: Bitmap?) {
        if (bitmap != null) {
            try {
                // GlobalScope runs this on a background dispatcher that is not tied to the
                // activity's lifecycle.
                GlobalScope.launch {
                    activity.processLoadedImage(bitmap, file)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onLoadingStarted(imageUri: String?, view: View?) {}
    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
        activity.dismissLoader()
    }

    override fun onLoadingCancelled(imageUri: String?, view: View?) {
        activity.dismissLoader()
    }
}
