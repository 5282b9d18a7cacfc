/*
 * Drives the profile tab of MainActivity and EditProfileActivity under Robolectric against the
 * test server, and supplies helpers the verification tests reuse. Each test first puts a user on
 * the server through signUp and, where needed, upload. The JSON answer is written to the default
 * shared preferences under login_info, with userId and sessionId added at sign-up, and the screens
 * read those values when they are built. Screens are then driven by taps, with waitFor covering
 * network answers and main-looper idling covering posted work. Pictures come from picture, and
 * crop plays the cropper round trip the edit screen starts, so a test calls crop right after the
 * tap that opens it.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.NL4Better.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.projectoxford.face.FaceServiceClient;
import com.ralvenix.adapters.ImageEditAdapter;
import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.AppUtils;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.Random;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * My profile tab and the edit-profile screen with its face check, plus the helpers the profile and
 * verification tests share: a fresh user signed up on the server with the prefs the app keeps
 * after sign-up, small real pictures, and the cropper played as the user would.
 */
public class ProfileTest extends AppTestBase {

    /**
     * Covers the tab for an unverified user with a photo and an about text, its two launch
     * targets, the redraw after an edit result and the redraw after the verified broadcast. The
     * expected age is computed with Period from the same 1990-01-01 birthday signUp sends, so it
     * holds whatever day the test runs.
     */
    @Test
    public void profileTabShowsMeOpensEditAndVerifyAndRedrawsWhenVerified() throws IOException {
        // signUp stores the new user, then upload adds one photo and an about text and stores that
        // answer; both run before the tab is built, so the tab reads the updated login_info.
        String login = upload(signUp("Noa"), picture("me", 3), "about", "Sailing and tea");
        MainActivity main = profileTab();
        assertEquals("Noa, " + Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).getYears(), text(main, R.id.tvUserName));
        assertEquals("Sailing and tea", text(main, R.id.tvAbout));
        ImageView photo = main.findViewById(R.id.imgUserProfile);
        // The photo loads asynchronously and the view holds the placeholder resource until it
        // arrives, so the test waits for that resource id to change.
        waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.mipmap.person_placeholder);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnVerify).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imgVerified).getVisibility());

        main.findViewById(R.id.btnVerify).performClick();
        // Verify is a plain start, recorded with request code -1; startedFrom consumes queued
        // starts, so it must run before the edit tap below.
        assertEquals(VerificationActivity.class.getName(), className(startedFrom(main, -1)));
        main.findViewById(R.id.imgEdit).performClick();
        // Edit is started for a result with code 666, which receiveResult below answers with this
        // same intent.
        Intent edit = startedFrom(main, 666);
        assertEquals(EditProfileActivity.class.getName(), className(edit));
        // A save there keeps the server's answer and answers RESULT_OK: the tab redraws. Born on
        // today's date in a leap year (tomorrow's in a common one when this year is leap), a
        // day-of-year comparison would be a year off from March on.
        LocalDate today = LocalDate.now();
        LocalDate born = today.isLeapYear() ? today.plusDays(1).withYear(1997) : today.withYear(1996);
        login = upload(login, picture("me", 3), "firstName", "Noah", "birthday", born.toString());
        // Handing back RESULT_OK for the same intent makes the tab reload the login_info that
        // upload just stored, so the new name and age appear.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Noah, " + Period.between(born, today).getYears(), text(main, R.id.tvUserName));

        // What VerificationActivity does at its end: the server verifies, the answer is kept, "verified" goes out.
        call("updateVerification", login, "face_id", UUID.randomUUID().toString());
        // commit writes synchronously, so the preference holds the verified answer before the
        // broadcast goes out.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("login_info", call("verifiedProfilePicture", login)).commit();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("verified"));
        // LocalBroadcastManager delivers through the main looper, so idling it runs the tab's
        // receiver before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgVerified).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnVerify).getVisibility());
    }

    /**
     * With no photo uploaded and no about text, the image falls back to the placeholder resource
     * and the about line is hidden.
     */
    @Test
    public void profileTabWithoutPhotoOrAboutShowsPlaceholderAndNoAbout() throws IOException {
        signUp("Ola");
        MainActivity main = profileTab();
        assertEquals(R.mipmap.person_placeholder, shadowOf(((ImageView) main.findViewById(R.id.imgUserProfile)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.tvAbout).getVisibility());
    }

    /**
     * Removes the stored photo, fills the emptied slot through the cropper, changes the job title
     * and saves; the screen must finish with RESULT_OK and leave the server's new answer in
     * login_info.
     */
    @Test
    public void editProfileSwapsAPhotoThroughTheFaceCheckAndSaves() throws IOException {
        // photoIds reads the upload answer, so storedId is the server id of the photo the screen
        // lists first.
        String storedId = photoIds(upload(signUp("Mia"), picture("stored", 7), "about", "Hi there"))[0];
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        ImageEditAdapter photos = (ImageEditAdapter) grid.getAdapter();
        // With one stored photo the grid shows two items; the swap below must leave that count
        // unchanged.
        assertEquals(2, photos.getItemCount());
        assertEquals("Mia", text(screen, R.id.editFName));
        assertEquals("Hi there", text(screen, R.id.editAbout));

        // Removing first empties slot 0; tapping the slot then starts the cropper that crop
        // answers.
        slot(grid, 0).findViewById(R.id.imgRemove).performClick();
        slot(grid, 0).performClick();
        crop(screen, picture("new", 8));
        // The cropped file is set on the item only after the face check answers, hence the wait.
        waitFor(() -> photos.getItem(0).getFile() != null);
        assertEquals(2, photos.getItemCount());
        ((EditText) screen.findViewById(R.id.editJobTitle)).setText("Pilot");
        screen.findViewById(R.id.tvSave).performClick();

        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        LoginRes.Response saved = AppUtils.INSTANCE.getLoginInfo(screen).getResponse();
        assertEquals("Pilot", saved.getJobTitle());
        assertEquals(1, saved.getProfileImags().size());
        // Exactly one photo remains on the server and its id differs from the removed one, so the
        // stored photo was replaced rather than kept.
        assertNotEquals(storedId, saved.getProfileImags().get(0).getId());
    }

    /**
     * Gives the user a verified face: a person in large person group 1111 with picture 11 as its
     * face, trained, with its id saved as face_id through updateVerification, whose answer becomes
     * login_info. A grey picture is refused with a toast, a different face is refused with a
     * dialog and leaves the slot empty, and the enrolled picture itself is accepted.
     */
    @Test
    public void newPhotoMustShowAFaceThatMatchesTheVerifiedFace() throws Exception {
        String login = signUp("Lea");
        File face = picture("face", 11);
        FaceServiceClient faces = MyApplication.faceClient;
        UUID person = faces.createPersonInLargePersonGroup("1111", "Lea", "").personId;
        faces.addPersonFaceInLargePersonGroup("1111", person, new FileInputStream(face), "", null);
        // Training runs before the edit screen is built, so the face check has the enrolled face
        // to match against.
        faces.trainLargePersonGroup("1111");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_info", call("updateVerification", login, "face_id", person.toString())).commit();
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        ImageEditAdapter photos = (ImageEditAdapter) grid.getAdapter();

        slot(grid, 0).performClick();
        // Seed 0 gives a uniform grey picture with no block pattern.
        crop(screen, picture("blank", 0));
        waitFor(() -> "Please upload a clear photo of your face".equals(ShadowToast.getTextOfLatestToast()));
        slot(grid, 0).performClick();
        crop(screen, picture("other", 12));
        waitFor(() -> dialogShows("Face Not Matched"));
        // After the mismatch the slot's file stays null, so the refused picture was not taken in.
        assertEquals(null, photos.getItem(0).getFile());

        slot(grid, 0).performClick();
        crop(screen, face);
        waitFor(() -> photos.getItem(0).getFile() != null);
        assertEquals(2, photos.getItemCount());
    }

    /**
     * A blank name stops the save with err_name and keeps the screen open. With a name, the
     * living-in dialog picks country, state and city from server lists, its OK stays disabled
     * until a city is chosen, and the save stores the three parts separately.
     */
    @Test
    public void saveNeedsANameAndSendsThePlacePickedFromTheServerLists() throws IOException {
        signUp("Ida");
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editFName)).setText(" ");
        screen.findViewById(R.id.tvSave).performClick();
        assertEquals(screen.getString(R.string.err_name), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.editFName)).setText("Ida");
        screen.findViewById(R.id.editLivingIn).performClick();
        AlertDialog place = latestAlert();
        place.findViewById(R.id.editCountry).performClick();
        pick("Netherlands");
        place.findViewById(R.id.editState).performClick();
        pick("South Holland");
        // With country and state chosen but no city yet, the positive button is still disabled.
        assertFalse(place.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        place.findViewById(R.id.editCity).performClick();
        pick("Leiden");
        place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog's button run, so the field is updated before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Leiden, South Holland, Netherlands", text(screen, R.id.editLivingIn));
        screen.findViewById(R.id.tvSave).performClick();

        waitFor(screen::isFinishing);
        LoginRes.Response saved = AppUtils.INSTANCE.getLoginInfo(screen).getResponse();
        // The screen joins the parts with commas, while the server answer keeps them as separate
        // city, state and country fields.
        assertEquals("Leiden South Holland Netherlands", saved.getCity() + " " + saved.getState() + " " + saved.getCountry());
    }

    /**
     * With isFromHome set, back only shows a toast and the screen stays until a save finishes it;
     * opened without the extra, back finishes at once.
     */
    @Test
    public void fromTheIncompleteProfileCheckBackKeepsTheScreenUntilSaved() throws IOException {
        signUp("Eva");
        EditProfileActivity fromHome = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("isFromHome", true)).setup().get();
        fromHome.onBackPressed();
        assertEquals("Complete your profile first", ShadowToast.getTextOfLatestToast());
        assertFalse(fromHome.isFinishing());
        // The save waits on the server, so finishing is awaited rather than asserted directly.
        fromHome.findViewById(R.id.tvSave).performClick();
        waitFor(fromHome::isFinishing);

        EditProfileActivity fromProfile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        fromProfile.onBackPressed();
        assertTrue(fromProfile.isFinishing());
    }

    /**
     * The url extra is a remote address on the test server. The VideoView gets it as its URI and
     * starts, Back finishes the activity, and destroying the activity stops the video.
     */
    @Test
    public void introVideoPlaysFromItsUrlClosesOnBackAndLetsThePlayerGo() {
        String url = server.baseUrl() + "/media/intro.mp4";
        ActivityController<FullScreenVideoActivity> player = Robolectric.buildActivity(FullScreenVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class).putExtra("url", url)).setup();
        // find walks the decor view depth-first; a null text matches the first VideoView
        // regardless of text.
        VideoView video = find(player.get().getWindow().getDecorView(), VideoView.class, null);
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        find(player.get().getWindow().getDecorView(), Button.class, "Back").performClick();
        assertTrue(player.get().isFinishing());
        // The stop state only appears after the controller has run pause, stop and destroy.
        player.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    /**
     * With isLocalVideo the url is a file path, which the player turns into a file URI. The Full
     * screen button adds FLAG_LAYOUT_NO_LIMITS; the first Back clears that flag and hides the Back
     * button rather than finishing.
     */
    @Test
    public void localVideoGoesFullScreenAndBackLeavesFullScreenFirst() {
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "intro.mp4");
        FullScreenVideoActivity player = Robolectric.buildActivity(FullScreenVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FullScreenVideoActivity.class).putExtra("url", clip.getPath()).putExtra("isLocalVideo", true)).setup().get();
        View screen = player.getWindow().getDecorView();
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(find(screen, VideoView.class, null)).getVideoURIString());

        find(screen, Button.class, "Full screen").performClick();
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        find(screen, Button.class, "Back").performClick();
        assertFalse(player.isFinishing());
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        assertEquals(View.GONE, find(screen, Button.class, "Back").getVisibility());
    }

    // ---- helpers shared with VerificationTest ----

    /** The main screen the app opens after log-in, switched to the profile tab. */
    static MainActivity profileTab() {
        // setup runs create, start and resume; the tab switch then posts fragment work, which the
        // idle call runs before returning.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.profilefragment);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next activity the screen started with this request code (-1: plain start). */
    static Intent startedFrom(Activity screen, int requestCode) {
        ShadowActivity.IntentForResult started;
        // Each call removes the entry it returns, so starts with other codes are dropped while
        // searching and later calls cannot see them.
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode) return started.intent;
        }
        // Reached when the queue runs dry without a match.
        throw new AssertionError("nothing started with request code " + requestCode);
    }

    /** Posts a form call for the user of this log-in answer and returns the server's answer. */
    static String call(String api, String login, String... fields) throws IOException {
        // The login answer carries the user under response; its id and sessionId identify the
        // caller for every form call.
        JsonObject user = JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("response");
        FormBody.Builder form = new FormBody.Builder().add("userId", user.get("id").getAsString()).add("sessionId", user.get("sessionId").getAsString());
        // fields are name/value pairs, with index i a name and i + 1 its value, so an odd count
        // runs past the array.
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        return send(api, form.build()).toString();
    }

    /** Signs a fresh user up on the server and keeps what the app keeps after sign-up. */
    static String signUp(String name) throws IOException {
        // System.nanoTime makes the email and mobile differ on each call, so every sign-up in a
        // run sends a new email.
        String email = name.toLowerCase() + System.nanoTime() + "@test.example";
        String json = send("userSignUp", new FormBody.Builder().add("firstName", name).add("email", email)
                .add("mobile", "+3160" + System.nanoTime() % 10000000).add("birthday", "1990-01-01")
                .add("password", "Passw0rd!").add("loginType", "NORMAL").add("socialLoginId", "").build()).toString();
        JsonObject user = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("response");
        // commit writes at once, so a screen built right after reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_info", json).putString("userId", user.get("id").getAsString())
                .putString("sessionId", user.get("sessionId").getAsString()).commit();
        return json;
    }

    /** Posts updateProfile for the signed-in user with one new photo and fields; keeps the answer. */
    static String upload(String login, File photo, String... fields) throws IOException {
        // A multipart form, because the photo has to go as a file part.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        JsonObject user = JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("response");
        body.addFormDataPart("userId", user.get("id").getAsString()).addFormDataPart("sessionId", user.get("sessionId").getAsString());
        for (int i = 0; i < fields.length; i += 2) body.addFormDataPart(fields[i], fields[i + 1]);
        // One file part named images[] carrying the JPEG, added after the field parts.
        body.addFormDataPart("images[]", photo.getName(), RequestBody.create(MediaType.parse("image/jpeg"), photo));
        String json = send("updateProfile", body.build()).toString();
        // Only login_info is replaced; userId and sessionId from signUp stay as they were.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("login_info", json).commit();
        return json;
    }

    /**
     * Server ids of the user's photos, in the order the answer lists them under
     * response.profileImags.
     */
    static String[] photoIds(String login) {
        com.google.gson.JsonArray images = JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("profileImags");
        String[] ids = new String[images.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = images.get(i).getAsJsonObject().get("id").getAsString();
        return ids;
    }

    /** A 64 x 64 JPEG of 8 x 8 black and white blocks laid out by seed (a face), or plain grey for seed 0. */
    static File picture(String name, int seed) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Random random = new Random(seed);
        int[] block = new int[64];
        for (int i = 0; i < 64; i++) {
            // Each pass fills the 64-pixel block buffer with one colour: grey when seed is 0,
            // otherwise black or white from the seeded Random, so the same seed always yields the
            // same picture.
            java.util.Arrays.fill(block, seed == 0 ? 0xFF808080 : random.nextBoolean() ? 0xFF000000 : 0xFFFFFFFF);
            // Block i is written with stride 8 at column i % 8 * 8 and row i / 8 * 8. For example,
            // i = 9 lands at x 8, y 8 and i = 63 at x 56, y 56, filling the 64 x 64 bitmap row by
            // row.
            bitmap.setPixels(block, 0, 8, i % 8 * 8, i / 8 * 8, 8, 8);
        }
        // The file name is the given name plus the seed, so calls with the same arguments
        // overwrite the same file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + seed + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the try block closes the stream.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The cropper the screen just started: the user picks the picture and taps Crop; the result goes back. */
    static void crop(Activity screen, File picture) {
        // The first started intent must be the cropper request the screen made; it is also the key
        // receiveResult needs at the end.
        Intent request = nextStarted();
        assertEquals(CropImageActivity.class.getName(), className(request));
        // Setting the cropper up makes it start its own picker, which is the next started intent;
        // answering it with the picture's file URI is the user's pick.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        shadowOf(cropper).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop button is found by its tag "crop"; tapping it sets the cropper's result.
        cropper.getWindow().getDecorView().findViewWithTag("crop").performClick();
        // The cropper's result code and data are delivered to the screen against the original
        // request, as the system would on return.
        shadowOf(screen).receiveResult(request, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The item view of the grid's slot, after the grid has laid out. */
    static View slot(RecyclerView grid, int position) {
        // Idling the main looper for 100 ms lets the grid lay out; before that,
        // findViewHolderForAdapterPosition gives null and reading itemView would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The newest alert dialog on screen. */
    static AlertDialog latestAlert() {
        // A one-slot array so the lambda can hand its find out.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Later dialogs in the shown list overwrite earlier ones, so the last showing
                // AlertDialog wins; once set, found[0] stays set on later retries.
                if (dialog instanceof AlertDialog && dialog.isShowing()) found[0] = (AlertDialog) dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for the server's list to show and taps this item in it. */
    static void pick(String item) {
        // Holders for the lambda: the dialog and the index where the loop stopped.
        AlertDialog[] list = new AlertDialog[1];
        int[] index = new int[1];
        waitFor(() -> {
            list[0] = latestAlert();
            // The list can be absent until the server answers, so a missing list view or adapter
            // counts as not there yet.
            ListAdapter items = list[0].getListView() == null ? null : list[0].getListView().getAdapter();
            // Returning from inside the loop leaves index[0] at the matching row, which the click
            // below uses as both position and id.
            for (index[0] = 0; items != null && index[0] < items.getCount(); index[0]++) {
                if (item.equals(items.getItem(index[0]).toString())) return true;
            }
            return false;
        });
        // No row view is passed; the dialog acts on the position alone.
        list[0].getListView().performItemClick(null, index[0], index[0]);
        // Runs the work the item click posts before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        // The view must be a TextView or a subclass; any other type throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether a shown dialog holds a view with this text. */
    static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, and each one's whole view tree is searched.
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /** The first view of this type (and text, when given) in the tree. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, the matching view is cast to TextView, so type must then be TextView
        // or a subclass, as Button is. Children are searched depth-first in order, and the first
        // hit is returned.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static boolean holds(View view, String text) {
        // Depth-first search for any TextView whose text equals the given string exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
