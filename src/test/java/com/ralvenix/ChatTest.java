/*
 * Tests the app's chat against the shared backend and the in-process chat server. Each test makes
 * new users through the REST API, signs their chat accounts up with QBUsers, and builds dialogs
 * and messages directly. It then stores the prefs a logged-in device would hold, drives
 * MainActivity, ChatActivity, ProfileDetailActivity or LoginService, and checks views, started
 * intents and the chat server's state. The base class resets only the chat server before each
 * test, which is why every test creates its users afresh. Screens update asynchronously, so every
 * check after an action goes through waitFor, firstRow or nextStarted.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.NL4Better.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.server.InProcessServer;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.ralvenix.qbUtils.LoginService;
import com.ralvenix.utils.AppExtensionsKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;


/** The Messages tab, the chat screen, the match dialog's way into a chat and the chat re-login. */
public class ChatTest extends AppTestBase {

    @Test
    public void messagesTabListsChatsAndMatchesAndOpensThem() throws Exception {
        // New users, so neither has chats or matches left on the shared server by earlier tests.
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        match(ann, bob);
        // A dialog from Bob holding one message gives the row a last message and a time to show.
        QBChatDialog dialog = dialogFrom(bob, ann);
        InProcessServer.receiveMessage(dialog.getDialogId(), qbId(bob), "Hi Ann");
        logIn(ann);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        main.findViewById(R.id.messagesfragment).performClick();
        // firstRow waits until the list has laid out a row.
        View chat = firstRow(main, R.id.list_dialogs_chats);
        assertEquals("Bob", text(chat, R.id.text_dialog_name));
        assertEquals("Hi Ann", text(chat, R.id.text_dialog_last_message));
        assertFalse(text(chat, R.id.text_last_msg_time).isEmpty());
        chat.performClick();
        // The dialog travels serialized under "dialogId", so ids are compared rather than objects.
        Intent opened = nextStarted(ChatActivity.class);
        assertEquals("Bob", opened.getStringExtra("senderName"));
        assertEquals(dialog.getDialogId(), ((QBChatDialog) opened.getSerializableExtra("dialogId")).getDialogId());

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        // The second tab lists matches; its row opens Bob's profile with his profile JSON under
        // "data".
        firstRow(main, R.id.mRecyclerView).findViewById(R.id.container).performClick();
        Intent profile = nextStarted(ProfileDetailActivity.class);
        assertEquals(id(bob), JsonParser.parseString(profile.getStringExtra("data")).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void chatShowsHistorySendsAndReceivesMessages() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        QBChatDialog dialog = dialogFrom(bob, ann);
        InProcessServer.receiveMessage(dialog.getDialogId(), qbId(bob), "Hi Ann");
        logIn(ann);
        // Chat login is done here the way LoginService leaves it, so the screen finds an open
        // connection.
        chatLoggedIn(ann);

        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, chatIntent("Bob", dialog)).setup();
        ChatActivity chat = screen.get();
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tvTitleText)).getText().toString());
        // The stored message comes in as history before anything is sent.
        waitFor(() -> shown(chat).equals(Arrays.asList("Hi Ann")));
        // The pref is true while the screen is open and is checked false after pause at the end.
        assertTrue(AppExtensionsKt.getBooleanPref(chat, "is_chat_screen_opened", false));

        EditText field = chat.findViewById(R.id.et_chat_message);
        field.setText("Hello Bob");
        chat.findViewById(R.id.iv_chat_send).performClick();
        waitFor(() -> shown(chat).equals(Arrays.asList("Hi Ann", "Hello Bob")));
        // The field is emptied once the send succeeds.
        assertEquals("", field.getText().toString());
        InProcessServer.receiveMessage(dialog.getDialogId(), qbId(bob), "How are you?");
        waitFor(() -> shown(chat).size() == 3);
        // The server keeps all three: the history, the sent message and the received one.
        assertEquals(3, QBRestChatService.getDialogMessages(dialog, null).perform().size());

        chat.findViewById(R.id.imgBack).performClick();
        assertTrue(chat.isFinishing());
        // Robolectric does not move a finishing activity through its lifecycle, so pause is driven
        // by hand.
        screen.pause();
        assertFalse(AppExtensionsKt.getBooleanPref(chat, "is_chat_screen_opened", true));
    }

    @Test
    public void chatSendsNoEmptyTextAndTellsWhenASendFails() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        QBChatDialog dialog = dialogFrom(bob, ann);
        logIn(ann);
        chatLoggedIn(ann);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent("Bob", dialog)).setup().get();

        ((EditText) chat.findViewById(R.id.et_chat_message)).setText("   ");
        // Whitespace only.
        chat.findViewById(R.id.iv_chat_send).performClick();
        // Drains the looper; nothing may have reached the server.
        waitFor(() -> true);
        assertEquals(0, QBRestChatService.getDialogMessages(dialog, null).perform().size());

        QBChatService.getInstance().destroy(); // the chat connection dropped
        ((EditText) chat.findViewById(R.id.et_chat_message)).setText("Still there?");
        chat.findViewById(R.id.iv_chat_send).performClick();
        // The failure is reported asynchronously, so the toast is awaited.
        waitFor(() -> "The message could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed send, the text and the button stay usable for a retry, and no bubble is
        // added.
        assertEquals("Still there?", ((EditText) chat.findViewById(R.id.et_chat_message)).getText().toString());
        assertTrue(chat.findViewById(R.id.iv_chat_send).isEnabled());
        assertTrue(shown(chat).isEmpty());
    }

    @Test
    public void matchDialogSendMessageOpensTheChatTheMessagesTabLists() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        match(ann, bob);
        logIn(ann);
        // The first push recorded for Ann carries the match data; MainActivity reads it from its
        // "data" extra and shows the match dialog.
        String data = server.pushesFor(id(ann)).get(0).get("data");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("data", data)).setup().get();
        Dialog matchDialog = ShadowDialog.getLatestDialog();
        matchDialog.findViewById(R.id.btnSendMessage).performClick();
        Intent chat = nextStarted(ChatActivity.class);
        assertEquals("Bob", chat.getStringExtra("senderName"));
        // No dialog existed between them, so the chat starts as a new one.
        assertTrue(chat.getBooleanExtra("isNewDialog", false));
        assertFalse(matchDialog.isShowing());

        main.findViewById(R.id.messagesfragment).performClick();
        View row = firstRow(main, R.id.list_dialogs_chats);
        assertEquals("Bob", text(row, R.id.text_dialog_name));
        row.performClick();
        // The row opens the same dialog that the match dialog started.
        assertEquals(((QBChatDialog) chat.getSerializableExtra("dialogId")).getDialogId(),
                ((QBChatDialog) nextStarted(ChatActivity.class).getSerializableExtra("dialogId")).getDialogId());
    }

    @Test
    public void theOtherSideOfAMatchReusesTheDialogNamedForHim() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        match(ann, bob);
        // Ann's side made the dialog; its photo string carries both users' ids and names.
        QBChatDialog annsDialog = dialogFrom(ann, bob);
        logIn(bob);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("data", server.pushesFor(id(bob)).get(0).get("data"))).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSendMessage).performClick();
        Intent chat = nextStarted(ChatActivity.class);
        // Bob's match dialog reuses Ann's dialog instead of creating one.
        assertFalse(chat.getBooleanExtra("isNewDialog", true));
        assertEquals(annsDialog.getDialogId(), ((QBChatDialog) chat.getSerializableExtra("dialogId")).getDialogId());

        main.findViewById(R.id.messagesfragment).performClick();
        // From Bob's side the same dialog is listed under Ann's name.
        assertEquals("Ann", text(firstRow(main, R.id.list_dialogs_chats), R.id.text_dialog_name));
    }

    @Test
    public void messagesTabShowsPlaceholdersWithoutChatsOrMatches() throws Exception {
        logIn(freshUser("Cleo", "woman"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        main.findViewById(R.id.messagesfragment).performClick();
        // Both lists, chats and matches, must show their placeholders.
        waitFor(() -> placeholder(main, R.id.list_dialogs_chats) == View.VISIBLE && placeholder(main, R.id.mRecyclerView) == View.VISIBLE);
        // The placeholder text sits beside the list, in the list's parent.
        assertEquals("No conversations yet. Say hello to your matches!", text((View) main.findViewById(R.id.list_dialogs_chats).getParent(), R.id.tvPlaceholderText));
    }

    @Test
    public void resumingAChatWhileLoggedOutLogsInAgainAndShowsWhatWasMissed() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        QBChatDialog dialog = dialogFrom(bob, ann);
        logIn(ann);

        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, chatIntent("Bob", dialog)).setup();
        // There is no chatLoggedIn here: the screen logs in by itself from the stored chat user.
        waitFor(() -> QBChatService.getInstance().isLoggedIn());
        QBChatService.getInstance().destroy(); // the connection drops while the app is in the background
        InProcessServer.receiveMessage(dialog.getDialogId(), qbId(bob), "Missed me?");
        // Pause then resume stands for the return from background that must log in again.
        screen.pause().resume();
        waitFor(() -> shown(screen.get()).equals(Arrays.asList("Missed me?")));
        // The chat server's current user is Ann's chat id, so the re-login used the stored user.
        assertEquals(Integer.valueOf(qbId(ann)), InProcessServer.currentUserId());
    }

    @Test
    public void reloginOnlyOnChatScreensWithAStoredUser() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        match(ann, bob);
        Intent profile = new Intent(app(), ProfileDetailActivity.class).putExtra("data",
                post("getMatchesLike", "userId", id(ann), "sessionId", session(ann)).getAsJsonArray("response").get(0).toString());
        Robolectric.buildActivity(ProfileDetailActivity.class, profile).setup();
        waitFor(() -> true);
        // No chat user is stored yet, so nothing logs in.
        assertFalse("no stored user", QBChatService.getInstance().isLoggedIn());

        logIn(ann);
        // Even with a stored user, LoginActivity does not log in to chat.
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor(() -> true);
        assertFalse("not a chat screen", QBChatService.getInstance().isLoggedIn());
        Robolectric.buildActivity(ProfileDetailActivity.class, profile).setup();
        // ProfileDetailActivity does, once a chat user is stored.
        waitFor(() -> QBChatService.getInstance().isLoggedIn());
    }

    @Test
    public void loginServiceLogsTheStoredUserInAtStartAndIsStoppedAtLogOut() throws Exception {
        JsonObject ann = freshUser("Ann", "woman");
        logIn(ann);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        // The start intent MainActivity sent LoginService; Robolectric records it but does not run
        // the service.
        Intent started = startedService(LoginService.class);
        QBChatService.getInstance().destroy();
        // Replays that start by hand after the connection was dropped; the arguments are flags 0
        // and start id 1.
        Robolectric.buildService(LoginService.class, started).create().startCommand(0, 1);
        waitFor(() -> QBChatService.getInstance().isLoggedIn());

        main.findViewById(R.id.settingsfragment).performClick();
        // The settings views appear only after the fragment transaction has run.
        waitFor(() -> main.findViewById(R.id.tvLogout) != null);
        main.findViewById(R.id.tvLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out signs the chat user out on the server.
        waitFor(() -> InProcessServer.currentUserId() == null);
        // Logout also stops LoginService.
        assertEquals(LoginService.class.getName(), className(shadowOf(app()).getNextStoppedService()));
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }

    @Test
    public void loginServiceStopsWithoutAStoredUserOrWhenSignInFails() throws Exception {
        // This test has stored no prefs yet, so the service stops itself at once.
        LoginService service = Robolectric.buildService(LoginService.class).create().startCommand(0, 1).get();
        assertTrue("no stored user", shadowOf(service).isStoppedBySelf());

        logIn(freshUser("Ann", "woman"));
        InProcessServer.reset(); // the chat account is gone
        service = Robolectric.buildService(LoginService.class).create().startCommand(0, 1).get();
        // Lets the failed sign-in report back before the checks.
        waitFor(() -> true);
        assertTrue("sign-in failed", shadowOf(service).isStoppedBySelf());
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }

    // ---- helpers: the server and chat accounts of fresh users, and the screens' rows

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String id(JsonObject user) {
        // These readers take fields of a server answer's "response"; a missing field ends in
        // NullPointerException.
        return user.getAsJsonObject("response").get("id").getAsString();
    }

    static int qbId(JsonObject user) {
        return user.getAsJsonObject("response").get("quickblox_id").getAsInt();
    }

    static String session(JsonObject user) {
        return user.getAsJsonObject("response").get("sessionId").getAsString();
    }

    /**
     * A fresh user signed up, phone-verified and onboarded on the server, with a chat account whose
     * id the server keeps; answers the last LoginRes.
     */
    static JsonObject freshUser(String name, String gender) throws Exception {
        // A random UUID keeps the email unique, since the backend keeps users from earlier tests.
        JsonObject user = post("userSignUp", "firstName", name, "email", UUID.randomUUID() + "@example.com",
                "mobile", "5550100", "birthday", "1995-05-05", "password", "Passw0rd!", "loginType", "NORMAL");
        String[] me = {"userId", id(user), "sessionId", session(user)};
        // The chat login is the server user id and the password is a fixed string; dialogFrom and
        // chatLoggedIn sign in with the same pair.
        QBUser chatUser = QBUsers.signUp(new QBUser(id(user), "NL4Better")).perform();
        // The server stores the chat id, so later answers, including the one returned here, carry
        // it as quickblox_id for qbId.
        post("addQuickBloxId", concat(me, "quickBloxId", String.valueOf(chatUser.getId())));
        // The server returns the code in its answer, so verification needs no phone.
        String otp = post("reSendOTP", me).getAsJsonObject("response").get("otp").getAsString();
        post("userVerification", concat(me, "otp", otp));
        // The last answer is returned because it holds quickblox_id and first_name.
        return post("addUserDetails", concat(me, "gender", gender, "showMe", "everyone", "interests", "Music",
                "university", "Uni", "country", "India", "state", "Goa", "city", "Panaji"));
    }

    static void match(JsonObject a, JsonObject b) throws Exception {
        // A like in each direction makes a match.
        post("addLike", "userId", id(a), "sessionId", session(a), "profileId", id(b), "isLike", "1");
        post("addLike", "userId", id(b), "sessionId", session(b), "profileId", id(a), "isLike", "1");
    }

    /** The private dialog as the match dialog of the sender's app creates it. */
    static QBChatDialog dialogFrom(JsonObject sender, JsonObject to) throws Exception {
        // Creating the dialog needs a session as the sender.
        QBUsers.signIn(new QBUser(id(sender), "NL4Better")).perform();
        QBChatDialog dialog = new QBChatDialog();
        dialog.setType(QBDialogType.PRIVATE);
        dialog.setOccupantsIds(Arrays.asList(qbId(sender), qbId(to)));
        // The recipient's id and name come first, then the sender's, joined by '#'. For
        // dialogFrom(bob, ann) with chat ids 11 for Bob and 12 for Ann, this gives
        // "12#Ann#11#Bob".
        dialog.setPhoto(qbId(to) + "#" + name(to) + "#" + qbId(sender) + "#" + name(sender));
        dialog = QBRestChatService.createChatDialog(dialog).perform();
        // Signs out again, so the SDK holds no session when the screens start.
        QBUsers.signOut().perform();
        return dialog;
    }

    static String name(JsonObject user) {
        return user.getAsJsonObject("response").get("first_name").getAsString();
    }

    /** Logged in on this device as the app leaves it after log-in (chat not yet logged in). */
    static void logIn(JsonObject user) {
        DiscoverTest.logIn(user);
        android.app.Application app = app();
        QBUser chatUser = new QBUser(id(user), "NL4Better");
        chatUser.setId(qbId(user));
        // The stored chat user: its id alone, and as Gson JSON a QBUser with login, password and
        // id.
        AppExtensionsKt.setPref(app, "qb_user_id", qbId(user));
        AppExtensionsKt.setPref(app, "qb_user_info", new Gson().toJson(chatUser));
    }

    /** The next started activity of the class (others the screen starts on the way are skipped). */
    static Intent nextStarted(Class<?> type) {
        Intent next;
        // Skips other activities; each nextStarted call waits up to 10 s, so a class that is never
        // started fails with AssertionError.
        do next = nextStarted(); while (!type.getName().equals(className(next)));
        return next;
    }

    /** The last started service of the class (the SDKs start others), or null. */
    static Intent startedService(Class<?> type) {
        Intent found = null;
        // Drains the whole queue, consuming other started services too; the last match wins.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (type.getName().equals(className(next))) found = next;
        }
        return found;
    }

    static View firstRow(Activity screen, int listId) {
        View[] row = new View[1];
        waitFor(() -> {
            // The lists live inside the pager; until it exists the condition stays false and
            // polling goes on.
            View pager = screen.findViewById(R.id.pager);
            RecyclerView list = pager == null ? null : pager.findViewById(listId);
            // The assignment inside the condition keeps the row once it appears.
            return list != null && (row[0] = list.getChildAt(0)) != null;
        });
        return row[0];
    }

    /** Signed in and logged in to chat, as the app's LoginService leaves it. */
    static void chatLoggedIn(JsonObject user) throws Exception {
        QBUser chatUser = new QBUser(id(user), "NL4Better");
        QBUsers.signIn(chatUser).perform();
        // The REST sign-in comes first, then the chat login.
        InProcessServer.chatLogin(chatUser);
    }

    /** The extras the Messages tab opens a chat with. */
    static Intent chatIntent(String senderName, QBChatDialog dialog) {
        // "dialogId" holds the dialog object itself, not an id string.
        return new Intent(app(), ChatActivity.class).putExtra("senderName", senderName)
                .putExtra("dialogId", dialog).putExtra("isNewDialog", false);
    }

    /** The message texts the chat screen shows. */
    static List<String> shown(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rv_chat_messages);
        List<String> texts = new ArrayList<>();
        // Only rows attached to the RecyclerView are read.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), R.id.tv_message_body));
        return texts;
    }

    static int placeholder(Activity screen, int listId) {
        View pager = screen.findViewById(R.id.pager);
        View list = pager == null ? null : pager.findViewById(listId);
        // Gives GONE while the pager or the list is missing, so waitFor keeps polling.
        return list == null ? View.GONE : ((View) list.getParent()).findViewById(R.id.llPlaceHolder).getVisibility();
    }

    static String text(View parent, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
