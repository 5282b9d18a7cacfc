/*
 * A started service that signs the stored QuickBlox user in through the REST API and, once that
 * succeeds, logs the same user in to the chat connection. Callers go through the companion
 * helpers: loginQb and start do the same thing, and clearSession only stops the service. The work
 * is asynchronous, so onStartCommand returns at once while the callbacks finish later.
 */
package com.ralvenix.qbUtils

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.quickblox.chat.QBChatService
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.ralvenix.utils.AppUtils
import com.ralvenix.utils.DebugLog

/**
 * Logs the stored QuickBlox user (AppUtils.getQbUser) in to QuickBlox and then to chat each time
 * it is started. Stops itself when there is no stored user or a login fails.
 */
class LoginService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        loginToChat()
        // START_NOT_STICKY means the system does not restart the service after the process is
        // killed, so another login needs a new start call.
        return START_NOT_STICKY
    }

    private fun loginToChat() {
        val qbUser = AppUtils.getQbUser(this)
        if (qbUser == null) {
            DebugLog.log("LoginService", "no QuickBlox user stored")
            stopSelf()
            return
        }
        val chatService = QBChatService.getInstance()
        // An existing chat connection ends the work here, and the service keeps running without
        // calling stopSelf.
        if (chatService.isLoggedIn) {
            DebugLog.log("LoginService", "already logged in to chat")
            return
        }
        QBUsers.signIn(qbUser).performAsync(object : QBEntityCallback<QBUser> {
            override fun onSuccess(user: QBUser?, bundle: Bundle?) {
                // Chat login reuses the stored qbUser rather than the user that the sign-in
                // returned.
                chatService.login(qbUser, object : QBEntityCallback<Void> {
                    override fun onSuccess(result: Void?, bundle: Bundle?) {
                        DebugLog.log("LoginService", "chat login success")
                    }

                    override fun onError(e: QBResponseException?) {
                        DebugLog.log("LoginService", "chat login failure: ${e?.message}")
                        // Either failure stops the service; a later start call tries the whole
                        // sign-in again from the beginning.
                        stopSelf()
                    }
                })
            }

            override fun onError(e: QBResponseException?) {
                DebugLog.log("LoginService", "sign in failure: ${e?.message}")
                stopSelf()
            }
        })
    }

    companion object {

        /** Starts the service, which logs the stored QuickBlox user in to chat. */
        fun start(context: Context) {
            context.startService(Intent(context, LoginService::class.java))
        }

        /** Logs the stored QuickBlox user in to chat (through the service). */
        fun loginQb(context: Context) {
            start(context)
        }

        /** Stops the service at log out; the chat logout itself is done by the caller. */
        fun clearSession(context: Context) {
            context.stopService(Intent(context, LoginService::class.java))
        }
    }
}
