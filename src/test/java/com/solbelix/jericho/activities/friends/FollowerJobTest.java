package com.solbelix.jericho.activities.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.FollowerListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Job 28: a user's followers and following lists, opened from the profile. */
public class FollowerJobTest extends JobTestCase {

    private JsonObject ann;

    private String annId() {
        return ann.get("id").getAsString();
    }

    /** A new user who follows ann; returns their id. */
    private String newFollower(String email) {
        JsonObject user = signUp(email, "secret1");
        call(user.get("token").getAsString(), "POST", "/user/following/", Map.of("id", annId()));
        return user.get("id").getAsString();
    }

    /** Opens ann's list as her profile's followers or following link does. */
    private FollowerActivity openList(boolean followers) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", annId());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        runServices();
        if (followers) {
            profile.followers(null);
        } else {
            profile.following(null);
        }
        Intent list = shadowOf(profile).getNextStartedActivityForResult().intent;
        FollowerActivity activity = Robolectric.buildActivity(FollowerActivity.class, list).setup().get();
        runServices();
        return activity;
    }

    private static FollowerListAdapter adapter(FollowerActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        return (FollowerListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(FollowerActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        return adapter(activity).getView(position, null, list);
    }

    @Test
    public void followersAreListedNewestFirstAndOpenTheirProfiles() {
        ann = signInAs("ann@example.com");
        newFollower("bob@example.com");
        String carlId = newFollower("carl@example.com");

        FollowerActivity activity = openList(true);
        assertEquals(2, adapter(activity).getCount());
        View carl = row(activity, 0);
        assertEquals("carl ", ((TextView) carl.findViewById(R.id.profileName)).getText().toString());
        assertEquals(string(R.string.button_follow),
                ((TextView) carl.findViewById(R.id.follow)).getText().toString());

        carl.findViewById(R.id.profileName).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(carlId, profile.getStringExtra("id"));

        // Back tells the profile to fetch its counts again.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void followedUserCanBeUnfollowedFromTheFollowingList() {
        ann = signInAs("ann@example.com");
        String bobId = signUp("bob@example.com", "secret1").get("id").getAsString();
        String token = ann.get("token").getAsString();
        call(token, "POST", "/user/following/", Map.of("id", bobId));

        FollowerActivity activity = openList(false);
        TextView button = row(activity, 0).findViewById(R.id.follow);
        assertEquals(string(R.string.button_following), button.getText().toString());

        button.performClick();
        runServices();
        assertEquals(string(R.string.button_follow), button.getText().toString());
        assertEquals(0, call(token, "GET", "/user/" + annId() + "/following/", null).getAsJsonArray().size());
    }

    @Test
    public void scrollingLoadsTheNextPageUntilAShortOne() {
        ann = signInAs("ann@example.com");
        for (int i = 0; i < 31; i++) {
            newFollower("user" + i + "@example.com");
        }
        FollowerActivity activity = openList(true);
        assertEquals(30, adapter(activity).getCount());

        ListView list = activity.findViewById(R.id.listView);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        activity.onScroll(list, 20, 11, 31);
        runServices();
        assertEquals(31, adapter(activity).getCount());
        assertEquals("user0 ", adapter(activity).getItem(30).firstName + " " + adapter(activity).getItem(30).lastName);

        // The short page was the last one.
        activity.onScroll(list, 21, 11, 32);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
