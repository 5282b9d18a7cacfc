/*
 * Tests the profile verification screen end to end under Robolectric, with vision requests sent to
 * the local server the base class provides. Before each test the static vision client is pointed
 * at that server. Each test then signs up through ProfileTest helpers and builds
 * VerificationActivity. It drives the picture flow of tap, storage permission, selfie hint and
 * crop, and sets the handwriting text the server will report. It then waits for the toast, dialog
 * or finishing state the activity reaches. The private helpers share that flow: choose replays the
 * picker steps, and loaderShows with loaderAlive watch the plain loading Dialog and its
 * LoadingDialogThread.
 */
package com.ralvenix;

import static com.ralvenix.ProfileTest.crop;
import static com.ralvenix.ProfileTest.latestAlert;
import static com.ralvenix.ProfileTest.picture;
import static com.ralvenix.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.NL4Better.R;
import com.google.gson.JsonParser;
import com.microsoft.projectoxford.vision.VisionServiceRestClient;
import com.ralvenix.utils.AppUtils;
import com.ralvenix.utils.LoadingDialogThread;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Profile verification: the shown code, the selfie through permission, dialog and cropper, then the
 * face, the handwritten code and the first profile photo checked against the selfie.
 */
public class VerificationTest extends AppTestBase {

    @Before
    public void visionAtTheServer() {
        // MyApplication.visionClient is static, so it is replaced before every test; with the
        // server's base URL, requests made through this client reach the test server's
        // /vision/v1.0 path.
        MyApplication.visionClient = new VisionServiceRestClient("vision-test-key", server.baseUrl() + "/vision/v1.0");
    }

    @Test
    public void selfieWithTheShownCodeMatchingMyFirstPhotoVerifiesMe() throws IOException {
        File me = picture("me", 21);
        ProfileTest.upload(ProfileTest.signUp("Zoe"), me);
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        // The activity keeps the code it shows under "verification_code" in the default
        // preferences; reading it from there lets the test hand the server exactly that text as
        // the handwriting result.
        String code = PreferenceManager.getDefaultSharedPreferences(screen).getString("verification_code", "");
        assertEquals("Your code is " + code, text(screen, R.id.tvCode));
        assertEquals(4, code.length());
        server.setHandwritingText(code);
        AtomicInteger verified = new AtomicInteger();
        // Counts "verified" local broadcasts; the final check for exactly 1 also fails if the
        // broadcast is sent twice.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                verified.incrementAndGet();
            }
        }, new IntentFilter("verified"));

        screen.findViewById(R.id.llImage).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric records the permission request but does not answer it, so the test grants
        // the asked permissions in the shadow application and delivers the result itself, one
        // grant per asked permission.
        screen.onRequestPermissionsResult(9999, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted before the crop result
        // is fed in.
        shadowOf(Looper.getMainLooper()).idle();
        crop(screen, me);
        // Submit starts disabled (the next test checks this), so waiting for it to turn enabled
        // waits for the cropped picture to be taken in.
        waitFor(() -> screen.findViewById(R.id.btnSubmit).isEnabled());
        screen.findViewById(R.id.btnSubmit).performClick();

        waitFor(screen::isFinishing);
        // Finishing alone could have other causes, so the toast and the stored is_verified of "1"
        // confirm this was the verified path.
        assertEquals("Your profile is verified", ShadowToast.getTextOfLatestToast());
        assertEquals("1", AppUtils.INSTANCE.getLoginInfo(screen).getResponse().getIsVerified());
        assertEquals(1, verified.get());
    }

    @Test
    public void submitNeedsAPhotoWithAFaceAndTheShownCodeReadBack() throws IOException {
        File me = picture("kim", 31);
        ProfileTest.upload(ProfileTest.signUp("Kim"), me);
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        View submit = screen.findViewById(R.id.btnSubmit);
        // performClick calls the click listener even on a disabled view, so this reaches the
        // activity's own "Upload picture" check.
        assertFalse(submit.isEnabled());
        submit.performClick();
        assertEquals("Upload picture", ShadowToast.getTextOfLatestToast());

        // Each wrong input is expected to give its own toast, in this order: a picture without a
        // usable face, then no handwriting text read (null), then the read text "0000" judged
        // different from the shown code.
        choose(screen, picture("blank", 0));
        submit.performClick();
        waitFor(() -> "Please upload a clear photo of your face period".equals(ShadowToast.getTextOfLatestToast()));
        choose(screen, me);
        server.setHandwritingText(null);
        submit.performClick();
        waitFor(() -> "Code not detected. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        server.setHandwritingText("0000");
        submit.performClick();
        waitFor(() -> "Code is not correct. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // None of the three failures may mark the user verified in the stored login info.
        assertEquals("0", AppUtils.INSTANCE.getLoginInfo(screen).getResponse().getIsVerified());
    }

    @Test
    public void selfieOfSomeoneElseThanMyFirstPhotoIsNotMatched() throws IOException {
        // The first profile photo and the selfie are made with different picture arguments, so the
        // face comparison is expected to fail even though the handwriting text matches the shown
        // code.
        ProfileTest.upload(ProfileTest.signUp("Max"), picture("someone", 41));
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        server.setHandwritingText(PreferenceManager.getDefaultSharedPreferences(screen).getString("verification_code", ""));
        choose(screen, picture("max", 42));
        screen.findViewById(R.id.btnSubmit).performClick();

        waitFor(() -> ProfileTest.dialogShows("Face Not Matched"));
        assertFalse(screen.isFinishing());
        // Besides the dialog, a direct verifiedProfilePicture call with the stored login info must
        // answer success "0", so the server did not accept the profile as verified.
        assertEquals("0", JsonParser.parseString(ProfileTest.call("verifiedProfilePicture", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("login_info", ""))).getAsJsonObject().get("success").getAsString());
    }

    @Test
    public void theCodeIsKeptAndADeniedPermissionOpensNoPicker() throws IOException {
        ProfileTest.signUp("Ron");
        // A second activity instance must show the same text, so the code is kept rather than
        // drawn anew on each launch.
        String shown = text(Robolectric.buildActivity(VerificationActivity.class).setup().get(), R.id.tvCode);
        VerificationActivity again = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        assertEquals(shown, text(again, R.id.tvCode));

        again.findViewById(R.id.llImage).performClick();
        String[] asked = shadowOf(again).getLastRequestedPermission().requestedPermissions;
        again.onRequestPermissionsResult(9999, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(again.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // Drains every activity start the shadow application recorded, failing if any of them is
        // the cropper.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(CropImageActivity.class.getName(), className(started));
        }
        assertFalse(ProfileTest.dialogShows("Are you going to take selfie?"));
    }

    @Test
    public void withoutAProfilePhotoTheLoaderClosesAndItsThreadEnds() throws IOException {
        // Snapshot of live threads, so loader threads left from earlier tests are not counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ProfileTest.signUp("Ida");
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        // The handwriting text matches the shown code, so the missing profile photo (sign-up
        // without upload) is what ends this submission.
        server.setHandwritingText(PreferenceManager.getDefaultSharedPreferences(screen).getString("verification_code", ""));
        choose(screen, picture("ida", 51));
        screen.findViewById(R.id.btnSubmit).performClick();

        // Waits for the loader dialog to close and its thread to end; after that, no toast may
        // have appeared and the activity must still be open.
        waitFor(() -> !loaderShows() && !loaderAlive(before));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aLoaderDismissedBeforeItsShowRanNeverShows() throws IOException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ProfileTest.signUp("Jan");
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        // Dismissing right after showing checks that a show still pending when dismissLoader is
        // called never brings the dialog up.
        screen.showLoader();
        screen.dismissLoader();

        // Stops early if a loader appears, so the next assertion reports it; otherwise it waits
        // until the new loader thread has ended.
        waitFor(() -> loaderShows() || !loaderAlive(before));
        assertFalse(loaderShows());
    }

    private static boolean loaderShows() {
        // ShadowDialog tracks only the latest dialog. The exact class check leaves out AlertDialog
        // and other Dialog subclasses, such as the selfie hint, so only a plain Dialog counts as
        // the loader.
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.getClass() == Dialog.class && latest.isShowing();
    }

    /** A loader thread started since then is still running. */
    private static boolean loaderAlive(Set<Thread> before) {
        // getAllStackTraces lists only live threads, so a loader thread that has ended drops out.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof LoadingDialogThread && !before.contains(t));
    }

    /** Storage already allowed: the user taps the picture, passes the selfie hint once, and crops this picture. */
    private static void choose(VerificationActivity screen, File picture) {
        // Granting both storage permissions first means no permission result has to be delivered
        // by hand, unlike the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Bitmap before = screen.getBitmap();
        screen.findViewById(R.id.llImage).performClick();
        // The hint is answered only if it is showing, so calling choose again in one test does not
        // depend on it appearing again.
        if (ProfileTest.dialogShows("Are you going to take selfie?")) {
            latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        crop(screen, picture);
        // Compares by reference: the wait ends only once a different bitmap object is set, which
        // matters on a second choice, when submit may already be enabled from the first.
        waitFor(() -> screen.getBitmap() != before && screen.findViewById(R.id.btnSubmit).isEnabled());
    }
}
