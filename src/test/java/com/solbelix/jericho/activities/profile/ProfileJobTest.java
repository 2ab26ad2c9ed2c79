/*
 * Drives ProfileActivity under Robolectric against the test backend. It signs one user in, then
 * opens another user's profile, or the user's own, by passing the user id in the "id" extra. After
 * every click or refresh, runServices is called before the test reads labels, counts and
 * visibilities from the views. The tests cover following and unfollowing, the empty solutions
 * placeholder across a recreate and a refresh, the follow controls hidden on one's own profile,
 * and the toast shown when the backend is down.
 */
package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 27: another user's profile, followed and unfollowed from it. */
public class ProfileJobTest extends JobTestCase {

    /**
     * Builds and sets up the profile for the given id, then runs services so the profile load has
     * finished before the caller asserts anything.
     */
    private ProfileActivity open(String id) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", id);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        runServices();
        return activity;
    }

    @Test
    public void followAndUnfollowChangeTheCounts() {
        signInAs("ann@example.com");
        String bobId = signUp("bob@example.com", "secret1").get("id").getAsString();
        ProfileActivity activity = open(bobId);
        TextView follow = activity.findViewById(R.id.follow);
        assertEquals(string(R.string.button_follow), follow.getText().toString());
        assertEquals(string(R.string.followers) + " 0", text(activity, R.id.followers));
        assertEquals(string(R.string.profile_no_recently_follow), text(activity, R.id.text_empty));

        // The button text flips once the follow call completes. The follower count only changes
        // after onRefresh reloads the profile, so a refresh and a second runServices are needed
        // before "1" can be checked.
        follow.performClick();
        runServices();
        assertEquals(string(R.string.button_following), follow.getText().toString());
        activity.onRefresh();
        runServices();
        assertEquals(string(R.string.followers) + " 1", text(activity, R.id.followers));

        // A second click on the same button unfollows. The count is checked back at 0 only after
        // another refresh.
        follow.performClick();
        runServices();
        activity.onRefresh();
        runServices();
        assertEquals(string(R.string.button_follow), follow.getText().toString());
        assertEquals(string(R.string.followers) + " 0", text(activity, R.id.followers));
    }

    @Test
    public void solutionsShowAfterARotationAndARefresh() {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", bob.get("id").getAsString());
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        runServices();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.recently_empty).getVisibility());
        // recreate rebuilds the activity as a rotation would, so the activity has to be fetched
        // again from the controller before its views are checked.
        screen.recreate();
        ProfileActivity activity = screen.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recently_empty).getVisibility());

        // The new solution appears only after onRefresh and runServices. At that point the empty
        // placeholder is GONE and the grid is VISIBLE.
        postSolution(token(bob), 1, "sunrise");
        activity.onRefresh();
        runServices();
        assertEquals(View.GONE, activity.findViewById(R.id.recently_empty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_view).getVisibility());
    }

    @Test
    public void ownProfileHasNoFollowButton() {
        String annId = signInAs("ann@example.com").get("id").getAsString();
        ProfileActivity activity = open(annId);
        assertEquals("ann ", text(activity, R.id.user_name));
        // INVISIBLE rather than GONE, so the follow area still takes its layout space on one's own
        // profile.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.follow_layout).getVisibility());
    }

    @Test
    public void failedFollowShowsTheError() {
        signInAs("ann@example.com");
        ProfileActivity activity = open(signUp("bob@example.com", "secret1").get("id").getAsString());
        // With the backend stopped, the follow request fails, and the screen reports it with the
        // comm_error_io toast.
        backend.stop();
        activity.findViewById(R.id.follow).performClick();
        runServices();
        assertEquals(string(R.string.comm_error_io), lastToast());
    }
}
