package com.solbelix.jericho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.solbelix.jericho.activities.signin.SignInActivity;
import com.solbelix.jericho.fragments.feeds.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LauncherJobTest extends JobTestCase {

    @Test
    public void signedOutOpensSignIn() {
        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInShowsHomeFeed() {
        signInAs("ann@example.com");
        ActivityController<JerichoActivity> controller = Robolectric.buildActivity(JerichoActivity.class).setup();
        runServices();
        JerichoActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment
                || activity.getFragmentManager().findFragmentById(R.id.container) != null);
    }
}
