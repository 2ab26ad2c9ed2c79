/*
 * Tests cover a user's followers and following lists, reached from her profile the way a user
 * would reach them. Each test first signs in as ann and stores her JSON and id in fields, which
 * newFollower and openList then read, so these fields must be set before either helper is called.
 * openList builds ProfileActivity, calls its followers or following handler, builds the
 * FollowerActivity from the intent it started, and runs services after each screen. Row access
 * comes from FindFriendsJobTest's static helpers.
 */
package com.solbelix.jericho.activities.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.solbelix.jericho.activities.friends.FindFriendsJobTest.name;
import static com.solbelix.jericho.activities.friends.FindFriendsJobTest.row;
import static com.solbelix.jericho.activities.friends.FindFriendsJobTest.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 28: a user's followers and following lists, opened from the profile. */
public class FollowerJobTest extends JobTestCase {

    private JsonObject ann;
    private String annId;

    /** A new user who follows ann; returns their id. */
    private String newFollower(String email) {
        // Every helper-made user has the same password; the new user's token is used to follow
        // annId.
        JsonObject user = signUp(email, "secret1");
        follow(user.get("token").getAsString(), annId);
        return user.get("id").getAsString();
    }

    /** Opens ann's list as her profile's followers or following link does. */
    private FollowerActivity openList(boolean followers) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", annId);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        runServices();
        if (followers) {
            profile.followers(null);
        } else {
            profile.following(null);
        }
        // The profile starts the list for a result; its intent carries the action and id that
        // FollowerActivity reads.
        Intent list = shadowOf(profile).getNextStartedActivityForResult().intent;
        FollowerActivity activity = Robolectric.buildActivity(FollowerActivity.class, list).setup().get();
        runServices();
        return activity;
    }

    @Test
    public void followersAreListedNewestFirstAndOpenTheirProfiles() {
        ann = signInAs("ann@example.com");
        annId = ann.get("id").getAsString();
        newFollower("bob@example.com");
        // Carl follows after bob and is expected at position 0, which is why the list is described
        // as newest first.
        String carlId = newFollower("carl@example.com");

        FollowerActivity activity = openList(true);
        assertEquals(2, rows(activity).getCount());
        View carl = row(activity, 0);
        assertEquals("carl ", name(carl));
        // Ann does not follow carl back, so his row offers button_follow.
        assertEquals(string(R.string.button_follow),
                ((TextView) carl.findViewById(R.id.follow)).getText().toString());

        carl.findViewById(R.id.profileName).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(carlId, profile.getStringExtra("id"));

        // Back tells the profile to fetch its counts again.
        activity.onBackPressed();
        // Leaving the list sets RESULT_OK for the profile that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void followedUserCanBeUnfollowedFromTheFollowingList() {
        ann = signInAs("ann@example.com");
        annId = ann.get("id").getAsString();
        String bobId = signUp("bob@example.com", "secret1").get("id").getAsString();
        String token = ann.get("token").getAsString();
        // Ann follows bob herself, so bob is the only entry in her following list, and his button
        // starts as button_following.
        follow(token, bobId);

        FollowerActivity activity = openList(false);
        TextView button = row(activity, 0).findViewById(R.id.follow);
        assertEquals(string(R.string.button_following), button.getText().toString());

        button.performClick();
        runServices();
        assertEquals(string(R.string.button_follow), button.getText().toString());
        // After the click, ann's following list on the server is empty.
        assertEquals(0, call(token, "GET", "/user/" + annId + "/following/", null).getAsJsonArray().size());
    }

    @Test
    public void scrollingLoadsTheNextPageUntilAShortOne() {
        ann = signInAs("ann@example.com");
        annId = ann.get("id").getAsString();
        for (int i = 0; i < 31; i++) {
            newFollower("user" + i + "@example.com");
        }
        FollowerActivity activity = openList(true);
        // Thirty-one followers exist but the first load shows 30 rows, so one page holds 30 here.
        assertEquals(30, rows(activity).getCount());

        ListView list = activity.findViewById(R.id.listView);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 20 plus 11 visible equals the total of 31, which reaches the end of the
        // list and loads the next page; it brings one row, the oldest follower user0, at position
        // 30.
        activity.onScroll(list, 20, 11, 31);
        runServices();
        assertEquals(31, rows(activity).getCount());
        assertEquals("user0 ", name(row(activity, 30)));

        // The short page was the last one.
        activity.onScroll(list, 21, 11, 32);
        // 21 plus 11 reaches the end of 32 again, but the last page held 1 row, fewer than 30, so
        // no service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
