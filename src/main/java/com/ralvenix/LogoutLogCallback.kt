/*
 * Logs the logout request's URL and the response body; a failed call is ignored.
 */
package com.ralvenix

import com.ralvenix.utils.DebugLog
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * This is the callback for the logout request made in the BaseActivity,
 * it logs the server response
 */
class LogoutLogCallback : Callback {
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and closes it.
        val string = response.body()!!.string()
        DebugLog.log(response.request().url().toString(), string)
    }

    override fun onFailure(call: Call, e: IOException) {

    }

}
