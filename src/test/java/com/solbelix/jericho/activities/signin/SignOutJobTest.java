/*
 * Signs a user in, lets JerichoActivity register the device, then signs out through
 * SettingsActivity's confirmation dialog. It checks that Settings returns RESULT_OK, finishes and
 * opens SignInActivity. Once that screen is built and services run, the session token and
 * registration id must be empty and the backend must no longer hold the device.
 */
package com.solbelix.jericho.activities.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.SettingsActivity;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: signing out from Settings. */
public class SignOutJobTest extends JobTestCase {

    /** The backend's code for a record that does not exist. */
    private static final int NOT_EXISTS = 906;

    @Test
    public void signOutUnregistersTheDeviceAndClearsTheSession() {
        String token = signInAs("eve@example.com").get("token").getAsString();
        SessionManager session = SessionManager.getInstance(app);
        // The main screen registers the device with the backend.
        Robolectric.buildActivity(JerichoActivity.class).setup();
        // The id is read only once it is non-empty, so deviceId names the device that was
        // registered.
        waitFor(() -> !session.getRegistrationId().isEmpty());
        runServices();
        String deviceId = session.getRegistrationId();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickText(settings, R.string.settings_sign_out);
        // Sign-out asks for confirmation first. The positive button confirms, and idle runs the
        // looper so the click's handler finishes.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen is built and services run before the session is checked, so the
        // sign-out work has completed by then.
        Robolectric.buildActivity(SignInActivity.class, next).setup();
        runServices();

        // A failed sign-out would show unsuccessful_sign_out, so that toast must not be the last
        // one.
        assertNotEquals(string(R.string.unsuccessful_sign_out), lastToast());
        assertFalse(session.getIsSignIn());
        assertEquals("", session.getUserToken());
        assertEquals("", session.getRegistrationId());
        // The backend no longer holds the device: deleting it again finds nothing.
        assertEquals(NOT_EXISTS, envelope(token, "DELETE", "/user/device/" + deviceId + "/", null)
                .get("code").getAsInt());
    }
}
