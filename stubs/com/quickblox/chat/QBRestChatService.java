// Stand-in for the QuickBlox SDK's QBRestChatService: dialogs and message history of the current
// user (signed in, or else logged in to chat), answered by the in-process server.
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.InProcessServer;
import com.quickblox.core.server.Performer;

import java.util.ArrayList;

public final class QBRestChatService {
    private QBRestChatService() {
    }

    /**
     * The current user's dialogs of the type (all types when null), latest message first, then
     * the builder's filters (fields _id, type, name, occupants_ids, last_message,
     * last_message_date_sent, last_message_user_id), sort, skip and limit (100 by default).
     */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(final QBDialogType type,
                                                                  final QBRequestGetBuilder builder) {
        // Nothing goes over the network; the in-process server answers with copies of what it
        // holds when the performer runs.
        return new Performer<>(() -> InProcessServer.getDialogs(type, builder));
    }

    /**
     * Adds the current user to the occupants. A private dialog needs exactly two occupants and
     * answers the existing dialog of the same two users if there is one; a group dialog needs a name.
     */
    public static Performer<QBChatDialog> createChatDialog(final QBChatDialog dialog) {
        return new Performer<>(() -> InProcessServer.createDialog(dialog));
    }

    /**
     * The dialog's saved messages, oldest first, then the builder's filters (fields _id, body,
     * sender_id, date_sent), sort, skip and limit (100 by default).
     */
    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(final QBChatDialog dialog,
                                                                      final QBMessageGetBuilder builder) {
        return new Performer<>(() -> InProcessServer.getMessages(dialog, builder));
    }
}
