/*
 * Chains the QuickBlox sign-out: after a successful chat logout it signs the user out of QBUsers,
 * and each step only logs its outcome.
 */
package com.ralvenix

import android.os.Bundle
import com.ralvenix.utils.DebugLog
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.QBUsers

/**
 * This Class Handles the callbacks received from Quickblox when logged out from chat Service
 */
class ChatSignOutCallback : QBEntityCallback<Void> {
    override fun onError(error: QBResponseException?) {
        DebugLog.log("QBChatService signOut", "failure")
    }

    override fun onSuccess(result: Void?, bundle: Bundle?) {
        DebugLog.log("QBChatService signOut", "success")
        // Runs only after the chat logout succeeded; a failed chat logout leaves the users session
        // signed in.
        QBUsers.signOut().performAsync(UsersSignOutCallback())
    }

    /**
     * This Class Handles the callbacks received from Quickblox when logged out from general Service
     */
    class UsersSignOutCallback : QBEntityCallback<Void> {
        override fun onError(error: QBResponseException?) {
            DebugLog.log("QBUsers signOut", "failure")
        }

        override fun onSuccess(result: Void?, bundle: Bundle?) {
            DebugLog.log("QBUsers signOut", "success")
        }

    }

}
