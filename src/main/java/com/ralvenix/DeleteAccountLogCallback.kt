/*
 * Logs the delete-account request's URL together with the response body read as UTF-8 text; a
 * failed call is ignored.
 */
package com.ralvenix

import com.ralvenix.utils.DebugLog
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * This is the callback for the delete account request made in the BaseActivity,
 * it logs the server response
 */
class DeleteAccountLogCallback : Callback {
    override fun onResponse(call: Call, response: Response) {
        // Reads the body's source to its end as one UTF-8 string.
        val string = response.body()!!.source().readString(Charsets.UTF_8)
        DebugLog.log(response.request().url().toString(), string)
    }

    override fun onFailure(call: Call, e: IOException) {

    }

}
