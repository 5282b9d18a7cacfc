/*
 * Types credentials into freshly built LoginActivity and ForgotPasswordActivity screens, clicks
 * their buttons and checks the outcome. The outcome is the next activity started, a field error,
 * or a toast. Each email picks a user state on the server: complete, waiting for the phone code,
 * or still onboarding. The login helper returns the screen so that the field errors can be read
 * from it.
 */
package com.ralvenix;

import static com.ralvenix.AccountTest.error;
import static com.ralvenix.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Log-in with email and password, and the password reset. */
public class LoginTest extends AppTestBase {

    private static LoginActivity logIn(String email, String password) {
        // A new screen is built for every attempt, so no text or error carries over from the
        // previous one.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(screen, ViewIdResources.editEmail, email);
        type(screen, ViewIdResources.editPass, password);
        screen.findViewById(ViewIdResources.btnLogin).performClick();
        return screen;
    }

    @Test
    public void completeUserLogsInThroughChatToMain() {
        logIn("anna@example.com", "Passw0rd!");
        assertEquals(MainActivity.class.getName(), className(nextStarted()));
        // A positive stored chat id shows that the chat sign-in finished before MainActivity
        // opened.
        assertTrue(com.ralvenix.utils.AppUtils.INSTANCE.getQbUserId(RuntimeEnvironment.getApplication()) > 0);
    }

    @Test
    public void unfinishedUsersGoToThePhoneCodeOrTheOnboarding() {
        // Each login consumes its own started intent, so the second check sees only Finn's
        // destination.
        logIn("eve@example.com", "Passw0rd!");
        assertEquals(OTPActivity.class.getName(), className(nextStarted()));
        logIn("finn@example.com", "Passw0rd!");
        assertEquals(Signup2Activity.class.getName(), className(nextStarted()));
    }

    @Test
    public void logInShowsFieldErrorsAndTheServersRefusal() {
        // An empty email, an email without "@", and an empty password are each rejected on the
        // field itself.
        LoginActivity screen = logIn("", "x");
        assertNotNull(error(screen, ViewIdResources.editEmail));
        screen = logIn("anna-at-example", "x");
        assertNotNull(error(screen, ViewIdResources.editEmail));
        screen = logIn("anna@example.com", "");
        assertNotNull(error(screen, ViewIdResources.editPass));

        // A wrong password passes the field checks and reaches the server. The refusal shows up
        // only as a toast, and no screen is started.
        logIn("anna@example.com", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void passwordResetForAKnownEmailClosesTheScreen() {
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(screen, ViewIdResources.editEmail, "ben@example.com");
        screen.findViewById(ViewIdResources.btnSend).performClick();
        waitFor(screen::isFinishing);
        // A known email makes the screen finish and show a toast.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordResetRefusesABadOrUnknownEmail() {
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // A malformed email is stopped on the field before any request is made.
        type(screen, ViewIdResources.editEmail, "nobody");
        screen.findViewById(ViewIdResources.btnSend).performClick();
        assertNotNull(error(screen, ViewIdResources.editEmail));

        type(screen, ViewIdResources.editEmail, "nobody@example.com");
        screen.findViewById(ViewIdResources.btnSend).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown but well-formed email gets a toast from the server's answer, but the screen
        // stays open.
        assertFalse(screen.isFinishing());
    }
}
