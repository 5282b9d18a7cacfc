/*
 * Feeds Firebase data messages to MyFirebaseMessagingService under Robolectric and checks which
 * ones become notifications, open screens or start the chat login, using users and chat dialogs
 * set up by ChatTest's helpers. receive builds a new service instance for each message, so the
 * outcome depends on the app state the test changes in between: log-in, an open or paused
 * activity, and the is_push_notification_enabled preference. notifications reads every
 * notification posted so far, so counts grow across receive calls within one test.
 */
package com.ralvenix;

import static com.ralvenix.ChatTest.app;
import static com.ralvenix.ChatTest.chatIntent;
import static com.ralvenix.ChatTest.dialogFrom;
import static com.ralvenix.ChatTest.freshUser;
import static com.ralvenix.ChatTest.id;
import static com.ralvenix.ChatTest.logIn;
import static com.ralvenix.ChatTest.match;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.NL4Better.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.server.InProcessServer;
import com.ralvenix.qbUtils.LoginService;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Push messages: chat, call, match and admin pushes, and the device token. */
public class PushTest extends AppTestBase {

    /**
     * A chat push carries the message, the sender's name and the dialog as Gson JSON. The
     * notification's tap intent must open ChatActivity on that dialog and show the message already
     * received on the in-process chat server.
     */
    @Test
    public void chatPushPostsANotificationThatOpensTheChat() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        QBChatDialog dialog = dialogFrom(bob, ann);
        InProcessServer.receiveMessage(dialog.getDialogId(), ChatTest.qbId(bob), "Hi Ann");
        logIn(ann);

        // dialogId holds the whole serialized dialog, not only its id.
        receive("message", "Hi Ann", "senderName", "Bob", "dialogId", new Gson().toJson(dialog));
        Notification notification = notifications().get(0);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi Ann", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the notification's PendingIntent is built into a real
        // ChatActivity to follow the tap.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tapped).setup().get();
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tvTitleText)).getText().toString());
        waitFor(() -> ChatTest.shown(chat).contains("Hi Ann"));
    }

    /**
     * Runs the same push through each state that should suppress it, then once with all conditions
     * met; since notifications accumulate, a final size of 1 shows that only the last push was
     * posted.
     */
    @Test
    public void chatPushIsNotPostedWhileNotificationsAreOffOrAChatIsOpen() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        QBChatDialog dialog = dialogFrom(bob, ann);
        String[] push = {"message", "Hi", "senderName", "Bob", "dialogId", new Gson().toJson(dialog)};
        receive(push);
        assertTrue("before log-in", notifications().isEmpty());

        logIn(ann);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent("Bob", dialog)).setup();
        receive(push);
        assertTrue("chat open", notifications().isEmpty());
        // Pausing puts the chat in the background, so the next refusal comes from the preference
        // alone.
        chat.pause();
        AppExtensionsKt.setPref(app(), "is_push_notification_enabled", false);
        receive(push);
        assertTrue("notifications off", notifications().isEmpty());
        AppExtensionsKt.setPref(app(), "is_push_notification_enabled", true);
        // Without senderName the push is dropped even with everything else in place.
        receive("message", "Hi", "dialogId", new Gson().toJson(dialog));
        assertTrue("no sender name", notifications().isEmpty());
        receive(push);
        assertEquals(1, notifications().size());
    }

    /**
     * A push whose message reads as a call starts LoginService instead of posting anything.
     * Robolectric only records the service start, so the test runs the recorded intent itself and
     * waits for the chat login.
     */
    @Test
    public void callPushStartsTheChatLoginInsteadOfANotification() throws Exception {
        logIn(freshUser("Ann", "woman"));
        receive("message", "Bob is calling you");
        assertTrue(notifications().isEmpty());
        Intent started = ChatTest.startedService(LoginService.class);
        Robolectric.buildService(LoginService.class, started).create().startCommand(0, 1);
        waitFor(() -> com.quickblox.chat.QBChatService.getInstance().isLoggedIn());
    }

    @Test
    public void matchPushShowsTheMatchOnTheOpenMainScreenElseANotification() throws Exception {
        JsonObject ann = freshUser("Ann", "woman"), bob = freshUser("Bob", "man");
        match(ann, bob);
        logIn(ann);
        // The first push the server queued for Ann after the match; its data map is replayed as
        // is.
        Map<String, String> push = server.pushesFor(id(ann)).get(0);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        // While MainActivity is resumed, the match dialog appears and no notification is posted.
        receive(push);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("You and Bob have liked each other.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMatch)).getText().toString());
        assertTrue(notifications().isEmpty());

        // Once the activity is paused, the same push becomes a notification whose tap intent
        // carries the push's data extra to MainActivity.
        main.pause();
        receive(push);
        Notification notification = notifications().get(0);
        assertEquals("New match", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), className(tapped));
        assertEquals(push.get("data"), tapped.getStringExtra("data"));
    }

    @Test
    public void adminPushNotifiesUnlessNotificationsAreOff() throws Exception {
        logIn(freshUser("Ann", "woman"));
        AppExtensionsKt.setPref(app(), "is_push_notification_enabled", false);
        receive("pushType", "admin", "title", "News", "body", "New features");
        assertTrue(notifications().isEmpty());

        AppExtensionsKt.setPref(app(), "is_push_notification_enabled", true);
        receive("pushType", "admin", "title", "News", "body", "New features");
        Notification notification = notifications().get(0);
        assertEquals("New features", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), className(shadowOf(notification.contentIntent).getSavedIntent()));
    }

    @Test
    public void newTokenIsStoredAsDeviceToken() {
        // The service stores the new token under deviceToken in the app's preferences.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-123");
        assertEquals("token-123", AppExtensionsKt.getStringPref(app(), "deviceToken"));
    }

    private static void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // data holds key/value pairs in turn, so an odd count runs past the array.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static void receive(Map<String, String> data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    private static List<Notification> notifications() {
        // Every notification the shadow manager has recorded for the app, including earlier ones.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
