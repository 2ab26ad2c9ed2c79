/*
 * Checks four things that happen when the app starts: signing in registers the device on the
 * backend, the time zone and language are saved only after the backend accepts them, app links
 * open the right screens, and crash reporting is installed without stopping the main screen. Each
 * test builds JerichoActivity with Robolectric. It then waits with waitFor until SessionManager
 * holds a registration ID, because registration finishes on another thread. After that,
 * runServices runs the IntentServices the screens started. Backend fields that no API call
 * returns, such as devices and timezone, are read through storedUser.
 */
package com.solbelix.jericho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solbelix.jericho.activities.challenge.ChallengeActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.profile.BadgeActivity;
import com.solbelix.jericho.activities.signin.SignInActivity;
import com.solbelix.jericho.fragments.feeds.HomeFragment;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.ShareUtils;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs 38 (device registration), 40 (time zone and language), 41 (app links), 42 (crash reports). */
public class AppLinkAndStartJobsTest extends JobTestCase {

    @Test
    public void signingInRegistersTheDeviceOnTheBackend() {
        // signUp goes straight to the backend, so the user exists but the app is not signed in
        // yet; the sign-in screen has to do that part.
        String id = signUp("ann@example.com", "secret1").get("id").getAsString();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        signIn.signIn(null);
        SessionManager session = SessionManager.getInstance(app);
        // The registration ID shows up only after background work; runServices then runs the
        // service that posts it to the backend.
        waitFor(() -> !session.getRegistrationId().isEmpty());
        runServices();

        JsonArray devices = storedUser(id).getAsJsonArray("devices");
        // Exactly one device is expected, so registering twice would make this 2.
        assertEquals(1, devices.size());
        assertEquals(session.getRegistrationId(), devices.get(0).getAsString());
    }

    @Test
    public void timeZoneAndLanguageAreStoredOnlyOnceTheBackendAcceptsThem() {
        JsonObject ann = signInAs("ann@example.com");
        SessionManager session = SessionManager.getInstance(app);
        // The backend rejects requests with this token, so the post made on launch fails and the
        // local time zone must stay "".
        session.setUserToken("expired");
        launch();
        assertEquals("", session.getUserTimeZone());

        // Not stored, so the next start posts them again.
        session.setUserToken(ann.get("token").getAsString());
        // Nothing was stored on the last launch, so this launch must start the post_timezone
        // service again.
        assertTrue(launch().contains("post_timezone"));
        assertEquals(TimeZone.getDefault().getID(), session.getUserTimeZone());
        assertEquals(Locale.getDefault().getLanguage(), session.getUserLanguage());
        JsonObject stored = storedUser(ann.get("id").getAsString());
        assertEquals(TimeZone.getDefault().getID(), stored.get("timezone").getAsString());
        assertEquals(Locale.getDefault().getLanguage(), stored.get("language").getAsString());

        // Unchanged values are not posted again.
        assertFalse(launch().contains("post_timezone"));
    }

    @Test
    public void appLinksOpenTheirScreens() {
        signInAs("ann@example.com");

        Intent solution = openLink(String.format(ShareUtils.CONTENT_URL_SOLUTION, 7));
        assertEquals(SolutionActivity.class.getName(), solution.getComponent().getClassName());
        // The default of 0 makes a missing extra fail, since 7 is expected.
        assertEquals(7, solution.getIntExtra("solution_id", 0));

        Intent challenge = openLink(String.format(ShareUtils.CONTENT_URL_CHALLENGE, 3));
        assertEquals(ChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(3, challenge.getIntExtra("challenge_id", 0));

        // The badge link takes two arguments, the user ID and then the badge ID, and both come
        // back as string extras.
        Intent badge = openLink(String.format(ShareUtils.CONTENT_URL_BADGE, "12", "4"));
        assertEquals(BadgeActivity.class.getName(), badge.getComponent().getClassName());
        assertEquals("12", badge.getStringExtra("userId"));
        assertEquals("4", badge.getStringExtra("badgeId"));
    }

    @Test
    public void crashReportingIsRegisteredAndTheAppStillStarts() {
        // The handler is saved and put back in the finally block, so the handler the app installs
        // does not carry over into later tests in the same JVM.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            signInAs("ann@example.com");
            JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
            waitFor(() -> !SessionManager.getInstance(app).getRegistrationId().isEmpty());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
            assertFalse(activity.isFinishing());
            // The container must still hold HomeFragment, which shows that installing the crash
            // handler did not stop the normal start.
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Starts the app as the launcher does and returns the actions of the requests it made. */
    private List<String> launch() {
        // setup drives the activity through create, start and resume; the services it starts are
        // only recorded by the shadow application, not run.
        Robolectric.buildActivity(JerichoActivity.class).setup();
        // The started actions are read here, before waitFor and runServices take the intents off
        // the shadow's queue.
        List<String> actions = new ArrayList<>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            actions.add(started.getAction());
        }
        // Waiting here lets the asynchronous part of this launch finish, so the next launch and
        // the assertions see a settled session.
        waitFor(() -> !SessionManager.getInstance(app).getRegistrationId().isEmpty());
        runServices();
        return actions;
    }

    /** Starts JerichoActivity from a Facebook app link and returns the screen it opened. */
    private Intent openLink(String url) {
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", url);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jericho://open?" + Uri.parse(url.trim()).getQuery()))
                .setClass(app, JerichoActivity.class)
                .putExtra("al_applink_data", appLinkData);
        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class, link).setup().get();
        waitFor(() -> !SessionManager.getInstance(app).getRegistrationId().isEmpty());
        // A link must hand off to another screen and close the launcher rather than show the tabs.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }
}
