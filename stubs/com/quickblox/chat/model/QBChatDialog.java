// Stand-in for the QuickBlox SDK's QBChatDialog: a private or group chat dialog (id given by the
// server, occupants, name, photo, last message). Sending a message and its message listeners go
// through the in-process server, so a copy of the dialog (e.g. one passed in an Intent) works the
// same as the original.
package com.quickblox.chat.model;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.InProcessServer;
import com.quickblox.core.server.Performer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QBChatDialog implements Serializable {
    private String dialogId;
    private String name;
    private String photo;
    private QBDialogType type;
    private ArrayList<Integer> occupantsIds = new ArrayList<>();
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer lastMessageUserId;

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public List<Integer> getOccupants() {
        if (occupantsIds == null) occupantsIds = new ArrayList<>();
        return occupantsIds;
    }

    public List<Integer> getOccupantsIds() {
        return getOccupants();
    }

    public void setOccupantsIds(List<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds == null ? new ArrayList<Integer>() : new ArrayList<>(occupantsIds);
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Seconds since the epoch; 0 while the dialog has no message. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    /** For a private dialog: the occupant who is not the current user (-1 when unknown). */
    public Integer getRecipientId() {
        Integer me = InProcessServer.currentUserId();
        for (Integer occupant : getOccupants()) {
            if (occupant != null && !occupant.equals(me)) return occupant;
        }
        return -1;
    }

    /**
     * Sends a message as the user logged in to chat. The message gets its id, dialog, sender and
     * send time; the callback answers on the main looper.
     */
    public void sendMessage(final QBChatMessage message, QBEntityCallback<Void> callback) {
        // No initForChat or join is needed here, while with the SDK a dialog must be initialized
        // for chat, and a group dialog joined, before it can send.
        new Performer<Void>(() -> {
            InProcessServer.sendMessage(this, message);
            return null;
        }).performAsync(callback);
    }

    public void addMessageListener(QBChatDialogMessageListener listener) {
        InProcessServer.addMessageListener(dialogId, listener);
    }

    public void removeMessageListener(QBChatDialogMessageListener listener) {
        InProcessServer.removeMessageListener(dialogId, listener);
    }
}
