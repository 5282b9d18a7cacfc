// Stand-in only (QuickBlox has no such class): the in-process QuickBlox server behind the stand-in
// SDK classes. It keeps accounts, the REST session (sign-in), the chat login, push subscriptions,
// dialogs, saved messages and dialog message listeners in static maps; reset() empties them, and
// receiveMessage() lets a test play the other side of a chat.
package com.quickblox.core.server;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.GenericQueryRule;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state is static memory of this process, so it is shared by every caller and lost when the
 * process ends; the hosted QuickBlox service keeps it on its servers.
 */
public final class InProcessServer {
    private static final Map<Integer, QBUser> users = new LinkedHashMap<>();
    private static final Map<Integer, Long> userUpdatedAt = new HashMap<>();
    private static final Map<Integer, QBSubscription> subscriptions = new LinkedHashMap<>();
    private static final Map<Integer, Integer> subscriptionOwners = new HashMap<>();
    private static final Map<String, QBChatDialog> dialogs = new LinkedHashMap<>();
    private static final Map<String, Long> dialogActivity = new HashMap<>();
    private static final Map<String, ArrayList<QBChatMessage>> messages = new HashMap<>();
    private static final Map<String, List<QBChatDialogMessageListener>> listeners = new HashMap<>();
    private static Integer sessionUserId;
    private static Integer chatUserId;
    /**
     * One counter numbers users, subscriptions, dialogs and messages alike, so ids start at 1
     * after reset() and interleave across kinds, unlike the service's own ids.
     */
    private static int lastId;
    /**
     * A counter, not wall time as on the service: each sign-up, update, dialog creation or saved
     * message takes the next value, so orderings by updated_at or dialog activity never tie.
     */
    private static long clock;

    private InProcessServer() {
    }

    /** Forgets every account, session, chat login, subscription, dialog, message and listener. */
    public static synchronized void reset() {
        users.clear();
        userUpdatedAt.clear();
        subscriptions.clear();
        subscriptionOwners.clear();
        dialogs.clear();
        dialogActivity.clear();
        messages.clear();
        listeners.clear();
        sessionUserId = null;
        chatUserId = null;
        lastId = 0;
        clock = 0;
    }

    // ---- accounts and session

    public static synchronized QBUser signUp(QBUser user) throws QBResponseException {
        if (user == null || isEmpty(user.getLogin()) || isEmpty(user.getPassword())) {
            throw new QBResponseException(422, "login and password are required");
        }
        if (findByLogin(user.getLogin()) != null) {
            throw new QBResponseException(422, "login has already been taken");
        }
        QBUser stored = copy(user, true);
        stored.setId(++lastId);
        users.put(stored.getId(), stored);
        userUpdatedAt.put(stored.getId(), ++clock);
        return copy(stored, false);
    }

    public static synchronized QBUser signIn(QBUser user) throws QBResponseException {
        QBUser stored = checkCredentials(user);
        sessionUserId = stored.getId();
        return copy(stored, false);
    }

    public static synchronized void signOut() {
        sessionUserId = null;
    }

    public static synchronized QBUser updateUser(QBUser user) throws QBResponseException {
        int me = requireUser();
        if (user == null || user.getId() == null || user.getId() != me) {
            throw new QBResponseException(403, "only the signed-in user can be updated");
        }
        QBUser stored = users.get(me);
        if (user.getPassword() != null && !user.getPassword().equals(stored.getPassword())) {
            if (!stored.getPassword().equals(user.getOldPassword())) {
                throw new QBResponseException(422, "old password is wrong");
            }
            stored.setPassword(user.getPassword());
        }
        if (!isEmpty(user.getLogin()) && !user.getLogin().equals(stored.getLogin())) {
            if (findByLogin(user.getLogin()) != null) {
                throw new QBResponseException(422, "login has already been taken");
            }
            stored.setLogin(user.getLogin());
        }
        if (user.getFullName() != null) stored.setFullName(user.getFullName());
        if (user.getCustomData() != null) stored.setCustomData(user.getCustomData());
        userUpdatedAt.put(me, ++clock);
        return copy(stored, false);
    }

    /** Accounts with the given ids (all when ids is null), ordered and paged by the builder. */
    public static synchronized ArrayList<QBUser> getUsers(Collection<Integer> ids, QBPagedRequestBuilder builder) {
        ArrayList<QBUser> found = new ArrayList<>();
        for (QBUser user : users.values()) {
            if (ids == null || ids.contains(user.getId())) found.add(user);
        }
        if (builder != null) {
            for (GenericQueryRule rule : builder.getRules()) {
                // e.g. "desc date updated_at": direction, value type, field
                if (!"order".equals(rule.getKey()) || rule.getValue() == null) continue;
                String[] words = rule.getValue().toString().trim().split("\\s+");
                final String field = words[words.length - 1];
                final int sign = "desc".equals(words[0]) ? -1 : 1;
                Collections.sort(found, (a, b) -> sign * compare(userField(a, field), userField(b, field)));
            }
            int perPage = Math.max(builder.getPerPage(), 0);
            int from = Math.min(Math.max(builder.getPage() - 1, 0) * perPage, found.size());
            found = new ArrayList<>(found.subList(from, Math.min(found.size(), from + perPage)));
        }
        ArrayList<QBUser> result = new ArrayList<>();
        for (QBUser user : found) result.add(copy(user, false));
        return result;
    }

    // ---- chat login

    public static synchronized void chatLogin(QBUser user) throws QBResponseException {
        QBUser stored = checkCredentials(user);
        if (chatUserId != null && !chatUserId.equals(stored.getId())) {
            throw new QBResponseException(422, "another user is logged in to chat");
        }
        chatUserId = stored.getId();
    }

    public static synchronized void chatLogout() {
        chatUserId = null;
    }

    public static synchronized boolean isChatLoggedIn() {
        return chatUserId != null;
    }

    public static synchronized QBUser getChatUser() {
        return chatUserId == null ? null : copy(users.get(chatUserId), false);
    }

    /** The signed-in user, or else the user logged in to chat, or null. */
    public static synchronized Integer currentUserId() {
        return sessionUserId != null ? sessionUserId : chatUserId;
    }

    // ---- push subscriptions

    public static synchronized ArrayList<QBSubscription> createSubscription(QBSubscription subscription)
            throws QBResponseException {
        int me = requireUser();
        if (subscription == null || subscription.getNotificationChannel() == null
                || isEmpty(subscription.getDeviceUdid())) {
            throw new QBResponseException(422, "notification channel and device udid are required");
        }
        // A device has one subscription per channel: a new one replaces the old
        Iterator<QBSubscription> it = subscriptions.values().iterator();
        while (it.hasNext()) {
            QBSubscription old = it.next();
            if (old.getNotificationChannel() == subscription.getNotificationChannel()
                    && subscription.getDeviceUdid().equals(old.getDeviceUdid())) {
                subscriptionOwners.remove(old.getId());
                it.remove();
            }
        }
        QBSubscription stored = copy(subscription);
        stored.setId(++lastId);
        subscriptions.put(stored.getId(), stored);
        subscriptionOwners.put(stored.getId(), me);
        return new ArrayList<>(Collections.singletonList(copy(stored)));
    }

    public static synchronized ArrayList<QBSubscription> getSubscriptions() throws QBResponseException {
        int me = requireUser();
        ArrayList<QBSubscription> result = new ArrayList<>();
        for (QBSubscription subscription : subscriptions.values()) {
            if (subscriptionOwners.get(subscription.getId()) == me) result.add(copy(subscription));
        }
        return result;
    }

    public static synchronized void deleteSubscription(int subscriptionId) throws QBResponseException {
        int me = requireUser();
        Integer owner = subscriptionOwners.get(subscriptionId);
        if (owner == null || owner != me) {
            throw new QBResponseException(404, "subscription not found");
        }
        subscriptions.remove(subscriptionId);
        subscriptionOwners.remove(subscriptionId);
    }

    // ---- dialogs and messages

    public static synchronized QBChatDialog createDialog(QBChatDialog dialog) throws QBResponseException {
        int me = requireUser();
        if (dialog == null || dialog.getType() == null) {
            throw new QBResponseException(422, "dialog type is required");
        }
        ArrayList<Integer> occupants = new ArrayList<>();
        for (Integer occupant : dialog.getOccupants()) {
            if (occupant != null && !occupants.contains(occupant)) occupants.add(occupant);
        }
        if (!occupants.contains(me)) occupants.add(0, me);
        if (dialog.getType() == QBDialogType.PRIVATE) {
            if (occupants.size() != 2) {
                throw new QBResponseException(422, "a private dialog has exactly two occupants");
            }
            for (QBChatDialog existing : dialogs.values()) {
                if (existing.getType() == QBDialogType.PRIVATE
                        && new HashSet<>(existing.getOccupants()).equals(new HashSet<>(occupants))) {
                    return copy(existing);
                }
            }
        } else if (isEmpty(dialog.getName())) {
            throw new QBResponseException(422, "a group dialog needs a name");
        }
        QBChatDialog stored = copy(dialog);
        stored.setDialogId(newObjectId());
        stored.setOccupantsIds(occupants);
        stored.setLastMessage(null);
        stored.setLastMessageDateSent(0);
        stored.setLastMessageUserId(null);
        dialogs.put(stored.getDialogId(), stored);
        dialogActivity.put(stored.getDialogId(), ++clock);
        messages.put(stored.getDialogId(), new ArrayList<QBChatMessage>());
        return copy(stored);
    }

    /** The current user's dialogs of the type (any when null), last active first, then the builder. */
    public static synchronized ArrayList<QBChatDialog> getDialogs(QBDialogType type, QBRequestGetBuilder builder)
            throws QBResponseException {
        int me = requireUser();
        ArrayList<QBChatDialog> mine = new ArrayList<>();
        for (QBChatDialog dialog : dialogs.values()) {
            if (dialog.getOccupants().contains(me) && (type == null || dialog.getType() == type)) mine.add(dialog);
        }
        Collections.sort(mine, (a, b) -> Long.compare(dialogActivity.get(b.getDialogId()),
                dialogActivity.get(a.getDialogId())));
        ArrayList<QBChatDialog> result = new ArrayList<>();
        for (QBChatDialog dialog : (builder != null ? builder : new QBRequestGetBuilder())
                .select(mine, InProcessServer::dialogField)) {
            result.add(copy(dialog));
        }
        return result;
    }

    /** The dialog's saved messages, oldest first, then the builder. */
    public static synchronized ArrayList<QBChatMessage> getMessages(QBChatDialog dialog, QBRequestGetBuilder builder)
            throws QBResponseException {
        QBChatDialog stored = storedDialog(dialog == null ? null : dialog.getDialogId(), requireUser());
        ArrayList<QBChatMessage> result = new ArrayList<>();
        for (QBChatMessage message : (builder != null ? builder : new QBRequestGetBuilder())
                .select(messages.get(stored.getDialogId()), InProcessServer::messageField)) {
            result.add(copy(message));
        }
        return result;
    }

    /** Sends as the chat user; fills the message's id, dialog, sender and send time. */
    public static synchronized void sendMessage(QBChatDialog dialog, QBChatMessage message)
            throws QBResponseException {
        if (chatUserId == null) {
            throw new QBResponseException(401, "not logged in to chat");
        }
        QBChatDialog stored = storedDialog(dialog == null ? null : dialog.getDialogId(), chatUserId);
        if (message == null || (isEmpty(message.getBody()) && message.getAttachments().isEmpty())) {
            throw new QBResponseException(422, "the message is empty");
        }
        message.setId(newObjectId());
        message.setDialogId(stored.getDialogId());
        message.setSenderId(chatUserId);
        if (message.getDateSent() == 0) message.setDateSent(System.currentTimeMillis() / 1000);
        QBChatMessage sent = copy(message);
        save(stored, sent);
        deliver(stored, sent);
    }

    /**
     * Test hook: a saved message from another occupant arrives in the dialog; the dialog's
     * listeners hear it if the current user is logged in to chat.
     */
    public static synchronized QBChatMessage receiveMessage(String dialogId, int senderId, String body)
            throws QBResponseException {
        QBChatDialog stored = storedDialog(dialogId, senderId);
        QBChatMessage message = new QBChatMessage();
        message.setBody(body);
        message.setSaveToHistory(true);
        message.setId(newObjectId());
        message.setDialogId(dialogId);
        message.setSenderId(senderId);
        message.setDateSent(System.currentTimeMillis() / 1000);
        save(stored, message);
        deliver(stored, message);
        return copy(message);
    }

    public static synchronized void addMessageListener(String dialogId, QBChatDialogMessageListener listener) {
        List<QBChatDialogMessageListener> list = listeners.get(dialogId);
        if (list == null) listeners.put(dialogId, list = new ArrayList<>());
        if (listener != null && !list.contains(listener)) list.add(listener);
    }

    public static synchronized void removeMessageListener(String dialogId, QBChatDialogMessageListener listener) {
        List<QBChatDialogMessageListener> list = listeners.get(dialogId);
        if (list != null) list.remove(listener);
    }

    public static synchronized void removeAllMessageListeners() {
        listeners.clear();
    }

    private static void save(QBChatDialog dialog, QBChatMessage message) {
        if (!message.isSaveToHistory()) return;
        messages.get(dialog.getDialogId()).add(message);
        dialog.setLastMessage(message.getBody());
        dialog.setLastMessageDateSent(message.getDateSent());
        dialog.setLastMessageUserId(message.getSenderId());
        dialogActivity.put(dialog.getDialogId(), ++clock);
    }

    // Only a logged-in chat user hears messages; in a private dialog not his own
    private static void deliver(QBChatDialog dialog, final QBChatMessage message) {
        Integer me = chatUserId;
        List<QBChatDialogMessageListener> list = listeners.get(dialog.getDialogId());
        if (me == null || !dialog.getOccupants().contains(me) || list == null || list.isEmpty()) return;
        if (me.equals(message.getSenderId()) && dialog.getType() == QBDialogType.PRIVATE) return;
        final List<QBChatDialogMessageListener> targets = new ArrayList<>(list);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (QBChatDialogMessageListener listener : targets) {
                listener.processMessage(message.getDialogId(), copy(message), message.getSenderId());
            }
        });
    }

    // ---- helpers

    private static int requireUser() throws QBResponseException {
        Integer id = currentUserId();
        if (id == null) throw new QBResponseException(401, "Token is required");
        return id;
    }

    private static QBChatDialog storedDialog(String dialogId, int userId) throws QBResponseException {
        QBChatDialog stored = dialogId == null ? null : dialogs.get(dialogId);
        if (stored == null) throw new QBResponseException(404, "dialog not found");
        if (!stored.getOccupants().contains(userId)) {
            throw new QBResponseException(403, "not an occupant of the dialog");
        }
        return stored;
    }

    // By login when given, else by id; the password must match, and a given id must be the account's
    private static QBUser checkCredentials(QBUser user) throws QBResponseException {
        QBUser stored = null;
        if (user != null) {
            stored = !isEmpty(user.getLogin()) ? findByLogin(user.getLogin())
                    : user.getId() == null ? null : users.get(user.getId());
        }
        if (stored == null || !stored.getPassword().equals(user.getPassword())
                || (user.getId() != null && user.getId() != 0 && !user.getId().equals(stored.getId()))) {
            throw new QBResponseException(401, "Unauthorized");
        }
        return stored;
    }

    private static QBUser findByLogin(String login) {
        for (QBUser user : users.values()) {
            if (login.equals(user.getLogin())) return user;
        }
        return null;
    }

    private static Object userField(QBUser user, String field) {
        switch (field) {
            case "updated_at": return userUpdatedAt.get(user.getId());
            case "login": return user.getLogin();
            case "full_name": return user.getFullName();
            // created_at sorts by id, which grows with each sign-up here; the service keeps a real
            // creation date.
            default: return user.getId(); // id, created_at
        }
    }

    private static Object dialogField(QBChatDialog dialog, String field) {
        switch (field) {
            case "_id": return dialog.getDialogId();
            case "type": return dialog.getType().ordinal() + 1; // 1 public group, 2 group, 3 private
            case "name": return dialog.getName();
            case "occupants_ids": return dialog.getOccupants();
            case "last_message": return dialog.getLastMessage();
            case "last_message_date_sent": return dialog.getLastMessageDateSent();
            case "last_message_user_id": return dialog.getLastMessageUserId();
            default: return null;
        }
    }

    private static Object messageField(QBChatMessage message, String field) {
        switch (field) {
            case "_id": return message.getId();
            case "body": return message.getBody();
            case "sender_id": return message.getSenderId();
            case "date_sent": return message.getDateSent();
            default: return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return ((Comparable) a).compareTo(b);
    }

    private static String newObjectId() {
        // Ids have 24 hex digits like the service's object ids, but they are zero-padded sequence
        // numbers rather than time-based ones: a lastId of 3 gives twenty-three zeros followed by
        // 3.
        return String.format(Locale.US, "%024x", ++lastId);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static QBUser copy(QBUser user, boolean withPassword) {
        QBUser copy = new QBUser(user.getLogin(), withPassword ? user.getPassword() : null);
        copy.setId(user.getId());
        copy.setFullName(user.getFullName());
        copy.setCustomData(user.getCustomData());
        return copy;
    }

    private static QBSubscription copy(QBSubscription subscription) {
        QBSubscription copy = new QBSubscription();
        copy.setId(subscription.getId());
        copy.setNotificationChannel(subscription.getNotificationChannel());
        copy.setEnvironment(subscription.getEnvironment());
        copy.setDeviceUdid(subscription.getDeviceUdid());
        copy.setRegistrationID(subscription.getRegistrationID());
        return copy;
    }

    private static QBChatDialog copy(QBChatDialog dialog) {
        QBChatDialog copy = new QBChatDialog();
        copy.setDialogId(dialog.getDialogId());
        copy.setName(dialog.getName());
        copy.setPhoto(dialog.getPhoto());
        copy.setType(dialog.getType());
        copy.setOccupantsIds(dialog.getOccupants());
        copy.setLastMessage(dialog.getLastMessage());
        copy.setLastMessageDateSent(dialog.getLastMessageDateSent());
        copy.setLastMessageUserId(dialog.getLastMessageUserId());
        return copy;
    }

    private static QBChatMessage copy(QBChatMessage message) {
        QBChatMessage copy = new QBChatMessage();
        copy.setId(message.getId());
        copy.setDialogId(message.getDialogId());
        copy.setBody(message.getBody());
        copy.setSenderId(message.getSenderId());
        copy.setDateSent(message.getDateSent());
        copy.setSaveToHistory(message.isSaveToHistory());
        for (QBAttachment attachment : message.getAttachments()) {
            QBAttachment a = new QBAttachment(attachment.getType());
            a.setName(attachment.getName());
            a.setUrl(attachment.getUrl());
            copy.addAttachment(a);
        }
        return copy;
    }
}
