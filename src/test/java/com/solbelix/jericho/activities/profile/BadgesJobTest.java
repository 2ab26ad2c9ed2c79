/*
 * Tests cover the badge grid opened from the own profile, the single-badge screen, and how
 * BadgesListAdapter fills recycled cells. openFromProfile builds MyProfileActivity, calls its
 * badges handler and builds BadgesActivity from the intent it started, running services after each
 * screen. Badge names appear in cells after a delay, so tests poll with waitFor before checking
 * them.
 */
package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.adapters.profile.BadgesListAdapter;
import com.solbelix.jericho.network.beans.response.BadgeBean;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** Job 29: a user's badges and one badge. */
public class BadgesJobTest extends JobTestCase {

    private BadgesActivity openFromProfile() {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        runServices();
        // The badges handler starts the grid for a result; its intent tells BadgesActivity whose
        // badges to load.
        profile.badges(null);
        Intent list = shadowOf(profile).getNextStartedActivityForResult().intent;
        BadgesActivity activity = Robolectric.buildActivity(BadgesActivity.class, list).setup().get();
        runServices();
        return activity;
    }

    @Test
    public void badgeListFromTheProfileOpensAnEarnedBadge() {
        String annId = signInAs("ann@example.com").get("id").getAsString();
        String bobToken = signUp("bob@example.com", "secret1").get("token").getAsString();
        // Bob following ann is what the test relies on for the Popular badge, cell 3 of 7, to be
        // earned: the BadgeBean handed on has has set to true.
        follow(bobToken, annId);

        BadgesActivity activity = openFromProfile();

        GridView grid = activity.findViewById(R.id.badges_view);
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progressBar).getVisibility());
        // The cell shows the badge's name.
        View popular = grid.getAdapter().getView(3, null, grid);
        TextView name = popular.findViewById(R.id.badge_text);
        waitFor(() -> "Popular".contentEquals(name.getText()));

        popular.findViewById(R.id.badge_image).performClick();
        // The single badge is started without a result, with the owner's id in "userId" and the
        // whole BadgeBean under KEY_BADGE.
        Intent one = shadowOf(activity).getNextStartedActivity();
        assertEquals(BadgeActivity.class.getName(), one.getComponent().getClassName());
        assertEquals(annId, one.getStringExtra("userId"));
        assertTrue(((BadgeBean) one.getParcelableExtra(BadgeActivity.KEY_BADGE)).has);

        BadgeActivity badge = Robolectric.buildActivity(BadgeActivity.class, one).setup().get();
        // The name and points strings hold HTML markup, so both sides compare the text after
        // Html.fromHtml has removed it.
        assertEquals(Html.fromHtml(string(R.string.badge_name, "Popular")).toString(), text(badge, R.id.badge_name));
        assertEquals(Html.fromHtml(string(R.string.badge_points, "10")).toString(), text(badge, R.id.badge_points));
        // The share button is visible for an earned badge of the signed-in user; the last test
        // expects it hidden for another user.
        assertEquals(View.VISIBLE, badge.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void failedRefreshShowsTheErrorAndStopsTheSpinner() {
        signInAs("ann@example.com");
        BadgesActivity activity = openFromProfile();
        failedRefresh(activity, activity);
    }

    @Test
    public void aRecycledCellShowsItsOwnBadgesNameWhileItsPictureLoads() {
        String annId = signInAs("ann@example.com").get("id").getAsString();
        Intent list = new Intent(app, BadgesActivity.class).putExtra("id", annId);
        BadgesActivity activity = Robolectric.buildActivity(BadgesActivity.class, list).setup().get();
        runServices();
        GridView grid = activity.findViewById(R.id.badges_view);
        BadgesListAdapter adapter = (BadgesListAdapter) grid.getAdapter();
        // Cell 3 is bound first, and its name is awaited so that the later rebinding starts from a
        // filled cell.
        View cell = adapter.getView(3, null, grid);
        TextView name = cell.findViewById(R.id.badge_text);
        waitFor(() -> "Popular".contentEquals(name.getText()));

        // A picture not in memory loads in the background, and a refresh may bring fewer badges.
        ImageLoader.getInstance().clearMemoryCache();
        // Rebinding the same cell to position 5 must show the new name at once, before its picture
        // arrives.
        adapter.getView(5, cell, grid);
        assertEquals("Crowd pleaser", name.getText().toString());
        adapter.setData(new ArrayList<>(adapter.getData().subList(0, 3)));
        ImageView picture = cell.findViewById(R.id.badge_image);
        // After the data shrinks to 3 badges and the picture load finishes, the cell must still
        // show position 5's name and must not be rewritten from the old or the shrunken data.
        waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(picture) == null);
        assertEquals("Crowd pleaser", name.getText().toString());
    }

    @Test
    public void badgeOpenedByIdIsFetchedAndNotSharedForAnotherUser() {
        signInAs("ann@example.com");
        String bobId = signUp("bob@example.com", "secret1").get("id").getAsString();
        // Only ids are passed, with no BadgeBean, so the screen fetches badge 1 itself; because it
        // belongs to bob, not the signed-in ann, sharing is hidden.
        Intent intent = new Intent(app, BadgeActivity.class).putExtra("userId", bobId).putExtra("badgeId", "1");
        BadgeActivity badge = Robolectric.buildActivity(BadgeActivity.class, intent).setup().get();
        runServices();
        assertEquals(Html.fromHtml(string(R.string.badge_name, "First step")).toString(), text(badge, R.id.badge_name));
        assertEquals("Solve your first challenge.", text(badge, R.id.badge_description));
        assertEquals(View.GONE, badge.findViewById(R.id.share).getVisibility());
    }
}
