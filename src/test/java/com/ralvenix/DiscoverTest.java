/*
 * Tests the main screen's Discover tab, its tab switching and the profile detail screen against
 * the shared backend. Each test builds its own users through the REST API, often at a random
 * newPlace so that only those users stand near each other. It stores the login prefs the way
 * LoginActivity would, builds MainActivity, feeds it a GPS fix, and reads the grid through
 * shownNames, which also advances the main looper. ProfileDetailActivity results are handed back
 * to MainActivity by hand with receiveResult. Dialogs are driven through their buttons. Tests that
 * change a server setting restore it, because the server outlives every test.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.NL4Better.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.gson.JsonObject;
import com.ralvenix.fragments.DiscoverFragment;
import com.ralvenix.fragments.LikesFragment;
import com.ralvenix.fragments.MessagesFragment;
import com.ralvenix.fragments.ProfileFragment;
import com.ralvenix.fragments.SettingsFragment;
import com.ralvenix.utils.AppExtensionsKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Discover: the location fix, the paged grid of nearby profiles, the placeholder, the verified
 * badge and the location permission prompt.
 */
public class DiscoverTest extends AppTestBase {
    /**
     * One unseeded generator serves every newPlace call, so the places differ from run to run.
     */
    private static final Random random = new Random();

    @Test
    public void tabsSwapFragmentsKeepingDiscoverAlive() {
        logIn(freshUser("Me", "man", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discover is found by its fragment tag.
        Fragment discover = discover(main);

        tab(main, R.id.likesfragment);
        Fragment likes = shownTab(main);
        // Moving to another tab hides Discover rather than removing it.
        assertTrue(likes instanceof LikesFragment && discover.isHidden());
        tab(main, R.id.messagesfragment);
        assertTrue(shownTab(main) instanceof MessagesFragment);
        tab(main, R.id.profilefragment);
        assertTrue(shownTab(main) instanceof ProfileFragment);
        tab(main, R.id.settingsfragment);
        assertTrue(shownTab(main) instanceof SettingsFragment);
        // Each new tab replaces the previous one, so only Discover and the current tab remain and
        // the count stays 2.
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
        tab(main, R.id.discoverfragment);
        // Back on Discover, the other tab is removed and Discover is the only fragment left.
        assertEquals(List.of(discover), main.getSupportFragmentManager().getFragments());
        assertFalse(discover.isHidden());
        tab(main, R.id.likesfragment);

        // Likes is created anew on each visit.
        assertTrue(shownTab(main) instanceof LikesFragment && shownTab(main) != likes);
    }

    @Test
    public void recreatedMainKeepsOneDiscoverAndReplacesTheRestoredTab() {
        logIn(freshUser("Me", "man", null));
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tab(controller.get(), R.id.likesfragment);
        // recreate restores both Discover and Likes; the next tab must replace the restored Likes
        // rather than add a third fragment.
        MainActivity main = controller.recreate().get();
        tab(main, R.id.messagesfragment);

        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
        assertTrue(shownTab(main) instanceof MessagesFragment && discover(main).isHidden());
    }

    @Test
    public void savedSettingsRebuildDiscoverOnItsNextVisit() {
        logIn(freshUser("Me", "man", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment discover = discover(main);
        tab(main, R.id.settingsfragment);
        // Saving the settings must make Discover reload with them.
        main.findViewById(ViewIdResources.tvSave).performClick();
        waitFor(() -> "Settings saved".equals(ShadowToast.getTextOfLatestToast()));

        tab(main, R.id.discoverfragment);
        // Discover was rebuilt: there is one fragment, and it is a new instance.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        assertNotSame(discover, discover(main));
        tab(main, R.id.likesfragment);
        // Leaving and coming back shows the rebuilt fragment, not a hidden one.
        tab(main, R.id.discoverfragment);

        assertTrue(discover(main).isVisible());
    }

    @Test
    public void appSettingsDecideBillingVerificationAndProfileCompletion() {
        // An empty about leaves the profile incomplete, and MainActivity answers by opening
        // EditProfileActivity.
        logIn(post("updateProfile", concat(ids(freshUser("Me", "man", null)), "about", "")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent edit = nextStarted();
        assertEquals(EditProfileActivity.class.getName(), className(edit));
        assertTrue(edit.getBooleanExtra("isFromHome", false));
        assertEquals("Complete your profile first", ShadowToast.getTextOfLatestToast());
        assertTrue(AppExtensionsKt.getBooleanPref(main, "is_verification_enabled", false));
        assertNotNull(main.getBillingProcessor());

        // The server's app settings decide billing: with a free subscription the user counts as
        // plus and subscribed, and no billing processor is made.
        server.setSetting("is_free_subscription", "1");
        // The finally block puts the setting back for every later test on the shared server.
        try {
            logIn(freshUser("Free", "man", null));
            MainActivity free = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> AppExtensionsKt.getBooleanPref(free, "is_plus", false));
            assertTrue(AppExtensionsKt.getBooleanPref(free, "is_subscribed", false));
            assertNull(free.getBillingProcessor());
        } finally {
            server.setSetting("is_free_subscription", "0");
        }
    }

    @Test
    public void firstFixPostsLocationAndFillsGridWithNearbyProfiles() {
        double[] place = newPlace();
        // Two women stand at place; the man has none of his own, so his grid depends on the fix
        // that moveTo sends.
        freshUser("Nora", "woman", place);
        freshUser("Olga", "woman", place);
        logIn(freshUser("Me", "man", null));
        grantLocation();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        moveTo(place);
        waitFor(() -> shownNames(main).size() == 2);

        // Cards show the name followed by a comma, hence "Nora,".
        assertEquals(List.of("Nora,", "Olga,"), shownNames(main));
        // Permission was granted before setup, so the location prompt stays hidden.
        assertEquals(View.GONE, main.findViewById(ViewIdResources.llLocation).getVisibility());
    }

    @Test
    public void aFirstFixSentWithoutAConnectionIsSentAgainWithTheNextFix() {
        double[] place = newPlace();
        freshUser("Nora", "woman", place);
        android.net.ConnectivityManager net = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network, the first fix's post fails.
        shadowOf(net).setActiveNetworkInfo(null);
        MainActivity main = mainAt(place, 0);
        // The toast reports that failed post.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(net).setActiveNetworkInfo(online);
        // Moves the main looper's clock 11 seconds on, running the work scheduled up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A fix 0.001 degree of latitude away; Nora appearing proves the location reached the
        // server this time.
        moveTo(new double[]{place[0] + 0.001, place[1]});

        waitFor(() -> shownNames(main).size() == 1);
    }

    @Test
    public void scrollingToTheBottomLoadsPagesUntilAnEmptyOne() {
        double[] place = newPlace();
        // With 11 users, the first answer shows 10 cards (mainAt waits for 10), so one more page
        // is needed.
        for (int i = 0; i < 11; i++) freshUser("P" + i, "woman", place);
        MainActivity main = mainAt(place, 10);
        View more = main.findViewById(ViewIdResources.progressBar2);

        scrollToBottom(main);
        // The progress bar shows while the next page loads.
        assertEquals(View.VISIBLE, more.getVisibility());
        waitFor(() -> shownNames(main).size() == 11);
        // This page comes back empty.
        scrollToBottom(main);
        // The progress hides before the answer is read, so wait for the empty page itself.
        waitFor(() -> !discover(main).getHasMore());
        // Once hasMore is false, this scroll loads nothing more.
        scrollToBottom(main);

        assertEquals(View.GONE, more.getVisibility());
        assertEquals(11, shownNames(main).size());
    }

    @Test
    public void emptyFirstAnswerShowsThePlaceholder() {
        // Nobody stands at a new place, so the first answer is empty.
        MainActivity main = mainAt(newPlace(), 0);
        waitFor(() -> main.findViewById(ViewIdResources.tvPlaceholderText).getVisibility() == View.VISIBLE);

        // With no cards, rewind is hidden too.
        assertEquals(View.GONE, main.findViewById(ViewIdResources.fabRewind).getVisibility());
    }

    @Test
    public void verifiedBadgeOpensItsDialogOnlyOnVerifiedCards() {
        double[] place = newPlace();
        String[] verified = ids(freshUser("Vera", "woman", place));
        // These two calls make Vera verified; Wanda stays unverified.
        post("updateVerification", concat(verified, "face_id", "face-1"));
        post("verifiedProfilePicture", verified);
        freshUser("Wanda", "woman", place);
        MainActivity main = mainAt(place, 2);

        // Cards keep sign-up order here, so card 1 is Wanda, and her badge opens no dialog.
        card(main, 1).findViewById(ViewIdResources.imgVerified).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        card(main, 0).findViewById(ViewIdResources.imgVerified).performClick();

        assertEquals("Verified Profile", shownTitle(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void withoutPermissionThePromptAsksAndADenialOffersRetryOrSettings() {
        logIn(freshUser("Me", "man", null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        assertEquals(View.VISIBLE, main.findViewById(ViewIdResources.llLocation).getVisibility());

        // btnAllow asks for fine location with request code 9999.
        main.findViewById(ViewIdResources.btnAllow).performClick();
        ShadowActivity.PermissionsRequest first = shadowOf(main).getLastRequestedPermission();
        assertEquals(9999, first.requestCode);
        // Robolectric shows no system prompt, so the test calls onRequestPermissionsResult itself.
        // With a rationale to show, the denial dialog's positive button asks again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        main.onRequestPermissionsResult(9999, asked, new int[]{PackageManager.PERMISSION_DENIED});
        clickPositive(ShadowDialog.getLatestDialog());
        // A new request object proves that the permission was asked for again.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());

        // Without a rationale the denial is final, and the positive button opens the app's details
        // page in system settings.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        main.onRequestPermissionsResult(9999, asked, new int[]{PackageManager.PERMISSION_DENIED});
        clickPositive(ShadowDialog.getLatestDialog());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        // Granted in the package manager as well, so any permission check by the app agrees with
        // the result.
        grantLocation();
        main.onRequestPermissionsResult(9999, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, main.findViewById(ViewIdResources.llLocation).getVisibility());
    }

    @Test
    public void cardOpensDetailAndLikeDropsTheCard() {
        double[] place = newPlace();
        freshUser("Nora", "woman", place);
        freshUser("Olga", "woman", place);
        MainActivity main = mainAt(place, 2);

        // Opening a card starts the detail screen with the card's position under "pos".
        card(main, 0).performClick();
        Intent open = nextStarted();
        assertEquals(0, open.getIntExtra("pos", -1));
        ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class, open).setup().get();
        assertEquals("Nora", ((TextView) detail.findViewById(ViewIdResources.tvName)).getText().toString());
        detail.findViewById(ViewIdResources.fabLike).performClick();
        waitFor(detail::isFinishing);
        // Robolectric does not route the result back, so it is handed to MainActivity by hand; the
        // like removes card 0.
        shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        assertEquals(List.of("Olga,"), shownNames(main));
    }

    @Test
    public void detailShowsOnlyWhatTheProfileHas() {
        JsonObject bare = profileOf(freshUser("Bea", "woman", null));
        // Empty strings count as absent, so the job and university rows hide.
        bare.addProperty("job_title", "");
        bare.addProperty("university", "");
        ProfileDetailActivity plain = openDetail(bare, null);
        assertEquals(View.GONE, plain.findViewById(ViewIdResources.tvJob).getVisibility());
        assertEquals(View.GONE, plain.findViewById(ViewIdResources.tvUniversity).getVisibility());
        // The profile has no Instagram pictures or video, so both rows hide.
        assertEquals(View.GONE, plain.findViewById(ViewIdResources.llInstagram).getVisibility());
        assertEquals(View.GONE, plain.findViewById(ViewIdResources.llVideo).getVisibility());

        JsonObject full = profileOf(freshUser("Cleo", "woman", null));
        full.addProperty("job_title", "Pilot");
        full.addProperty("introduction_video", server.baseUrl() + "/media/intro.mp4");
        ProfileDetailActivity rich = openDetail(full, null);
        assertEquals("Pilot", ((TextView) rich.findViewById(ViewIdResources.tvJob)).getText().toString());
        // "Lives in" joins city, state and country as freshUser sent them.
        assertEquals("Surat, Gujarat, India", ((TextView) rich.findViewById(ViewIdResources.tvLivesIn)).getText().toString());
        // One page, for the one image that freshUser uploaded.
        assertEquals(1, ((ViewPager) rich.findViewById(ViewIdResources.pager)).getAdapter().getCount());
        rich.findViewById(ViewIdResources.llVideo).performClick();
        Intent video = nextStarted();
        assertEquals(FullScreenVideoActivity.class.getName(), className(video));
        assertEquals(server.baseUrl() + "/media/intro.mp4", video.getStringExtra("url"));

        // Ben (seed) holds three Instagram pictures: whom he likes sees them, loaded from the server.
        JsonObject ida = freshUser("Ida", "woman", null);
        // Ben is a user the server already holds, with Instagram pictures; his log-in answer gives
        // his ids.
        JsonObject ben = post("userLogin", "email", "ben@example.com", "password", "Passw0rd!", "loginType", "NORMAL");
        // Ben likes Ida, so Ida's liked-profiles answer lists him.
        post("addLike", concat(ids(ben), "profileId", ids(ida)[1], "isLike", "1"));
        JsonObject liked = post("userLikedProfile", ids(ida)).getAsJsonArray("response").get(0).getAsJsonObject();
        RecyclerView pictures = openDetail(liked, null).findViewById(ViewIdResources.recyclerView);
        assertEquals(3, pictures.getAdapter().getItemCount());
        android.widget.ImageView picture = pictures.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIdResources.img);
        // The image starts as the placeholder and changes once the picture has been downloaded
        // from the server.
        waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.mipmap.person_placeholder);
    }

    @Test
    public void likeResultFollowsWhereTheDetailWasOpened() {
        JsonObject me = freshUser("Me", "man", null);
        logIn(me);
        JsonObject noraUser = freshUser("Nora", "woman", null);
        // Nora already likes me, so a like from me makes the like mutual.
        post("addLike", concat(ids(noraUser), "profileId", ids(me)[1], "isLike", "1"));
        JsonObject nora = profileOf(noraUser);

        ProfileDetailActivity fromDiscover = openDetail(nora, 3);
        fromDiscover.findViewById(ViewIdResources.fabDislike).performClick();
        waitFor(fromDiscover::isFinishing);
        // Opened from Discover, the result carries the choice and the position, so the grid can
        // drop that card.
        assertEquals(false, shadowOf(fromDiscover).getResultIntent().getBooleanExtra("isLike", true));
        assertEquals(3, shadowOf(fromDiscover).getResultIntent().getIntExtra("pos", -1));
        // A dislike records no push for me.
        assertEquals(0, server.pushesFor(ids(me)[1]).size());

        ProfileDetailActivity fromLikes = openDetail(nora, null);
        fromLikes.findViewById(ViewIdResources.fabLike).performClick();
        waitFor(fromLikes::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fromLikes).getResultCode());
        // Opened from Likes, the result carries no isLike extra.
        assertEquals(false, shadowOf(fromLikes).getResultIntent().hasExtra("isLike"));
        // Liking someone who already likes me records one push for me.
        assertEquals(1, server.pushesFor(ids(me)[1]).size());

        // An id the server does not know.
        nora.addProperty("id", "999999");
        ProfileDetailActivity gone = openDetail(nora, 0);
        gone.findViewById(ViewIdResources.fabLike).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Profile not found", ShadowToast.getTextOfLatestToast());
        // After the failure the screen stays open.
        assertEquals(false, gone.isFinishing());
    }

    @Test
    public void reportPostsTheReasonAndTheServerAnswerIsShown() {
        logIn(freshUser("Me", "man", null));
        ProfileDetailActivity detail = openDetail(profileOf(freshUser("Nora", "woman", null)), 0);

        detail.findViewById(ViewIdResources.tvReport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reason goes into the dialog's first shown EditText.
        first(dialog.getWindow().getDecorView(), EditText.class).setText("Fake photos");
        clickPositive(dialog);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewindShowsItsIntroThenBringsBackTheLastChoice() {
        double[] place = newPlace();
        for (String name : new String[]{"Nora", "Olga", "Pia"}) freshUser(name, "woman", place);
        MainActivity main = mainAt(place, 3);
        // Like Nora, then dislike Olga; position 0 is always the next card.
        choose(main, 0, true);
        choose(main, 0, false);
        assertEquals(List.of("Pia,"), shownNames(main));

        // The first rewind shows an intro dialog first.
        main.findViewById(ViewIdResources.fabRewind).performClick();
        assertEquals("Rewind?", shownTitle(ShadowDialog.getLatestDialog()));
        clickPositive(ShadowDialog.getLatestDialog());
        // Confirming brings back the last choice, Olga, at the front.
        waitFor(() -> shownNames(main).size() == 2);

        assertEquals(List.of("Olga,", "Pia,"), shownNames(main));
    }

    @Test
    public void rewindAfterCancelledIntroGoesStraightAndServerRefusalOffersSubscription() {
        double[] place = newPlace();
        for (String name : new String[]{"Nora", "Olga", "Pia"}) freshUser(name, "woman", place);
        MainActivity main = mainAt(place, 3);
        // Likes all three, leaving the grid empty.
        for (int i = 0; i < 3; i++) choose(main, 0, true);
        View rewind = main.findViewById(ViewIdResources.fabRewind);
        rewind.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the intro rewinds nothing.
        assertEquals(0, shownNames(main).size());

        // Once the intro has been cancelled, rewind runs without it.
        rewind.performClick();
        waitFor(() -> shownNames(main).size() == 1);
        rewind.performClick();
        waitFor(() -> shownNames(main).size() == 2);
        // Each rewind restores the next older choice in front, so Pia comes back first and then
        // Olga.
        assertEquals(List.of("Olga,", "Pia,"), shownNames(main));
        rewind.performClick();
        // The server refuses the third rewind, and the app offers a subscription instead.
        waitFor(() -> "Subscription".equals(shownTitle(ShadowDialog.getLatestDialog())));
        clickPositive(ShadowDialog.getLatestDialog());

        assertEquals(SubscriptionActivity.class.getName(), className(nextStarted()));
        // The refusal restores no card.
        assertEquals(2, shownNames(main).size());
    }

    // ---------------------------------------------------------------- helpers

    /** A place no other test stands near (beyond 50 km of the others). */
    static double[] newPlace() {
        // Latitude is a whole number of degrees from -60 to 59; longitude runs from -170 to just
        // below 170 with a fraction. For example, nextInt values 0 and 339 with nextDouble 0.5
        // give (-60, 169.5).
        return new double[]{-60 + random.nextInt(120), -170 + random.nextInt(340) + random.nextDouble()};
    }

    /**
     * A user who finished sign-up, phone code, onboarding and profile (a photo and about), shown to
     * everyone and standing at place (none when null); its last userLogin-shaped answer.
     */
    static JsonObject freshUser(String name, String gender, double[] place) {
        // nanoTime keeps emails unique among users created under the same name.
        String email = name.toLowerCase() + System.nanoTime() + "@test.example";
        JsonObject res = post("userSignUp", "firstName", name, "email", email, "mobile", "+10000000",
                "birthday", "1995-05-05", "password", "Passw0rd!", "loginType", "NORMAL");
        // The pair layout that post and concat expect: "userId", id, "sessionId", session.
        String[] me = {"userId", res.getAsJsonObject("response").get("id").getAsString(),
                "sessionId", res.getAsJsonObject("response").get("sessionId").getAsString()};
        // The server returns the code in its answer.
        String otp = post("reSendOTP", me).getAsJsonObject("response").get("otp").getAsString();
        post("userVerification", concat(me, "otp", otp));
        post("addUserDetails", concat(me, "gender", gender, "interests", "0", "showMe", "everyone",
                "university", "U", "country", "India", "state", "Gujarat", "city", "Surat"));
        // Without a place, the user has no location on the server.
        if (place != null) {
            post("updateLocation", concat(me, "latitude", "" + place[0], "longitude", "" + place[1]));
        }
        // The photo and the about go as multipart, so send is used instead of post.
        MultipartBody.Builder profile = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userId", me[1]).addFormDataPart("sessionId", me[3])
                .addFormDataPart("about", "About " + name)
                .addFormDataPart("image", "p.png", RequestBody.create(MediaType.parse("image/png"), png()));
        // Callers read this updateProfile answer's "response" the same way as a log-in answer.
        return send("updateProfile", profile.build());
    }

    private static byte[] png() {
        // A 4 by 4 bitmap of a single colour, encoded to PNG bytes for the upload.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stores what LoginActivity stores after a log-in answer. */
    static void logIn(JsonObject loginRes) {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject user = loginRes.getAsJsonObject("response");
        // The whole answer as a JSON string, plus the id and session on their own.
        AppExtensionsKt.setPref(app, "login_info", loginRes.toString());
        AppExtensionsKt.setPref(app, "userId", user.get("id").getAsString());
        AppExtensionsKt.setPref(app, "sessionId", user.get("sessionId").getAsString());
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The device's GPS reports a fix at place. */
    static void moveTo(double[] place) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        // Time stamps taken now keep the fix current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    /** A fresh man at place, logged in, on the main screen once n cards show there. */
    static MainActivity mainAt(double[] place, int n) {
        // The man has no place of his own; his location comes only from the fix.
        logIn(freshUser("Me", "man", null));
        grantLocation();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        moveTo(place);
        // With n at 0 nothing is awaited, for tests that expect no cards or a failure.
        if (n > 0) waitFor(() -> shownNames(main).size() == n);
        return main;
    }

    static String[] ids(JsonObject loginRes) {
        JsonObject user = loginRes.getAsJsonObject("response");
        return new String[]{"userId", user.get("id").getAsString(), "sessionId", user.get("sessionId").getAsString()};
    }

    /** The user as a profile card carries it (the log-in answer less the session). */
    static JsonObject profileOf(JsonObject loginRes) {
        // A deep copy, so removing sessionId leaves the log-in answer untouched.
        JsonObject profile = loginRes.getAsJsonObject("response").deepCopy();
        profile.remove("sessionId");
        return profile;
    }

    /** Opens a profile as Discover (with pos) or Likes (pos null) does. */
    static ProfileDetailActivity openDetail(JsonObject profile, Integer pos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetailActivity.class)
                .putExtra("data", profile.toString());
        // Discover passes pos and Likes passes none; the detail screen's result depends on which.
        if (pos != null) intent.putExtra("pos", pos.intValue());
        return Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
    }

    /** Opens the card at pos, likes or dislikes it there and hands the result back. */
    static void choose(MainActivity main, int pos, boolean like) {
        int before = shownNames(main).size();
        card(main, pos).performClick();
        Intent open = nextStarted();
        ProfileDetailActivity detail = Robolectric.buildActivity(ProfileDetailActivity.class, open).setup().get();
        detail.findViewById(like ? ViewIdResources.fabLike : ViewIdResources.fabDislike).performClick();
        waitFor(detail::isFinishing);
        shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // A like or a dislike drops exactly one card.
        assertEquals(before - 1, shownNames(main).size());
    }

    static void tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(ViewIdResources.bottomNavigationView)).setSelectedItemId(id);
        // Runs the fragment transaction that the tab change started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of the tab on screen other than Discover. */
    static Fragment shownTab(MainActivity main) {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        // Discover is added first and never removed, so the last fragment is the tab on screen.
        return all.get(all.size() - 1);
    }

    /** The user scrolls the grid to its end; the next frame reports the scroll to listeners. */
    static void scrollToBottom(MainActivity main) {
        // Idles and lays out the grid before its height is read.
        shownNames(main);
        NestedScrollView scroll = main.findViewById(ViewIdResources.mNestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // The test draws no frame, so the scroll-changed event is dispatched by reflection;
        // without it the grid's scroll listener would never hear of the scroll.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The card view at pos of the grid. */
    static View card(MainActivity main, int pos) {
        shownNames(main);
        RecyclerView grid = main.findViewById(ViewIdResources.mRecyclerView);
        // A position that is not laid out has no view holder and ends in NullPointerException.
        return grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(ViewIdResources.container);
    }

    static String shownTitle(Dialog dialog) {
        // The first shown TextView of the window, which is the title for these dialogs; a null
        // dialog gives null.
        TextView title = dialog == null ? null : first(dialog.getWindow().getDecorView(), TextView.class);
        return title == null ? null : title.getText().toString();
    }

    static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks reach their listeners through a posted message, so the looper
        // is idled to run them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of the type under root, depth first. */
    static <T extends View> T first(View root, Class<T> type) {
        // isShown is false under a hidden parent, so gone titles and fields are skipped.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static DiscoverFragment discover(MainActivity main) {
        // Null when no fragment carries the tag.
        return (DiscoverFragment) main.getSupportFragmentManager().findFragmentByTag("discover");
    }

    /** The names on the grid's cards, as shown. */
    static List<String> shownNames(MainActivity main) {
        // Advancing 20 ms runs pending and briefly delayed main-thread work, so every read sees
        // finished updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView grid = main.findViewById(ViewIdResources.mRecyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only cards attached to the grid are read.
            names.add(((TextView) grid.getChildAt(i).findViewById(ViewIdResources.tvName)).getText().toString());
        }
        return names;
    }
}
