/*
 * Wraps the single call that tears down the shared QuickBlox chat service instance when the user's
 * chat state must be dropped.
 */
package com.ralvenix.qbUtils

import com.quickblox.chat.QBChatService

/** Chat state held by the QuickBlox chat service for the signed-in user. */
object QbChatHelper {

    /**
     * Ends the chat connection at once and drops every dialog message listener, so nothing of the
     * previous user's chat is heard after log out.
     */
    fun clearChat() {
        QBChatService.getInstance().destroy()
    }
}
