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

    private static int counter;

    static String freshEmail() {
        return "user" + System.nanoTime() + "-" + (counter++) + "@example.com";
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Fills and posts the sign-up form the way a person does; returns the screen. */
    static SignupActivity signUp(String email, String password, String confirmation) {
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(screen, ViewIdResources.editFName, "Tess");
        type(screen, ViewIdResources.editEmail, email);
        type(screen, ViewIdResources.editPhone, "5551234");
        type(screen, ViewIdResources.editDOB, "1995-04-02");
        type(screen, ViewIdResources.editPass, password);
        type(screen, ViewIdResources.editCnfrmPass, confirmation);
        screen.findViewById(ViewIdResources.btnSignup).performClick();
        return screen;
    }

    @Test
    public void startOffersTheStoreForANewerVersionAndOpensMainWhenLoggedIn() {
        server.setVersionCode("999");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("market://details?id=com.NL4Better", nextStarted().getDataString());
        } finally {
            server.setVersionCode("1");
        }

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
        SignupActivity screen = signUp("not-an-email", "Abc123!x", "Abc123!x");
        assertNotNull(error(screen, ViewIdResources.editEmail));
        screen = signUp(freshEmail(), "weakpass", "weakpass");
        assertNotNull(error(screen, ViewIdResources.editPass));
        screen = signUp(freshEmail(), "Abc123!x", "Abc123!y");
        assertNotNull(error(screen, ViewIdResources.editCnfrmPass));
        assertNull(shadowOfStarted());

        signUp("anna@example.com", "Abc123!x", "Abc123!x");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toLowerCase().contains("email"));
        assertNull(shadowOfStarted());
    }

    private static Intent shadowOfStarted() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
