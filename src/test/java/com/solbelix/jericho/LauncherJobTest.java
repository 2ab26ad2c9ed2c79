/*
 * Tests what happens when the launcher activity starts. With no session it opens the sign-in
 * screen and closes itself. With a signed-in user it shows HomeFragment, and taps on the tab bar
 * swap the fragment in the container and the window title. assertTab runs pending services and the
 * main looper before checking each tab.
 */
package com.solbelix.jericho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.solbelix.jericho.activities.signin.SignInActivity;
import com.solbelix.jericho.fragments.NotificationFragment;
import com.solbelix.jericho.fragments.challenges.ChallengesFragment;
import com.solbelix.jericho.fragments.feeds.HomeFragment;
import com.solbelix.jericho.fragments.feeds.WorldFragment;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: starting the app. */
public class LauncherJobTest extends JobTestCase {

    @Test
    public void signedOutOpensSignIn() {
        // There is no signInAs call here, and the session was emptied before the test, so the app
        // sees a signed-out user.
        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes after starting sign-in, so it does not stay open behind that
        // screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInShowsHomeAndTheTabBarSwitchesTabs() {
        signInAs("ann@example.com");
        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        // Signed in, the main screen registers the device for notifications.
        waitFor(() -> !SessionManager.getInstance(app).getRegistrationId().isEmpty());
        assertTab(activity, HomeFragment.class, R.string.fragment_home);

        // The taps go through each view's click listener and visit every tab, ending on home again
        // to check that HomeFragment comes back.
        activity.findViewById(R.id.menu_world).performClick();
        assertTab(activity, WorldFragment.class, R.string.fragment_world);
        activity.findViewById(R.id.menu_challenges).performClick();
        assertTab(activity, ChallengesFragment.class, R.string.fragment_challenges);
        activity.findViewById(R.id.menu_notifications).performClick();
        assertTab(activity, NotificationFragment.class, R.string.fragment_notifications);
        activity.findViewById(R.id.menu_home).performClick();
        assertTab(activity, HomeFragment.class, R.string.fragment_home);
    }

    private void assertTab(JerichoActivity activity, Class<? extends Fragment> type, int title) {
        // Idling the main looper here also runs the fragment transaction the tap committed, since
        // commits do not happen right away.
        runServices();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The message names the expected class and what was found; if the container is empty,
        // found is null and isInstance fails.
        assertTrue(type.getSimpleName() + " expected, got " + shown, type.isInstance(shown));
        assertTrue(shown.isVisible());
        assertEquals(string(title), activity.getTitle().toString());
    }
}
