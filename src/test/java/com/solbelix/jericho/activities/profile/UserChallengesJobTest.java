/*
 * Opens the list of challenges another user created by going through ProfileActivity. It calls
 * created(null) on the profile, takes the intent the profile started for a result, and builds
 * UserChallengesActivity from that intent. Rows are read through the ListView's
 * HeaderViewListAdapter, whose count holds one view beyond the challenges. The tests check
 * accepting a challenge, a failed refresh, expansion state under view recycling, and a picture
 * opening in FullScreenImageActivity.
 */
package com.solbelix.jericho.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.SubmitSolutionActivity;
import com.solbelix.jericho.network.beans.response.ChallengeBean;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 31: the challenges a user created, opened from their profile; job 34: a picture full screen. */
public class UserChallengesJobTest extends JobTestCase {

    /** Bob's public dare-zone challenges with these names, opened as ann from his profile. */
    private UserChallengesActivity openBobsChallenges(String... names) {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        // Challenges are created in the order given. The list shows the last one at position 0, so
        // "Sing", "Dance" lists "Dance" first.
        for (String name : names) {
            createChallenge(token(bob), name, 1);
        }
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", bob.get("id").getAsString());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        runServices();
        // created is called directly with no view, as a click handler would be. The intent it
        // started is reused, so the list screen gets exactly the extras the profile sets.
        profile.created(null);
        Intent list = shadowOf(profile).getNextStartedActivityForResult().intent;
        UserChallengesActivity activity = Robolectric.buildActivity(UserChallengesActivity.class, list).setup().get();
        runServices();
        return activity;
    }

    /**
     * A null convertView makes the adapter build a fresh row each time, not return the one on
     * screen. Position 0 yields a challenge, so no header view comes before the rows.
     */
    private static View row(UserChallengesActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        return ((HeaderViewListAdapter) list.getAdapter()).getView(position, null, list);
    }

    @Test
    public void listsTheCreatedChallengesAndAcceptsOne() {
        UserChallengesActivity activity = openBobsChallenges("Sing", "Dance");
        ListAdapter rows = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        // Two challenges plus the one extra view the wrapping adapter counts. Since position 0 is
        // a challenge, that extra view follows the rows.
        assertEquals(2 + 1, rows.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_empty).getVisibility());
        View dance = row(activity, 0);
        assertEquals("Dance", ((TextView) dance.findViewById(R.id.header_text)).getText().toString());

        // Accept starts SubmitSolutionActivity for a result, with the row's ChallengeBean as the
        // "challenge" parcelable.
        dance.findViewById(R.id.accept).performClick();
        Intent submit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SubmitSolutionActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals("Dance", ((ChallengeBean) submit.getParcelableExtra("challenge")).name);
    }

    @Test
    public void failedRefreshStopsTheSpinner() {
        UserChallengesActivity activity = openBobsChallenges("Sing");
        failedRefresh(activity, activity);
    }

    @Test
    public void aRecycledRowShowsTheExpansionOfItsOwnChallenge() {
        UserChallengesActivity activity = openBobsChallenges("Sing", "Dance");
        ListView list = activity.findViewById(R.id.listView);
        View row = row(activity, 0);
        // The toggle expands this row and changes its media region's height. The expanded height
        // is kept so it can be compared after recycling.
        row.findViewById(R.id.toggle).performClick();
        View media = row.findViewById(R.id.mediaRegion);
        int expanded = media.getLayoutParams().height;

        // The expanded row is passed as convertView for position 1. Its media height must then
        // match a fresh row for position 1, and binding it back to position 0 must restore the
        // expanded height. So expansion follows the challenge, not the reused view.
        list.getAdapter().getView(1, row, list);
        assertEquals(row(activity, 1).findViewById(R.id.mediaRegion).getLayoutParams().height,
                media.getLayoutParams().height);
        list.getAdapter().getView(0, row, list);
        assertEquals(expanded, media.getLayoutParams().height);
    }

    @Test
    public void challengePictureOpensFullScreen() {
        UserChallengesActivity list = openBobsChallenges("Sing");
        // Tapping the picture starts the full-screen viewer with a plain start, not for a result,
        // and passes the challenge's image as the "url" extra.
        row(list, 0).findViewById(R.id.image).performClick();
        Intent full = shadowOf(list).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(((ChallengeBean) ((ListView) list.findViewById(R.id.listView)).getItemAtPosition(0)).image,
                full.getStringExtra("url"));

        FullScreenImageActivity activity = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        ImageView picture = activity.findViewById(R.id.image);
        // The picture is not there right after setup, so the test waits until the ImageView has a
        // drawable.
        waitFor(() -> picture.getDrawable() != null);
    }
}
