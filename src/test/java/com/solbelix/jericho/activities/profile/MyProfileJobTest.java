/*
 * Tests cover the signed-in user's own profile: its counts, its grid of recent solutions, the
 * screens it opens, and its menu. The first test seeds the server with a follower, a solution and
 * a picture, then checks each count, the grid and every launched intent. The second builds a
 * second profile screen without a layout pass to check that its grid's cells are new. The third
 * shows that the edit item works only once the profile has loaded, while search and settings work
 * at any time.
 */
package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.SearchActivity;
import com.solbelix.jericho.activities.SettingsActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.friends.FollowerActivity;
import com.solbelix.jericho.network.beans.request.EditBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/** Job 25: the signed-in user's own profile. */
public class MyProfileJobTest extends JobTestCase {

    @Test
    public void showsCountsAndRecentSolutionsAndOpensTheLinkedScreens() {
        JsonObject ann = signInAs("ann@example.com");
        String annId = ann.get("id").getAsString();
        String token = ann.get("token").getAsString();
        String bobToken = signUp("bob@example.com", "secret1").get("token").getAsString();
        follow(bobToken, annId);
        postSolution(token, 1, "done");
        // The picture upload returns the stored URL as a plain string, and that URL is expected
        // later in the session and in the full-screen intent.
        String picture = call(token, "PUT", "/user/picture/", Map.of("profile_picture", PNG)).getAsString();

        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        runServices();

        assertEquals(string(R.string.followers) + " 1", text(activity, R.id.followers));
        assertEquals(string(R.string.following) + " 0", text(activity, R.id.following));
        // One solved challenge uses the singular string with "1"; zero created uses the plural
        // string with "0".
        assertEquals(string(R.string.solved_one_challenge, "1"), text(activity, R.id.solved));
        assertEquals(string(R.string.created_many_challenges, "0"), text(activity, R.id.created));
        assertEquals(picture, SessionManager.getInstance(app).getProfilePicture());
        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());

        ShadowActivity shadow = shadowOf(activity);
        // Clicking grid position 0 opens SolutionActivity for a result, with the solution's
        // SolutionBean in the "solution" extra.
        grid.performItemClick(null, 0, 0);
        Intent solution = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SolutionActivity.class.getName(), solution.getComponent().getClassName());
        assertEquals("done", ((SolutionBean) solution.getParcelableExtra("solution")).solutionText);

        activity.followers(null);
        Intent followers = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FollowerActivity.class.getName(), followers.getComponent().getClassName());
        // The followers intent carries the action "get_users_followers" and ann's id, which
        // FollowerActivity reads.
        assertEquals("get_users_followers", followers.getStringExtra("action"));
        assertEquals(annId, followers.getStringExtra("id"));

        activity.profilePicture(null);
        Intent full = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen viewer gets the uploaded picture's URL in "url".
        assertEquals(picture, full.getStringExtra("url"));
    }

    @Test
    public void aSecondProfileScreenGetsSolutionCellsOfItsOwn() {
        postSolution(token(signInAs("ann@example.com")), 1, "done");
        MyProfileActivity first = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        runServices();
        // The first screen went through setup, so its grid is laid out and has one child for the
        // one solution.
        assertEquals(1, ((GridView) first.findViewById(R.id.grid_view)).getChildCount());

        // The profile opened again from one of its solutions, its grid not laid out yet.
        MyProfileActivity again = Robolectric.buildActivity(MyProfileActivity.class).create().start().resume().get();
        runServices();
        GridView grid = again.findViewById(R.id.grid_view);
        // The view the second screen's adapter returns for position 0 must have no parent; the
        // cell already attached to the first screen's grid must not be handed out again.
        assertNull(grid.getAdapter().getView(0, null, grid).getParent());
    }

    @Test
    public void menuOpensSearchEditOnceLoadedAndSettings() {
        signInAs("ann@example.com");
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Editing needs the profile's reply first.
        shadow.clickMenuItem(R.id.action_edit);
        assertNull(shadow.getNextStartedActivityForResult());
        runServices();
        shadow.clickMenuItem(R.id.action_edit);
        // Once loaded, the edit item starts EditProfileActivity for a result, with an EditBean
        // whose first name is ann.
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("ann", ((EditBean) edit.getParcelableExtra("edit_bean")).firstName);

        // Search and settings need no loaded data; each starts its screen for a result.
        shadow.clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
