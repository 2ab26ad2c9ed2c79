/*
 * Covers the forgotten-password flow. SignInActivity's forgot-password link opens
 * RequestPinActivity, which asks the backend to mail a PIN and then opens ResetPasswordActivity
 * with the e-mail. That screen takes the PIN and a new password and goes back to sign-in.
 * pinMailedDuring runs an action and returns the PIN mailed meanwhile, so a test can request the
 * PIN through the UI or straight from the backend. Errors for an unknown address and a wrong PIN
 * are read from the last toast.
 */
package com.solbelix.jericho.activities.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 6 (request a PIN) and 7 (reset the password with it). */
public class PasswordResetJobTest extends JobTestCase {

    /**
     * One address is used for the sign-up, the PIN request and the reset, so every step refers to
     * the same account.
     */
    private static final String EMAIL = "dan@example.com";

    /**
     * Posts the PIN request straight to the backend with no token, skipping RequestPinActivity,
     * and returns the PIN sent to EMAIL.
     */
    private String requestPinOnBackend() {
        JsonObject body = new JsonObject();
        body.addProperty("email", EMAIL);
        return pinMailedDuring(EMAIL, () -> call(null, "POST", "/user/pin_request/", body));
    }

    /**
     * The reset screen gets the "email" extra, as RequestPinActivity passes it.
     */
    private ResetPasswordActivity resetScreen() {
        Intent intent = new Intent(app, ResetPasswordActivity.class).putExtra("email", EMAIL);
        return Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
    }

    /**
     * The same password goes into both fields, so only the PIN decides whether the reset succeeds.
     */
    private void reset(ResetPasswordActivity screen, String pin, String password) {
        type(screen, R.id.pin_code, pin);
        type(screen, R.id.password, password);
        type(screen, R.id.retype_password, password);
        clickText(screen, R.string.button_reset_password);
        runServices();
    }

    @Test
    public void requestingAPinOpensTheResetScreenWithTheEmail() {
        signUp(EMAIL, "secret1");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        clickText(signIn, R.string.forgot_password);
        Intent started = shadowOf(signIn).getNextStartedActivity();
        assertEquals(RequestPinActivity.class.getName(), started.getComponent().getClassName());
        RequestPinActivity screen = Robolectric.buildActivity(RequestPinActivity.class, started).setup().get();

        type(screen, R.id.email, EMAIL);
        // The PIN is not used here. Wrapping the click ties the mailed PIN to this request.
        pinMailedDuring(EMAIL, () -> {
            clickText(screen, R.string.button_request_pin);
            runServices();
        });

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(EMAIL, next.getStringExtra("email"));
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        assertEquals(EMAIL, text(reset, R.id.email));
    }

    @Test
    public void resettingWithThePinLetsTheUserSignInWithTheNewPassword() {
        signUp(EMAIL, "secret1");
        String pin = requestPinOnBackend();
        ResetPasswordActivity screen = resetScreen();

        reset(screen, pin, "newsecret");

        // A successful reset starts SignInActivity with CLEAR_TOP set and finishes the reset
        // screen.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // Sign-in built from that intent shows the e-mail already, so only the new password is
        // typed.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, back).setup().get();
        assertEquals(EMAIL, text(signIn, R.id.email));
        type(signIn, R.id.password, "newsecret");
        clickText(signIn, R.string.button_sign_in);
        runServices();
        SessionManager session = SessionManager.getInstance(app);
        assertTrue(session.getIsSignIn());
        assertEquals(JerichoActivity.class.getName(),
                shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        // The device registration id arrives after sign-in has finished, so the test waits for it
        // rather than checking at once.
        waitFor(() -> !session.getRegistrationId().isEmpty());
    }

    @Test
    public void pinErrorsShowTheirMessages() {
        signUp(EMAIL, "secret1");
        // Started without an e-mail extra. An address with no account gives the
        // error_pin_code_email toast and opens no next screen.
        RequestPinActivity request = Robolectric.buildActivity(RequestPinActivity.class).setup().get();
        type(request, R.id.email, "nobody@example.com");
        clickText(request, R.string.button_request_pin);
        runServices();
        assertEquals(string(R.string.error_pin_code_email), lastToast());
        assertNull(shadowOf(request).getNextStartedActivity());

        // A real PIN is requested first, so the reset below fails only because of the PIN's value.
        requestPinOnBackend();
        ResetPasswordActivity screen = resetScreen();
        // The backend's PINs have four digits, so this one never matches.
        reset(screen, "99999", "newsecret");
        assertEquals(string(R.string.error_pin_code_invalid), lastToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
