/*
 * Removes the two preference keys that hold this device's QuickBlox user in one edit, so both go
 * together. apply writes the change to disk later, and nothing happens without an application
 * instance.
 */
package com.ralvenix.qbUtils

import androidx.preference.PreferenceManager
import com.ralvenix.MyApplication

/**
 * The stored QuickBlox user of this device: the "qb_user_info" (user JSON) and "qb_user_id"
 * preferences that AppUtils.getQbUser and getQbUserId read.
 */
object QbUserPrefs {

    /** Forgets the stored QuickBlox user. Safe to call off the main thread. */
    fun clear() {
        val context = MyApplication.getInstance() ?: return
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove("qb_user_info")
            .remove("qb_user_id")
            .apply()
    }
}
