// Stand-in for the QuickBlox SDK's QBChatDialogMessageListener: told on the main thread of each
// message that arrives in a dialog while the user is logged in to chat.
package com.quickblox.chat.listeners;

import com.quickblox.chat.model.QBChatMessage;

/**
 * Unlike the SDK interface, this one has no processError method.
 */
public interface QBChatDialogMessageListener {
    void processMessage(String dialogId, QBChatMessage message, Integer senderId);
}
