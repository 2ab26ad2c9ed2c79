/*
 * Opens a user's solutions list from ProfileActivity by calling solved(null), then builds
 * UserSolutionsActivity from the intent the profile started for a result. Rows are read from the
 * adapter wrapped inside the ListView's HeaderViewListAdapter, so counts and positions cover
 * solutions only. The tests check newest-first order and opening a solution, the empty overlay, a
 * failed refresh, and loading an older page when the list is scrolled to its end.
 */
package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.network.beans.response.SolutionBean;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 30: a user's solutions, opened from their profile. */
public class UserSolutionsJobTest extends JobTestCase {

    /**
     * Every test signs in before calling this. Services run once the profile is built, so its
     * profile is loaded before solved is invoked, and again after the list is built, so its first
     * page is in.
     */
    private UserSolutionsActivity openFromProfile(String userId) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", userId);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        runServices();
        profile.solved(null);
        Intent list = shadowOf(profile).getNextStartedActivityForResult().intent;
        UserSolutionsActivity activity = Robolectric.buildActivity(UserSolutionsActivity.class, list).setup().get();
        runServices();
        return activity;
    }

    /**
     * Unwrapping drops any header or footer views, so getCount is the number of solutions and
     * position 0 is the first one.
     */
    private static ListAdapter rows(UserSolutionsActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void listsTheSolutionsNewestFirstAndOpensOne() {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        // "sunrise" is posted before "cold", and the list shows "cold" at position 0, so the
        // newest comes first.
        postSolution(bob.get("token").getAsString(), 1, "sunrise");
        postSolution(bob.get("token").getAsString(), 2, "cold");

        UserSolutionsActivity activity = openFromProfile(bob.get("id").getAsString());
        assertEquals("bob ", activity.getTitle().toString());
        assertEquals(2, rows(activity).getCount());
        assertEquals("cold", ((SolutionBean) rows(activity).getItem(0)).solutionText);
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_no_solutions).getVisibility());

        // Position 1 is the older "sunrise". Clicking its solution view starts SolutionActivity
        // for a result, carrying that SolutionBean as "solution".
        View row = rows(activity).getView(1, null, activity.findViewById(R.id.listView));
        row.findViewById(R.id.solution).performClick();
        Intent solution = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SolutionActivity.class.getName(), solution.getComponent().getClassName());
        assertEquals("sunrise", ((SolutionBean) solution.getParcelableExtra("solution")).solutionText);
    }

    @Test
    public void userWithoutSolutionsShowsTheEmptyOverlay() {
        signInAs("ann@example.com");
        UserSolutionsActivity activity = openFromProfile(signUp("bob@example.com", "secret1").get("id").getAsString());
        assertEquals(0, rows(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_no_solutions).getVisibility());
    }

    @Test
    public void failedRefreshStopsTheSpinner() {
        signInAs("ann@example.com");
        UserSolutionsActivity activity = openFromProfile(signUp("bob@example.com", "secret1").get("id").getAsString());
        failedRefresh(activity, activity);
    }

    @Test
    public void scrollingLoadsTheSolutionsOlderThanTheLastOne() {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        String token = bob.get("token").getAsString();
        String carlToken = signUp("carl@example.com", "secret1").get("token").getAsString();
        // Each solution goes on its own challenge, created by a third user. That gives 11
        // solutions, one more than the first page holds.
        for (int i = 0; i < 11; i++) {
            int challenge = createChallenge(carlToken, "Dare " + i, 1);
            postSolution(token, challenge, "solution " + i);
        }

        UserSolutionsActivity activity = openFromProfile(bob.get("id").getAsString());
        // The first page holds 10 rows, "solution 10" down to "solution 1", which leaves out the
        // oldest.
        assertEquals(10, rows(activity).getCount());
        ListView list = activity.findViewById(R.id.listView);
        // A touch scroll is reported first. Then onScroll gives first visible 4, 7 visible and 11
        // total, and 4 + 7 = 11 reaches the end of the list.
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        activity.onScroll(list, 4, 7, 11);
        runServices();
        // The older page adds only the remaining solution, appended at position 10.
        assertEquals(11, rows(activity).getCount());
        assertEquals("solution 0", ((SolutionBean) rows(activity).getItem(10)).solutionText);
    }
}
