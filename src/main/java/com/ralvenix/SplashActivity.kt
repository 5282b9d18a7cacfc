/*
 * On launch posts a version request and waits for it before moving on. When the server reports
 * success and a version code above the installed one, a dialog that can't be cancelled offers an
 * update or a way to continue; otherwise, and on error, the next screen opens. MainActivity is
 * chosen only when both a stored user id and a stored chat user exist; otherwise
 * ChooseLoginActivity opens.
 */
package com.ralvenix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.NL4Better.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.ralvenix.objects.VersionRes
import com.ralvenix.utils.ApiCallback
import com.ralvenix.utils.ApiUrls
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.RequestHelper
import com.ralvenix.utils.RequestParams
import com.ralvenix.utils.startNewActivity

/**
 * The launcher: checks the app version against the server, then opens the log-in choice or the
 * main screen.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = RequestParams.buildFormBody(this)
        RequestHelper.factory.createPostRequest(this, params.build(), ApiUrls.INSTANCE.versionCodeUrl)
            .enqueue(VersionCallback(this))
    }

    private fun openNextScreen() {
        // Both must be present, so a stored user id without a chat user still leads to
        // ChooseLoginActivity.
        val loggedIn = AppUtils.hasUserId(this) && AppUtils.getQbUser(this) != null
        startNewActivity(Intent(this, if (loggedIn) MainActivity::class.java else ChooseLoginActivity::class.java))
        // Finishing keeps this screen out of the back stack.
        finish()
    }

    inner class VersionCallback(context: Activity) : ApiCallback(context) {
        /**
         * No progress is shown here, so there is nothing to hide.
         */
        override fun hideProgress() {}

        override fun onError(message: String?) {
            // A failed version check never blocks launch; it goes straight to the next screen on
            // the UI thread.
            runOnUiThread { openNextScreen() }
        }

        override fun onSuccess(response: String) {
            val res = Gson().fromJson(response, VersionRes::class.java)
            // A missing or non-numeric code becomes 0, which is never above the installed version;
            // "12" becomes 12.
            val serverVersion = res.data?.versionCode?.toIntOrNull() ?: 0
            if (res.success == 1 && serverVersion > AppUtils.getAppVersionCode(this@SplashActivity)) {
                // Because the dialog can't be cancelled, the buttons are the only ways out; the
                // update button opens the store and does not go on to the next screen.
                MaterialAlertDialogBuilder(this@SplashActivity)
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update_button) { _, _ -> AppUtils.openPlayStore(this@SplashActivity) }
                    .setNegativeButton(R.string.btn_cancel) { _, _ -> openNextScreen() }
                    .setCancelable(false)
                    .show()
            } else {
                openNextScreen()
            }
        }
    }
}
