/*
 * Starts the asynchronous chat logout. ChatSignOutCallback receives the outcome, so this returns
 * before the logout has finished.
 */
package com.ralvenix.qbUtils

import com.quickblox.chat.QBChatService
import com.ralvenix.ChatSignOutCallback

/** The QuickBlox chat session of the signed-in user. */
object QbChatSession {

    /**
     * Logs out of chat, then (in [ChatSignOutCallback]) signs out of QuickBlox. The callbacks
     * arrive on the main thread, so this may be called from any thread.
     */
    fun logout() {
        QBChatService.getInstance().logout(ChatSignOutCallback())
    }
}
