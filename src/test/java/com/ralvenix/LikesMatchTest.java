/*
 * Drives the Likes tab and the match flow end to end against the server helpers borrowed from
 * DiscoverTest. Users are created and likes are posted straight to the server before anyone logs
 * in, so the app only reads existing state. The match tests create chat accounts first and store
 * their ids with the user, log in with those ids in prefs, and then produce the match. The push is
 * either delivered through the messaging service or handed to MainActivity as a launch extra. The
 * shared helpers are static so that other tests can import them the way this class imports
 * DiscoverTest's.
 */
package com.ralvenix;

import static com.ralvenix.DiscoverTest.freshUser;
import static com.ralvenix.DiscoverTest.ids;
import static com.ralvenix.DiscoverTest.logIn;
import static com.ralvenix.DiscoverTest.openDetail;
import static com.ralvenix.DiscoverTest.profileOf;
import static com.ralvenix.DiscoverTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.NL4Better.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Likes tab (who liked me, or the subscribe banner) and the match dialog that opens the chat.
 */
public class LikesMatchTest extends AppTestBase {

    @Test
    public void subscriberSeesWhoLikedThemAndOpensTheirProfile() {
        JsonObject me = freshUser("Me", "man", null);
        for (String name : new String[]{"Rita", "Sara"}) {
            // Each new woman likes Me, so Me ends up with exactly two likers; ids(me)[1] is the id
            // the server takes as profileId.
            post("addLike", concat(ids(freshUser(name, "woman", null)), "profileId", ids(me)[1], "isLike", "1"));
        }
        logIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        subscribe(main);

        tab(main, R.id.likesfragment);
        waitFor(() -> likedNames(main).size() == 2);
        // Names are shown with a trailing comma, and the order follows the order in which the
        // likes were posted.
        assertEquals(List.of("Rita,", "Sara,"), likedNames(main));
        likesGrid(main).getChildAt(0).findViewById(ViewIdResources.container).performClick();

        Intent open = nextStarted();
        assertEquals(ProfileDetailActivity.class.getName(), className(open));
        assertTrue(open.getStringExtra("data").contains("\"first_name\":\"Rita\""));
        // The profile travels as JSON in "data", and opening it from the likes grid adds no "pos"
        // extra.
        assertFalse(open.hasExtra("pos"));
    }

    @Test
    public void likesTabShowsBannerToOthersAndPlaceholderWhenNobodyLiked() {
        logIn(freshUser("Me", "man", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.likesfragment);
        assertEquals(View.VISIBLE, main.findViewById(ViewIdResources.llSubscribe).getVisibility());
        main.findViewById(ViewIdResources.btnSubscribe).performClick();
        assertEquals(SubscriptionActivity.class.getName(), className(nextStarted()));

        // Setting the flag and then switching away and back makes the Likes tab show again with
        // the flag set. With nobody liking this user, it then shows the placeholder.
        subscribe(main);
        tab(main, R.id.messagesfragment);
        tab(main, R.id.likesfragment);
        waitFor(() -> main.findViewById(ViewIdResources.llPlaceHolder).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, main.findViewById(ViewIdResources.llSubscribe).getVisibility());
    }

    @Test
    public void matchPushShowsTheDialogAndSendMessageOpensANewChat() {
        JsonObject me = freshUser("Me", "man", null);
        JsonObject tess = freshUser("Tess", "woman", null);
        // Both chat accounts must exist before the like is made, because the match dialog's send
        // button needs both chat ids.
        int myChatId = chatAccount(me);
        int tessChatId = chatAccount(tess);
        post("addLike", concat(ids(tess), "profileId", ids(me)[1], "isLike", "1"));
        logInWithChat(me, myChatId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileDetailActivity detail = openDetail(profileOf(tess), null);
        // Tess already liked Me, so this like back completes the match and leads the server to
        // record a push for Me.
        detail.findViewById(ViewIdResources.fabLike).performClick();
        waitFor(detail::isFinishing);

        deliver(lastPush(me));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You and Tess have liked each other.",
                ((TextView) dialog.findViewById(R.id.tvMatch)).getText().toString());
        // The users' photos are 4 px wide, so a width of 4 means the bitmap has loaded; -1 means
        // nothing is shown yet.
        waitFor(() -> photoWidth(dialog.findViewById(R.id.imgUserProfile)) == 4
                && photoWidth(dialog.findViewById(R.id.imgUserProfile2)) == 4);
        dialog.findViewById(R.id.btnSendMessage).performClick();

        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), className(chat));
        assertEquals("Tess", chat.getStringExtra("senderName"));
        assertTrue(chat.getBooleanExtra("isNewDialog", false));
        QBChatDialog made = (QBChatDialog) chat.getSerializableExtra("dialogId");
        // The new dialog lists my chat id first and Tess's second.
        assertEquals(List.of(myChatId, tessChatId), made.getOccupants());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launchIntentMatchReusesAnExistingChatAndNoChatWithoutAccount() throws Exception {
        JsonObject me = freshUser("Me", "man", null);
        JsonObject tess = freshUser("Tess", "woman", null);
        int myChatId = chatAccount(me);
        int tessChatId = chatAccount(tess);
        post("addLike", concat(ids(tess), "profileId", ids(me)[1], "isLike", "1"));
        // Both likes are posted directly, so the match exists without using the detail screen.
        post("addLike", concat(ids(me), "profileId", ids(tess)[1], "isLike", "1"));
        logInWithChat(me, myChatId);
        QBChatDialog existing = new QBChatDialog();
        existing.setType(QBDialogType.PRIVATE);
        existing.setOccupantsIds(new ArrayList<>(List.of(myChatId, tessChatId)));
        // The dialog is created over QuickBlox REST as Me, with the same login and password that
        // chatAccount signs up with. This lets the app find it as an existing private chat.
        QBUsers.signIn(new QBUser(ids(me)[1], RuntimeEnvironment.getApplication().getString(R.string.app_name))).perform();
        existing = QBRestChatService.createChatDialog(existing).perform();

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("data", lastPush(me).get("data"));
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSendMessage).performClick();
        Intent chat = nextStarted();
        // The default is true, so false proves the app set the extra itself.
        assertFalse(chat.getBooleanExtra("isNewDialog", true));
        assertEquals(existing.getDialogId(), ((QBChatDialog) chat.getSerializableExtra("dialogId")).getDialogId());

        // Uma has no chat account, so the send button has no second occupant to build a chat with.
        JsonObject noChat = freshUser("Uma", "woman", null);
        post("addLike", concat(ids(noChat), "profileId", ids(me)[1], "isLike", "1"));
        post("addLike", concat(ids(me), "profileId", ids(noChat)[1], "isLike", "1"));
        // The same launch intent is reused, with its "data" replaced by the newest push.
        launch.putExtra("data", lastPush(me).get("data"));
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        View send = ShadowDialog.getLatestDialog().findViewById(R.id.btnSendMessage);
        send.performClick();
        // Idling the main looper runs any work the click queued before the assertions check that
        // no activity started.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(send.isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /** A chat (QuickBlox) account for the user as the app makes it, its id saved on the server. */
    static int chatAccount(JsonObject loginRes) {
        // Signs up with login ids(loginRes)[1] and the app name as password, the pair that
        // logInWithChat and the REST sign-in reuse.
        Context app = RuntimeEnvironment.getApplication();
        QBUser user = new QBUser(ids(loginRes)[1], app.getString(R.string.app_name));
        try {
            int id = QBUsers.signUp(user).perform().getId();
            // The returned QuickBlox id is saved on the server so that other users' matches can
            // reach this account.
            post("addQuickBloxId", concat(ids(loginRes), "quickBloxId", "" + id));
            return id;
        } catch (Exception e) {
            // Checked exceptions from perform() are wrapped so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * The user subscribes once the store check made at start (unpaid here) is over: it ends by
     * saving the store listings.
     */
    static void subscribe(MainActivity main) {
        // The empty default keeps the wait going until some listing has been stored.
        waitFor(() -> !AppExtensionsKt.getStringPref(main, "plus_6_month", "").isEmpty());
        AppExtensionsKt.setPref(main, "is_subscribed", true);
    }

    /** Logs in as LoginActivity does after the chat sign-in. */
    static void logInWithChat(JsonObject loginRes, int chatId) {
        Context app = RuntimeEnvironment.getApplication();
        logIn(loginRes);
        // Stores the chat id and the chat user as JSON, the same login and password that
        // chatAccount signed up.
        AppExtensionsKt.setPref(app, "qb_user_id", chatId);
        AppExtensionsKt.setPref(app, "qb_user_info", new Gson().toJson(new QBUser(ids(loginRes)[1], app.getString(R.string.app_name))));
    }

    static Map<String, String> lastPush(JsonObject loginRes) {
        List<Map<String, String>> pushes = server.pushesFor(ids(loginRes)[1]);
        // Takes the newest push recorded for the user; with none recorded, get(-1) throws.
        return pushes.get(pushes.size() - 1);
    }

    /** Firebase hands the push to the app's messaging service. */
    static void deliver(Map<String, String> push) {
        Bundle data = new Bundle();
        // Every entry is copied into the bundle as a string, which is what RemoteMessage reads its
        // data from.
        push.forEach(data::putString);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Waiting for a dialog that contains tvMatch tells the match dialog apart from any other
        // dialog shown earlier.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMatch) != null);
    }

    /** Width of the picture loaded into the view (the users' photos are 4 px wide); -1 for none. */
    static int photoWidth(ImageView view) {
        Drawable shown = view.getDrawable();
        // A null drawable or any non-bitmap drawable also gives -1, because instanceof is false
        // for both.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() : -1;
    }

    static RecyclerView likesGrid(MainActivity main) {
        // Reads the grid from whichever tab fragment is currently shown, so the Likes tab must
        // already be selected.
        return DiscoverTest.shownTab(main).requireView().findViewById(ViewIdResources.mRecyclerView);
    }

    static List<String> likedNames(MainActivity main) {
        // Idling 20 ms lets queued adapter and layout work finish. Only rows currently attached to
        // the RecyclerView are counted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        RecyclerView grid = likesGrid(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(ViewIdResources.tvName)).getText().toString());
        }
        return names;
    }
}
