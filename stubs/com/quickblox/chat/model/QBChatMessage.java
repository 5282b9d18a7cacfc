// Stand-in for the QuickBlox SDK's QBChatMessage: one chat message (body, attachments; the server
// fills id, dialog, sender and send time in seconds). Only messages with saveToHistory set are kept
// in the dialog's history, as on the QuickBlox server.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class QBChatMessage implements Serializable {
    private String id;
    private String dialogId;
    private String body;
    private Integer senderId;
    private long dateSent;
    private boolean saveToHistory;
    private ArrayList<QBAttachment> attachments = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    /** Seconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isSaveToHistory() {
        return saveToHistory;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    public Collection<QBAttachment> getAttachments() {
        if (attachments == null) attachments = new ArrayList<>();
        return attachments;
    }

    public void addAttachment(QBAttachment attachment) {
        getAttachments().add(attachment);
    }
}
