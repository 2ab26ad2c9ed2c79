/*
 * Exercises e-mail sign-in, Facebook sign-in, sign-up and the licence screen under Robolectric
 * against the test backend. Screens started for a result are followed by hand. startedForResult
 * checks which screen and request code were started and builds it, and returnResult feeds its
 * result back, so the chain runs step by step. After a success, assertSignedIn checks the stored
 * session against the backend, and the test waits for the registration id. Failure cases check the
 * toast and that no session, service or next screen appeared.
 */
package com.solbelix.jericho.activities.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.LicenseActivity;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2 (e-mail sign-in), 3 (Facebook sign-in), 4 (sign-up, SignUpActivity) and 5 (licence). */
public class SignInJobTest extends JobTestCase {

    /**
     * Built with no intent, as a fresh launch of the sign-in screen.
     */
    private SignInActivity signInScreen() {
        return Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    /**
     * The fields are set directly, then the button is clicked. runServices lets the sign-in
     * request finish before any check.
     */
    private void signIn(SignInActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        clickText(screen, R.string.button_sign_in);
        runServices();
    }

    private void signUpWith(SignUpActivity screen, String email, String password, String retyped) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.retype_password)).setText(retyped);
        clickText(screen, R.string.button_sign_up);
        runServices();
    }

    /**
     * Takes the next started activity from the shadow. If nothing was started, next is null and
     * getComponent throws.
     */
    private static void assertOpens(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private boolean licenceAccepted() {
        // Reads the "Accepted" flag from LicenseActivity's own preferences file in mode 0,
        // private. It is false when never written.
        return app.getSharedPreferences("LicenseActivity_Preferences", 0).getBoolean("Accepted", false);
    }

    /** Builds the screen the caller started for a result, for the request code given. */
    private <T extends Activity> T startedForResult(Activity caller, Class<T> type, int requestCode) {
        // Fails if the caller started nothing for a result, started another screen, or used
        // another request code.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished screen's result back to the caller, as Android does. */
    private void returnResult(Activity caller, Activity finished) {
        // The finished screen must have called finish. receiveResult passes its result code and
        // data to the caller's onActivityResult, and idle runs the main looper so the caller acts
        // on it, for example by starting the next screen.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Checks the signed-in session: the backend accepts its token for its user. */
    private SessionManager assertSignedIn(String email) {
        SessionManager session = SessionManager.getInstance(app);
        assertTrue(session.getIsSignIn());
        assertEquals(email, session.getUserDetails().get(SessionManager.KEY_EMAIL));
        // Beyond the stored flags, the backend must accept the stored token and return the same id
        // for GET /user/<id>/.
        JsonObject me = call(session.getUserToken(), "GET", "/user/" + session.getUserID() + "/", null)
                .getAsJsonObject();
        assertEquals(session.getUserID(), me.get("id").getAsString());
        return session;
    }

    @Test
    public void emailSignInStoresTheSessionAndOpensTheMainScreen() {
        JsonObject user = signUp("bob@example.com", "secret1");
        SignInActivity screen = signInScreen();

        signIn(screen, "bob@example.com", "secret1");

        SessionManager session = assertSignedIn("bob@example.com");
        assertEquals(user.get("id").getAsString(), session.getUserID());
        assertOpens(screen, JerichoActivity.class);
        assertTrue(screen.isFinishing());
        // Sign-in also registers the device; its id is kept once the backend has it.
        waitFor(() -> !session.getRegistrationId().isEmpty());
    }

    @Test
    public void emailSignInRefusesAnInvalidEmailAndAWrongPassword() {
        signUp("bob@example.com", "secret1");
        SignInActivity screen = signInScreen();

        // An address with no dot in the domain is rejected on the device: a validation toast, and
        // no service started.
        signIn(screen, "bob@example", "secret1");
        assertEquals(string(R.string.error_validation_email), lastToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A well-formed address with a wrong password reaches the backend. It fails with
        // sign_in_error, leaves no session and keeps the screen open.
        signIn(screen, "bob@example.com", "wrong-password");
        assertEquals(string(R.string.sign_in_error), lastToast());
        assertFalse(SessionManager.getInstance(app).getIsSignIn());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void facebookSignInGoesThroughTheLicenceToASignedInSession() {
        SignInActivity screen = signInScreen();
        // Facebook sign-in first starts LicenseActivity with CHECK_LICENSE_STATUS. Agreeing stores
        // the flag before the result goes back.
        clickText(screen, R.string.button_facebook_sign_in);

        LicenseActivity licence = startedForResult(screen, LicenseActivity.class,
                SignInActivity.CHECK_LICENSE_STATUS);
        clickText(licence, R.string.button_agree);
        assertTrue(licenceAccepted());
        returnResult(screen, licence);

        // Only after the licence result does sign-in start FBSignInActivity. Its result is
        // returned with no interaction, and services run for the backend sign-in.
        FBSignInActivity facebook = startedForResult(screen, FBSignInActivity.class,
                SignInActivity.REQUEST_FACEBOOK_SIGN_IN);
        returnResult(screen, facebook);
        runServices();

        // The Facebook session stores no e-mail, so null is expected. The user is identified by
        // the Facebook id in FBSignInActivity's result.
        SessionManager session = assertSignedIn(null);
        String facebookId = shadowOf(facebook).getResultIntent().getStringExtra(FBSignInActivity.FACEBOOK_ID);
        assertEquals(facebookId, session.getUserDetails().get(SessionManager.KEY_FACEBOOK_ID));
        assertOpens(screen, JerichoActivity.class);
        waitFor(() -> !session.getRegistrationId().isEmpty());
    }

    @Test
    public void signUpGoesThroughTheLicenceToTheMainScreen() {
        SignInActivity screen = signInScreen();
        clickText(screen, R.string.button_sign_up);
        LicenseActivity licence = startedForResult(screen, LicenseActivity.class,
                SignInActivity.CHECK_LICENSE_STATUS);
        clickText(licence, R.string.button_agree);
        returnResult(screen, licence);

        SignUpActivity signUp = startedForResult(screen, SignUpActivity.class,
                SignInActivity.REQUEST_EMAIL_SIGN_UP);
        signUpWith(signUp, "cat@example.com", "secret1", "secret1");
        // SignUpActivity sets RESULT_OK itself after creating the account. Returning that result
        // makes sign-in store the session and open the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        returnResult(screen, signUp);

        SessionManager session = assertSignedIn("cat@example.com");
        assertOpens(screen, JerichoActivity.class);
        assertTrue(screen.isFinishing());
        // The account now exists on the backend with that password.
        JsonObject credentials = new JsonObject();
        credentials.addProperty("email", "cat@example.com");
        credentials.addProperty("password", "secret1");
        // A direct sign-in with the same credentials returns the same id, which shows the password
        // was stored with the account.
        assertEquals(session.getUserID(), call(null, "POST", "/signin/", credentials)
                .getAsJsonObject().get("id").getAsString());
        waitFor(() -> !session.getRegistrationId().isEmpty());
    }

    @Test
    public void signUpRefusesAMismatchedPasswordAndATakenEmail() {
        signUp("cat@example.com", "secret1");
        SignUpActivity screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();

        // A mismatched retyped password is rejected on the device, with no service started.
        signUpWith(screen, "new@example.com", "secret1", "secret2");
        assertEquals(string(R.string.error_validation_password_not_match), lastToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A taken e-mail reaches the backend and gives sign_up_error. No session is stored and the
        // screen stays open.
        signUpWith(screen, "cat@example.com", "secret1", "secret1");
        assertEquals(string(R.string.sign_up_error), lastToast());
        assertFalse(SessionManager.getInstance(app).getIsSignIn());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void disagreeingWithTheLicenceResumesNothing() {
        SignInActivity screen = signInScreen();
        clickText(screen, R.string.button_sign_up);

        LicenseActivity licence = startedForResult(screen, LicenseActivity.class,
                SignInActivity.CHECK_LICENSE_STATUS);
        WebView terms = licence.findViewById(R.id.license_view);
        // The terms are loaded into the WebView from root_url plus "/mobile_terms.html".
        assertEquals(string(R.string.root_url) + "/mobile_terms.html", shadowOf(terms).getLastLoadedUrl());
        // Disagree sets RESULT_CANCELED. After it is returned, the flag stays false and sign-in
        // starts nothing further for a result.
        clickText(licence, R.string.button_disagree);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(licence).getResultCode());
        returnResult(screen, licence);

        assertFalse(licenceAccepted());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
