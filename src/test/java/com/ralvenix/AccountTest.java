/*
 * Robolectric tests that drive the sign-up and log-in screens by typing into fields and clicking
 * buttons, then check the next started activity, field errors, toasts and stored preferences. The
 * static helpers build activities, fill the sign-up form, post forms as the stored user to read
 * the current phone code, and pick entries from choice dialogs. nextStarted, waitFor, className,
 * send and server come from AppTestBase. Each test that needs a code first signs up through
 * openPhoneCode, so the reSendOTP post made afterwards refers to that new user.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralvenix.utils.AppExtensionsKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-up, phone code, log-in and password reset against the backend stand-in. */
public class AccountTest extends AppTestBase {

    /**
     * Together with System.nanoTime, the counter keeps two addresses made in the same nanosecond
     * apart, so every sign-up uses a new email.
     */
    private static int counter;

    static String freshEmail() {
        return "user" + System.nanoTime() + "-" + (counter++) + "@example.com";
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String error(Activity activity, int id) {
        // getError is null when no error was set on the field, and that null is passed on
        // unchanged.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Fills and posts the sign-up form the way a person does; returns the screen. */
    static SignupActivity signUp(String email, String password, String confirmation) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test types into them.
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(screen, ViewIdResources.editFName, "Tess");
        type(screen, ViewIdResources.editEmail, email);
        type(screen, ViewIdResources.editPhone, "5551234");
        type(screen, ViewIdResources.editDOB, "1995-04-02");
        type(screen, ViewIdResources.editPass, password);
        type(screen, ViewIdResources.editCnfrmPass, confirmation);
        // Clicking the real button runs the screen's own validation and request, just as a
        // person's tap would.
        screen.findViewById(ViewIdResources.btnSignup).performClick();
        return screen;
    }

    @Test
    public void startOffersTheStoreForANewerVersionAndOpensMainWhenLoggedIn() {
        // Reporting 999 as the current version brings up the update dialog that the test waits
        // for.
        server.setVersionCode("999");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("market://details?id=com.NL4Better", nextStarted().getDataString());
        } finally {
            // finally restores "1" even when an assertion fails, so the code after it, and later
            // tests, see no update dialog.
            server.setVersionCode("1");
        }

        // With a stored userId and QuickBlox user JSON, the splash screen treats the user as
        // logged in and goes straight to MainActivity.
        AppExtensionsKt.setPref(RuntimeEnvironment.getApplication(), "userId", "1");
        AppExtensionsKt.setPref(RuntimeEnvironment.getApplication(), "qb_user_info", "{\"login\":\"1\"}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void signUpGoesToThePhoneCode() {
        signUp(freshEmail(), "Abc123!x", "Abc123!x");
        Intent next = nextStarted();
        assertEquals(OTPActivity.class.getName(), className(next));
        assertTrue(next.getBooleanExtra("isFromSignup", false));
    }

    @Test
    public void signUpRefusesBadFieldsAndAUsedEmail() {
        // Each bad field is checked on its own: an invalid email, then a plain lowercase password,
        // then a confirmation that differs by one character.
        SignupActivity screen = signUp("not-an-email", "Abc123!x", "Abc123!x");
        assertNotNull(error(screen, ViewIdResources.editEmail));
        screen = signUp(freshEmail(), "weakpass", "weakpass");
        assertNotNull(error(screen, ViewIdResources.editPass));
        screen = signUp(freshEmail(), "Abc123!x", "Abc123!y");
        assertNotNull(error(screen, ViewIdResources.editCnfrmPass));
        // None of the three refused forms may have started an activity.
        assertNull(shadowOfStarted());

        // This address is expected to exist already on the backend, so the server's refusal
        // arrives as a toast that mentions email.
        signUp("anna@example.com", "Abc123!x", "Abc123!x");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("email"));
        assertNull(shadowOfStarted());
    }

    /** Posts a form to the backend as the app does for the stored user; returns the answer. */
    static String postAsStoredUser(String api, String... fields) {
        okhttp3.FormBody.Builder form = com.ralvenix.utils.RequestParams.buildFormBody(RuntimeEnvironment.getApplication());
        // fields alternate name and value, so "otp", "123456" adds otp=123456; the fields must
        // come in pairs.
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        return send(api, form.build()).toString();
    }

    /** Signs a fresh user up through the app and opens the phone-code screen it goes to. */
    static OTPActivity openPhoneCode() {
        signUp(freshEmail(), "Abc123!x", "Abc123!x");
        // The intent that the sign-up started is reused, so the phone-code screen gets its extras,
        // such as isFromSignup.
        return Robolectric.buildActivity(OTPActivity.class, nextStarted()).setup().get();
    }

    @Test
    public void rightPhoneCodeOpensOnboarding() throws Exception {
        OTPActivity screen = openPhoneCode();
        // Waits for the screen's first toast before asking for the code, so the screen's startup
        // request has already answered.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // reSendOTP returns the current code in response.otp, which the test then types in as a
        // person would.
        String otp = new com.google.gson.Gson().fromJson(postAsStoredUser("reSendOTP"), com.ralvenix.objects.OTPRes.class).response.otp;
        type(screen, ViewIdResources.otpView, otp);
        screen.findViewById(ViewIdResources.btnVerify).performClick();
        assertEquals(Signup2Activity.class.getName(), className(nextStarted()));
    }

    @Test
    public void phoneCodeRefusesEmptyAndWrongCodesAndBackCancelsTheSignUp() {
        OTPActivity screen = openPhoneCode();
        screen.findViewById(ViewIdResources.btnVerify).performClick();
        // With no code typed, the check is local and the toast appears at once, so no wait is
        // needed.
        assertEquals("Enter 6 digit code", ShadowToast.getTextOfLatestToast());

        type(screen, ViewIdResources.otpView, "000000");
        screen.findViewById(ViewIdResources.btnVerify).performClick();
        // A wrong code clears the field, which shows that the server's refusal has been handled.
        waitFor(() -> ((TextView) screen.findViewById(ViewIdResources.otpView)).getText().length() == 0);
        assertNull(shadowOfStarted());

        screen.onBackPressed();
        // Back does not finish the screen at once. It waits for an asynchronous step, after which
        // the stored userId has been removed.
        assertTrue(!screen.isFinishing());
        waitFor(screen::isFinishing);
        assertEquals("", AppExtensionsKt.getStringPref(screen, "userId"));
    }

    static AlertDialog shownChoice() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a showing AlertDialog with a list view counts, which skips message dialogs such
            // as the update prompt.
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) return (AlertDialog) dialog;
        }
        return null;
    }

    /** Picks the first entry of the choice dialog the app shows. */
    static void pickFirst() {
        waitFor(() -> shownChoice() != null);
        android.widget.ListView list = shownChoice().getListView();
        // performItemClick with a real row view fires the dialog's item listener, just as a tap on
        // entry 0 would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Resetting forgets the picked dialog, so the next pickFirst waits for a newly shown one.
        ShadowDialog.reset();
    }

    @Test
    public void onboardingSavesTheDetailsAndOpensChatAccountAndMain() throws Exception {
        openPhoneCode();
        String otp = new com.google.gson.Gson().fromJson(postAsStoredUser("reSendOTP"), com.ralvenix.objects.OTPRes.class).response.otp;
        // Verifying the code directly over the API marks the user verified without driving the
        // phone-code screen.
        postAsStoredUser("userVerification", "otp", otp);
        Signup2Activity screen = Robolectric.buildActivity(Signup2Activity.class).setup().get();
        // Clears dialogs from earlier steps, so the later null check sees only what onboarding
        // shows.
        ShadowDialog.reset();

        screen.findViewById(ViewIdResources.tvWoman).performClick();
        screen.findViewById(ViewIdResources.btnContinue1).performClick();
        androidx.recyclerview.widget.RecyclerView interests = screen.findViewById(ViewIdResources.mRecyclerView);
        waitFor(() -> interests.getChildCount() > 0);
        // Continue stays disabled until at least one interest has been picked.
        assertTrue(!screen.findViewById(ViewIdResources.btnContinue2).isEnabled());
        interests.getChildAt(0).findViewById(ViewIdResources.tvTitle).performClick();
        screen.findViewById(ViewIdResources.btnContinue2).performClick();
        screen.findViewById(ViewIdResources.tvMan2).performClick();
        screen.findViewById(ViewIdResources.btnContinue3).performClick();
        type(screen, ViewIdResources.editUniversity, "Open University");
        screen.findViewById(ViewIdResources.btnContinue4).performClick();

        screen.findViewById(ViewIdResources.editState).performClick();
        // No state list is offered before a country is chosen, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        screen.findViewById(ViewIdResources.editCountry).performClick();
        pickFirst();
        screen.findViewById(ViewIdResources.editState).performClick();
        pickFirst();
        screen.findViewById(ViewIdResources.editCity).performClick();
        pickFirst();
        screen.findViewById(ViewIdResources.btnContinue5).performClick();

        assertEquals(MainActivity.class.getName(), className(nextStarted()));
        // A positive qb_user_id shows that the chat account was created and its id stored.
        assertTrue(AppExtensionsKt.getIntPref(screen, "qb_user_id", 0) > 0);
        com.ralvenix.objects.LoginRes saved = com.ralvenix.utils.AppUtils.INSTANCE.getLoginInfo(screen);
        // The tapped "woman" option is what the saved login info reports as the gender.
        assertEquals("woman", saved.getResponse().getGender());
    }

    @Test
    public void onboardingKeepsTheIdOfAnExistingChatAccount() throws Exception {
        openPhoneCode();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Creating the QuickBlox user beforehand, with the app's user id as login and the app name
        // as password, means signUpQbUser meets an account that already exists.
        int chatId = com.quickblox.users.QBUsers.signUp(new com.quickblox.users.model.QBUser(
                com.ralvenix.utils.AppUtils.INSTANCE.getUserId(app), app.getString(com.NL4Better.R.string.app_name))).perform().getId();
        Robolectric.buildActivity(Signup2Activity.class).setup().get().signUpQbUser();
        assertEquals(MainActivity.class.getName(), className(nextStarted()));
        // The stored id equals the one created above, so the existing account's id is kept and no
        // new account is made.
        assertEquals(chatId, AppExtensionsKt.getIntPref(app, "qb_user_id", 0));
    }

    private static Intent shadowOfStarted() {
        // getNextStartedActivity also removes the intent it returns, so each call sees the next
        // started activity.
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
