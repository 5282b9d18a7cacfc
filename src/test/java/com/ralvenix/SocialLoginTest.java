/*
 * Drives the login-choice, sign-up, OTP and email-login screens under Robolectric against the test
 * server inherited from AppTestBase, and checks where each outcome leads. Google results are
 * handed straight to onActivityResult, so no real sign-in runs. Facebook, the legal links and the
 * missing connection are driven by clicks. Each test then reads what the screen did through the
 * inherited nextStarted, className and waitFor helpers, Robolectric's toast shadow and the stored
 * preferences.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.NL4Better.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.ralvenix.utils.AppExtensionsKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/** Google log-in, the legal links, session expiry and a missing connection. */
public class SocialLoginTest extends AppTestBase {

    /** Hands ChooseLoginActivity the result Google's sign-in screen would return. */
    private static ChooseLoginActivity googleReturns(String id, String name, String email) {
        // setup runs the screen through create, start and resume, so it is fully built before the
        // result is delivered.
        ChooseLoginActivity screen = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        // zaa builds the account directly. The same id is passed in two positions, and the empty
        // set gives the account no scopes.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, null, email, name, null, null, null, 0L, id, new HashSet<>());
        // The account and a success status travel on the data intent under the two keys the
        // sign-in result is read from.
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // The result is delivered by hand with request code 9001, and the screen's handling
        // decides which activity starts next.
        screen.onActivityResult(9001, Activity.RESULT_OK, data);
        return screen;
    }

    @Test
    public void knownGoogleAccountLogsInThroughChatToMain() {
        // This id is expected to be an account the test server already knows, so the screen goes
        // straight on to MainActivity.
        googleReturns("google-anna-1001", "Anna Lee", "anna@example.com");
        assertEquals(MainActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void newGoogleAccountGoesToSignUpPrefilledAndABlockedOneIsRefused() {
        // The nanoTime suffix gives an id no earlier run can have registered, so the server sees a
        // new account.
        googleReturns("google-new-" + System.nanoTime(), "Nora Vale", "nora@example.com");
        Intent next = nextStarted();
        assertEquals(SignupActivity.class.getName(), className(next));
        assertEquals("GOOGLE", next.getStringExtra("loginType"));
        // Only the first word of the full name is passed on, so "Nora Vale" arrives as "Nora".
        assertEquals("Nora", next.getStringExtra("name"));
        assertEquals("nora@example.com", next.getStringExtra("email"));
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        // Building SignupActivity from the same intent shows that the extras prefill the
        // first-name field.
        assertEquals("Nora", ((TextView) signup.findViewById(ViewIdResources.editFName)).getText().toString());

        // This id is expected to be refused: the refusal shows as a toast, and no activity is
        // started.
        googleReturns("google-gina-3003", "Gina", "gina@example.com");
        // The refusal arrives asynchronously, so the test polls for a toast before checking that
        // nothing was launched.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void facebookButtonOpensFacebookLoginAndACancelIsReported() {
        ChooseLoginActivity screen = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        // Clicking the button must start the Facebook SDK's own login activity.
        screen.findViewById(ViewIdResources.btnFb).performClick();
        assertEquals(com.facebook.FacebookActivity.class.getName(), className(nextStarted()));
        // The request code comes from the Facebook SDK's login offset, and RESULT_CANCELED with no
        // data is treated as the user backing out.
        screen.onActivityResult(com.facebook.internal.CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.fb_login_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        ChooseLoginActivity screen = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        TextView terms = screen.findViewById(ViewIdResources.tvTerms);
        // Spans come back in text order, so index 0 is the terms link and index 1 the privacy
        // link, as the span-text checks below confirm.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        links[0].onClick(terms);
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Both pages resolve against the test server's base URL with fixed paths.
        assertEquals(server.baseUrl() + "/terms-and-conditions", page.getDataString());
        links[1].onClick(terms);
        assertEquals(server.baseUrl() + "/privacy-policy", nextStarted().getDataString());

        Spanned text = (Spanned) terms.getText();
        assertEquals("Terms of Service", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // The links, the rest of the line and the title read on the screen's background.
        TextPaint link = new TextPaint();
        // updateDrawState applies the span's link styling to a bare paint, which is how the link
        // color is read here.
        links[0].updateDrawState(link);
        ViewGroup column = (ViewGroup) terms.getParent();
        // The background sits on the parent of the column that holds the terms text. It must be a
        // ColorDrawable for the cast to work.
        int background = ((ColorDrawable) ((View) column.getParent()).getBackground()).getColor();
        for (int color : new int[]{link.getColor(), terms.getCurrentTextColor(), ((TextView) column.getChildAt(0)).getCurrentTextColor()}) {
            // calculateContrast returns a ratio from 1 to 21, and each color must reach at least
            // 4.5 against the background.
            assertTrue(ColorUtils.calculateContrast(color, background) >= 4.5);
        }
    }

    @Test
    public void anExpiredSessionLogsOutToTheLoginChoice() {
        Context app = RuntimeEnvironment.getApplication();
        // A logged-in user whose session id the server rejects as expired.
        AppExtensionsKt.setPref(app, "userId", "1");
        AppExtensionsKt.setPref(app, "sessionId", "expired");
        // Opening the OTP screen as if coming from sign-up makes it call the server, and the
        // expired-session answer triggers the logout.
        Robolectric.buildActivity(OTPActivity.class, new Intent(app, OTPActivity.class).putExtra("isFromSignup", true)).setup();
        assertEquals(ChooseLoginActivity.class.getName(), className(nextStarted()));
        assertEquals("Logged Out", ShadowToast.getTextOfLatestToast());
        // Logging out leaves the stored userId as the empty string.
        assertEquals("", AppExtensionsKt.getStringPref(app, "userId"));
    }

    @Test
    public void withoutAConnectionTheCallIsRefusedWithTheConnectionMessage() {
        Context app = RuntimeEnvironment.getApplication();
        // Both the default-network flag and the active network info are cleared, so the device
        // reports no connection either way.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AccountTest.type(screen, ViewIdResources.editEmail, "anna@example.com");
        AccountTest.type(screen, ViewIdResources.editPass, "Passw0rd!");
        // The login is refused before it reaches the server, and the connection title appears as a
        // toast.
        screen.findViewById(ViewIdResources.btnLogin).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.connection_title), ShadowToast.getTextOfLatestToast());
    }
}
