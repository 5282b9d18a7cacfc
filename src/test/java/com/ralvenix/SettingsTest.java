/*
 * Drives the settings tab of MainActivity under Robolectric against the test server and an
 * in-process chat server. Each test signs a user up through logInFreshUser, which stores
 * login_info, userId and sessionId the way log-in does, and may replace the server's settings
 * through storeServerSettings. It then builds the main screen with openSettings and works the tab
 * by tapping views and alert dialogs. The dialog helpers idle the main looper after each tap so
 * posted handlers run before the next check, and server answers are awaited with waitFor. Plan
 * state comes from the is_subscribed and is_plus preferences, which tests set directly.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.NL4Better.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.server.InProcessServer;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.ralvenix.objects.LoginRes;
import com.ralvenix.qbUtils.QbUserHelper;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.apptik.widget.MultiSlider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The settings tab, its plan dialogs, log-out and delete account, share/contact/help. */
public class SettingsTest extends AppTestBase {

    /**
     * Checks the defaults a fresh user sees, changes Show me, religion and both switches, then
     * saves; the saved answer, the notification preference and the discover reset flag must all
     * reflect the changes.
     */
    @Test
    public void settingsTabShowsStoredSettingsAndSavesChanges() throws Exception {
        logInFreshUser();
        MainActivity main = openSettings();

        assertEquals("Everyone", text(main, R.id.tvShowme));
        assertEquals("50 Km", text(main, R.id.tvMaxDistance));
        MultiSlider distance = main.findViewById(R.id.seekbarDistance);
        // Without a subscription the distance slider tops out at 400, with the stored 50 selected.
        assertEquals(400, distance.getThumb(0).getMax());
        assertEquals(50, distance.getThumb(0).getValue());
        MultiSlider age = main.findViewById(R.id.seekbarAge);
        assertEquals(18, age.getThumb(0).getValue());
        assertEquals(60, age.getThumb(1).getValue());
        assertEquals("Any", text(main, R.id.tvReligion));
        assertEquals("My current location", text(main, R.id.tvLocation));

        main.findViewById(R.id.tvShowme).performClick();
        // Row 1 of the Show me list is Men, which the server stores as men.
        pick(latestAlert(), 1);
        assertEquals("Men", text(main, R.id.tvShowme));
        main.findViewById(R.id.tvReligion).performClick();
        AlertDialog religion = latestAlert();
        // Rows 0 and 2 of the religion list are ticked, and the positive button applies them in
        // list order as Christian, Hindu.
        pick(religion, 0);
        pick(religion, 2);
        press(religion, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Christian, Hindu", text(main, R.id.tvReligion));
        // Each switch is tapped once from its stored state; after saving, Show me on the app is
        // stored as 0 and notifications are off.
        main.findViewById(R.id.swchShowMe).performClick();
        main.findViewById(R.id.swchNotification).performClick();

        main.findViewById(R.id.tvSave).performClick();
        waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));
        LoginRes stored = AppUtils.INSTANCE.getLoginInfo(main);
        assertEquals("men", stored.getResponse().getShowMe());
        assertEquals("Christian, Hindu", stored.getResponse().getReligion());
        assertEquals("0", stored.getResponse().getShowMeOnNlforbetter());
        assertFalse(AppExtensionsKt.getBooleanPref(main, "is_push_notification_enabled", true));
        // The save also sets the main screen's discover reset flag.
        assertTrue(main.getDiscoverReset());
    }

    /**
     * Server settings hold distance 900. Unsubscribed, the slider max is 400 and the label shows
     * 400; reaching 400 offers the subscription once, and moving away and back shows no new
     * dialog. Subscribed, the max is 16000, the stored 900 shows, and 400 prompts nothing.
     */
    @Test
    public void distanceRangeFollowsThePlanAndFourHundredPromptsOnce() throws Exception {
        logInFreshUser();
        storeServerSettings("distance", "900");
        MainActivity main = openSettings();
        MultiSlider distance = main.findViewById(R.id.seekbarDistance);
        assertEquals(400, distance.getThumb(0).getMax());
        assertEquals("400 Km", text(main, R.id.tvMaxDistance));

        distance.getThumb(0).setValue(400);
        AlertDialog prompt = latestAlert();
        assertEquals("Increase Distance up to 16000 Km with Amora subscription.", message(prompt));
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        distance.getThumb(0).setValue(300);
        distance.getThumb(0).setValue(400);
        // assertSame proves no newer alert appeared, since the one prompt is still the latest.
        assertSame(prompt, latestAlert());

        // The preference alone switches the plan; openSettings builds a fresh main screen that
        // reads it.
        AppExtensionsKt.setPref(main, "is_subscribed", true);
        MainActivity subscribed = openSettings();
        MultiSlider wide = subscribed.findViewById(R.id.seekbarDistance);
        assertEquals(16000, wide.getThumb(0).getMax());
        assertEquals("900 Km", text(subscribed, R.id.tvMaxDistance));
        wide.getThumb(0).setValue(400);
        assertSame(prompt, latestAlert());
    }

    /**
     * An unsubscribed tap offers the subscription and opens SubscriptionActivity for a result with
     * pos 1 and request code 777. After RESULT_OK the tab redraws for a subscribed user, and a
     * basic subscriber's tap then leads to the store's subscription page instead.
     */
    @Test
    public void locationTapOpensTheDialogOfTheUsersPlan() throws Exception {
        logInFreshUser();
        MainActivity main = openSettings();
        main.findViewById(R.id.tvLocation).performClick();
        assertEquals("Swipe around the world with Amora subscription.", message(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult plans = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SubscriptionActivity.class.getName(), className(plans.intent));
        assertEquals(1, plans.intent.getIntExtra("pos", 0));
        assertEquals(777, plans.requestCode);

        // The purchase went through (billing marks the user subscribed): the tab refreshes
        AppExtensionsKt.setPref(main, "is_subscribed", true);
        shadowOf(main).receiveResult(plans.intent, Activity.RESULT_OK, null);
        assertEquals(16000, ((MultiSlider) main.findViewById(R.id.seekbarDistance)).getThumb(0).getMax());

        main.findViewById(R.id.tvLocation).performClick();
        assertTrue(message(latestAlert()).startsWith("You have already subscribed to Basic Plan."));
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(store.getAction())) store = shadowOf(main).getNextStartedActivity();
        assertEquals("http://play.google.com/store/account/subscriptions", store.getDataString());
    }

    /**
     * With is_subscribed and is_plus both set, the location tap opens a country, state and city
     * picker whose Set button stays disabled until all three are chosen. A chosen place hides the
     * distance row and survives save and reopen. It also prefills the picker, and cancelling the
     * prefilled picker returns to the current location with the distance row shown again.
     */
    @Test
    public void plusLocationNeedsCountryStateAndCityAndComesBackAfterSave() throws Exception {
        logInFreshUser();
        Context app = RuntimeEnvironment.getApplication();
        AppExtensionsKt.setPref(app, "is_subscribed", true);
        AppExtensionsKt.setPref(app, "is_plus", true);
        MainActivity main = openSettings();
        main.findViewById(R.id.tvLocation).performClick();
        AlertDialog location = latestAlert();
        Button set = location.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(set.isEnabled());
        // Each list opens only after the server answers, so listAfterTap waits for a new dialog
        // before pickText looks for the name.
        pickText(listAfterTap(location.findViewById(R.id.editCountry)), "India");
        pickText(listAfterTap(location.findViewById(R.id.editState)), "Gujarat");
        assertFalse(set.isEnabled());
        pickText(listAfterTap(location.findViewById(R.id.editCity)), "Surat");
        assertTrue(set.isEnabled());
        press(location, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Surat, Gujarat, India", text(main, R.id.tvLocation));
        assertEquals(View.GONE, main.findViewById(R.id.llDistance).getVisibility());
        main.findViewById(R.id.tvSave).performClick();
        waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity again = openSettings();
        assertEquals("Surat, Gujarat, India", text(again, R.id.tvLocation));
        assertEquals(View.GONE, again.findViewById(R.id.llDistance).getVisibility());
        again.findViewById(R.id.tvLocation).performClick();
        AlertDialog prefilled = latestAlert();
        assertEquals("Gujarat", ((TextView) prefilled.findViewById(R.id.editState)).getText().toString());
        press(prefilled, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("My current location", text(again, R.id.tvLocation));
        assertEquals(View.VISIBLE, again.findViewById(R.id.llDistance).getVisibility());
    }

    /**
     * Stored values preselect the dialogs: Women is row 0, and Hindu and Sikh are rows 2 and 5.
     * The neutral button leaves the earlier choice as it was even after a row was ticked, while
     * the negative button clears religion to Any, after which nothing starts checked.
     */
    @Test
    public void showMeAndReligionDialogsStartFromTheirLabels() throws Exception {
        logInFreshUser();
        storeServerSettings("showMe", "women", "religion", "Hindu, Sikh");
        MainActivity main = openSettings();
        assertEquals("Women", text(main, R.id.tvShowme));
        main.findViewById(R.id.tvShowme).performClick();
        assertEquals(0, latestAlert().getListView().getCheckedItemPosition());
        pick(latestAlert(), 2);
        assertEquals("Everyone", text(main, R.id.tvShowme));

        main.findViewById(R.id.tvReligion).performClick();
        assertEquals("[2, 5]", checked(latestAlert()));
        pick(latestAlert(), 0);
        // Row 0 was ticked first, yet neutral keeps Hindu, Sikh, and the next opening still checks
        // only rows 2 and 5.
        press(latestAlert(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Hindu, Sikh", text(main, R.id.tvReligion));
        main.findViewById(R.id.tvReligion).performClick();
        assertEquals("[2, 5]", checked(latestAlert()));
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Any", text(main, R.id.tvReligion));
        main.findViewById(R.id.tvReligion).performClick();
        assertEquals("[]", checked(latestAlert()));
    }

    /**
     * Log-out must open ChooseLoginActivity, clear the stored user, leave chat, empty the local
     * users table, drop this phone's push subscription and end the server session. The ids are
     * read before the tap because log-out clears them.
     */
    @Test
    public void logOutEndsTheSessionsAndOpensTheLoginChoice() throws Exception {
        logInFreshUser();
        Context app = RuntimeEnvironment.getApplication();
        String userId = AppExtensionsKt.getStringPref(app, "userId", "");
        String sessionId = AppExtensionsKt.getStringPref(app, "sessionId", "");
        QBUser qb = chatAccount();
        MainActivity main = openSettings();
        main.findViewById(R.id.tvLogout).performClick();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(ChooseLoginActivity.class.getName(), className(nextStarted()));
        assertTrue(main.isFinishing());
        assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.INSTANCE.hasUserId(app));
        assertFalse(QBChatService.getInstance().isLoggedIn());
        assertEquals(0, DatabaseUtils.queryNumEntries(MyApplication.getInstance().getDbHelper().getReadableDatabase(), "users"));
        // The chat server clears its current user asynchronously, hence the wait.
        waitFor(() -> InProcessServer.currentUserId() == null);
        // Signing the chat account back in is needed to query its subscriptions, which must now be
        // none.
        QBUsers.signIn(qb).perform();
        assertEquals(0, QBPushNotifications.getSubscriptions().perform().size());
        // The old session is checked by calling getSettings with it until the server answers
        // success 4.
        waitFor(() -> post("getSettings", "userId", userId, "sessionId", sessionId).get("success").getAsInt() == 4);
    }

    /**
     * Confirming delete opens the login choice and clears the stored user id; once the server has
     * acted, the email no longer maps to a user.
     */
    @Test
    public void deleteAccountRemovesItAndOpensTheLoginChoice() throws Exception {
        String email = logInFreshUser();
        MainActivity main = openSettings();
        main.findViewById(R.id.tvDeleteAccount).performClick();
        press(latestAlert(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(ChooseLoginActivity.class.getName(), className(nextStarted()));
        assertTrue(main.isFinishing());
        assertFalse(AppUtils.INSTANCE.hasUserId(main));
        waitFor(() -> server.userIdOf(email) == null);
    }

    /**
     * Declining both confirmations starts nothing and keeps the screen, the stored user id and the
     * server account.
     */
    @Test
    public void answeringNoToLogOutOrDeleteKeepsTheAccount() throws Exception {
        String email = logInFreshUser();
        MainActivity main = openSettings();
        main.findViewById(R.id.tvLogout).performClick();
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        main.findViewById(R.id.tvDeleteAccount).performClick();
        press(latestAlert(), AlertDialog.BUTTON_NEGATIVE);

        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertTrue(AppUtils.INSTANCE.hasUserId(main));
        assertNotNull(server.userIdOf(email));
    }

    /**
     * Share sends plain text with the store link for this package, and Contact wraps a mailto
     * intent in a chooser. Help, privacy and terms open pages; the last two are on the test
     * server, which must answer 200.
     */
    @Test
    public void shareContactHelpPrivacyAndTermsOpenTheirTargets() throws Exception {
        logInFreshUser();
        MainActivity main = openSettings();
        main.findViewById(R.id.tvShare).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + main.getPackageName()));

        main.findViewById(R.id.tvContact).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@amora.example", mail.getData().getSchemeSpecificPart());

        main.findViewById(R.id.tvHelp).performClick();
        assertEquals("https://site.example/help/", nextStarted().getDataString());
        main.findViewById(R.id.tvPrivacy).performClick();
        assertPage(nextStarted(), server.baseUrl() + "/privacy-policy");
        main.findViewById(R.id.tvTerms).performClick();
        assertPage(nextStarted(), server.baseUrl() + "/terms-and-conditions");
    }

    // ------------------------------------------------------------------ helpers

    /** Signs a fresh user up on the backend and stores what the app stores after log-in. */
    static String logInFreshUser() throws Exception {
        // nanoTime keeps each sign-up's email new within a run.
        String email = "set" + System.nanoTime() + "@example.com";
        JsonObject user = post("userSignUp", "firstName", "Tess", "email", email,
                "mobile", "5550100", "birthday", "1990-01-01", "password", "Passw0rd!",
                "loginType", "NORMAL").getAsJsonObject("response");
        String userId = user.get("id").getAsString();
        String sessionId = user.get("sessionId").getAsString();
        // addUserDetails fills in the profile, and its answer, not the sign-up answer, becomes
        // login_info, so the screens see a completed user with Everyone as Show me.
        String info = post("addUserDetails", "userId", userId, "sessionId", sessionId, "gender", "woman",
                "interests", "1", "showMe", "everyone", "university", "Uni", "country", "India",
                "state", "Gujarat", "city", "Surat").toString();
        Context app = RuntimeEnvironment.getApplication();
        AppExtensionsKt.setPref(app, "login_info", info);
        AppExtensionsKt.setPref(app, "userId", userId);
        AppExtensionsKt.setPref(app, "sessionId", sessionId);
        return email;
    }

    /** Settings the user saved earlier (e.g. on another phone): the server has them, and so does the login info. */
    static void storeServerSettings(String... fields) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // copyOf keeps the caller's pairs and adds four empty slots for the ids. For fields
        // distance, 900 the call sends distance, 900, userId, the stored id, sessionId, the stored
        // session.
        String[] all = Arrays.copyOf(fields, fields.length + 4);
        all[fields.length] = "userId";
        all[fields.length + 1] = AppExtensionsKt.getStringPref(app, "userId", "");
        all[fields.length + 2] = "sessionId";
        all[fields.length + 3] = AppExtensionsKt.getStringPref(app, "sessionId", "");
        // The updateSettings answer replaces login_info, so the server and the app hold the same
        // settings.
        AppExtensionsKt.setPref(app, "login_info", post("updateSettings", all).toString());
    }

    /** The user's chat account, logged in to chat, with this phone's push subscription (as log-in leaves them). */
    static QBUser chatAccount() throws Exception {
        // Resetting the in-process chat server first leaves only this account on it.
        InProcessServer.reset();
        Context app = RuntimeEnvironment.getApplication();
        // The chat login is the app's userId, and the password is the app name string.
        QBUser qb = new QBUser(AppExtensionsKt.getStringPref(app, "userId", ""), app.getString(R.string.app_name));
        qb.setId(QBUsers.signUp(qb).perform().getId());
        QBUsers.signIn(qb).perform();
        AppExtensionsKt.setPref(app, "qb_user_id", qb.getId());
        AppExtensionsKt.setPref(app, "qb_user_info", new Gson().toJson(qb));
        // Saves the account through QbUserHelper so that log-out has a stored user to clear.
        QbUserHelper.INSTANCE.saveUsers(new ArrayList<>(Collections.singletonList(qb)), true);
        QBSubscription subscription = new QBSubscription();
        subscription.setNotificationChannel(QBNotificationChannel.GCM);
        // A GCM-channel subscription tied to this device's id, which log-out must remove.
        subscription.setDeviceUdid(AppUtils.INSTANCE.getDeviceId(app));
        QBPushNotifications.createSubscription(subscription).perform();
        InProcessServer.chatLogin(qb);
        return qb;
    }

    static void assertPage(Intent view, String url) throws IOException {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        // Fetches the url over the network; try-with-resources closes the response.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
        }
    }

    /**
     * Starts the main screen as the launcher does for a logged-in user (location already allowed)
     * and taps the settings tab.
     */
    static MainActivity openSettings() {
        // Granting fine location first keeps the screen from asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsfragment).performClick();
        // The tab's views appear only once its fragment is attached, so the test waits for
        // tvShowme.
        waitFor(() -> main.findViewById(R.id.tvShowme) != null);
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The alert dialog shown last. */
    static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks the shown list backwards so the newest comes first. A dismissed dialog still
        // counts, and null means no AlertDialog was ever shown.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    /** Taps a view whose list dialog opens once a network call answers; returns that dialog. */
    static AlertDialog listAfterTap(View view) {
        AlertDialog before = latestAlert();
        view.performClick();
        // Compared by identity, so the wait ends when any newer AlertDialog has been shown.
        waitFor(() -> latestAlert() != before);
        return latestAlert();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a dialog button (the dialog hands the tap on through the main looper). */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a dialog's list. */
    static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // A real row view is built from the adapter and passed to the click.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickText(AlertDialog dialog, String item) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares each item's String.valueOf with the name; the first match is tapped, and no
            // match fails the test.
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                pick(dialog, i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** The rows a multi-choice dialog shows checked. */
    static String checked(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row lets the dialog's adapter push its checked state into the ListView
            // before isItemChecked reads it; the result reads like [2, 5].
            list.getAdapter().getView(i, null, list);
            if (list.isItemChecked(i)) rows.add(i);
        }
        return rows.toString();
    }
}
