/*
 * Opens the solution screen in two ways, from a row in the home feed and directly by id, and
 * checks what it shows and which screens its taps start. It also tests voting from the screen and
 * two screens loading at once. The field ann holds the signed-in user's sign-in response and is
 * set at the start of each test. challengeName reads the server through that user's token, so it
 * works only after the field is set. openById builds the screen from a "solution_id" extra, checks
 * that the spinner shows before any service runs, and then runs the services.
 */
package com.solbelix.jericho.activities.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.adapters.SolutionListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 15 (view a solution) and 16 (vote in the solution screen). */
public class SolutionJobsTest extends JobTestCase {

    /**
     * Set by every test before challengeName is used.
     */
    private JsonObject ann;

    @Test
    public void solutionOpenedFromFeedRowShowsItAndLeadsToChallengeAndComments() {
        ann = signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        JsonObject carl = signUp("carl@example.com", "secret1");
        // Only this user is followed, so their solution is the one expected in the signed-in
        // user's feed.
        follow(token(ann), bob.get("id").getAsString());
        // The text holds a mention in the {id:...} form; the screen is expected to show the
        // mentioned user's name in its place.
        int solution = postSolution(token(bob), 1, "Up early with {id:" + carl.get("id").getAsString() + "}");
        JsonObject comment = new JsonObject();
        comment.addProperty("text", "Wow");
        // One comment from a third user, so the screen's comment count is expected to be 1.
        call(token(carl), "POST", "/challenge/solutions/" + solution + "/comments/", comment);

        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        runServices();
        // The feed fragment sits in R.id.container. Its list adapter is wrapped in a
        // HeaderViewListAdapter, so it is unwrapped to reach SolutionListAdapter, whose row 0 is
        // built and its solution area clicked.
        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.listView);
        ((SolutionListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
                .getView(0, null, list).findViewById(R.id.solution).performClick();
        // The tap must have started SolutionActivity, and its intent is reused to build that
        // screen.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SolutionActivity.class.getName(), open.getComponent().getClassName());

        SolutionActivity screen = Robolectric.buildActivity(SolutionActivity.class, open).setup().get();
        // The title is checked against the challenge name fetched from the server for challenge 1.
        assertEquals(challengeName(1), text(screen, R.id.short_description));
        String description = text(screen, R.id.big_description);
        // The description is passed as the failure message, so a failing run prints what was
        // rendered.
        assertTrue(description, description.startsWith("Up early with carl") && !description.contains("{id:"));
        assertEquals("0", text(screen, R.id.vote_up));
        assertEquals("1", text(screen, R.id.comments));

        // Tapping the title opens the challenge screen with the solution's challenge id, 1, in
        // "challenge_id".
        screen.findViewById(R.id.short_description).performClick();
        Intent challenge = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), challenge.getComponent().getClassName());
        assertEquals(1, challenge.getIntExtra("challenge_id", 0));

        ((View) screen.findViewById(R.id.comments).getParent()).performClick();
        // The parent of the comment count is the tap target; the intent carries the solution id
        // and 1 in both "comment" and "comments_no", matching the single comment posted above.
        Intent comments = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(solution, comments.getIntExtra("solution_id", 0));
        assertEquals(1, comments.getIntExtra("comment", 0));
        assertEquals(1, comments.getIntExtra("comments_no", 0));
    }

    @Test
    public void solutionOpenedByIdIsFetchedAndAMissingOneClosesTheScreen() {
        ann = signInAs("ann@example.com");
        int solution = postSolution(token(signUp("bob@example.com", "secret1")), 2, "Splash");

        SolutionActivity screen = openById(solution);
        // After the fetch completes the spinner that openById saw visible is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.loading_progressBar).getVisibility());
        assertEquals(challengeName(2), text(screen, R.id.short_description));
        assertEquals("Splash", text(screen, R.id.big_description));
        assertFalse(screen.isFinishing());

        // An id 100 past the posted one is expected to match no solution, so the screen closes
        // itself; so does a screen started with no id at all.
        assertTrue(openById(solution + 100).isFinishing());
        assertTrue(Robolectric.buildActivity(SolutionActivity.class).setup().get().isFinishing());
    }

    @Test
    public void votesInSolutionScreenDownSwitchRemoveAndSecondVoteError() {
        ann = signInAs("ann@example.com");
        int solution = postSolution(token(signUp("bob@example.com", "secret1")), 1, "Sunrise");
        SolutionActivity screen = openById(solution);

        // Down-vote first: the screen shows one down vote, and assertVote's numbers line up with
        // it: vote -1, zero up, one down.
        screen.findViewById(R.id.vote_down_layout).performClick();
        runServices();
        assertEquals("1", text(screen, R.id.vote_down));
        assertVote(token(ann), solution, -1, 0, 1);

        // An up-vote after a down-vote switches the vote, so the up count becomes 1 and the down
        // count drops back to 0.
        screen.findViewById(R.id.vote_up_layout).performClick();
        runServices();
        assertEquals("1", text(screen, R.id.vote_up));
        assertEquals("0", text(screen, R.id.vote_down));
        assertVote(token(ann), solution, 1, 1, 0);

        // Tapping up again takes the vote away, leaving both counts at zero on the server.
        screen.findViewById(R.id.vote_up_layout).performClick();
        runServices();
        assertEquals("0", text(screen, R.id.vote_up));
        assertVote(token(ann), solution, 0, 0, 0);

        // The same vote arrives first from another device.
        call(token(ann), "POST", "/challenge/solutions/" + solution + "/downvotes/", ann.get("id").getAsString());
        // The server already holds this down-vote, so the tap is answered with the already-voted
        // error toast.
        screen.findViewById(R.id.vote_down_layout).performClick();
        runServices();
        assertEquals(string(R.string.error_voting_already_voted), lastToast());
    }

    @Test
    public void twoSolutionScreensKeepTheirOwnSolution() {
        ann = signInAs("ann@example.com");
        String bob = token(signUp("bob@example.com", "secret1"));
        // The first screen is fully loaded by openById before the second solution is posted.
        SolutionActivity first = openById(postSolution(bob, 1, "Sunrise"));
        int second = postSolution(bob, 2, "Splash");

        // The first screen's vote is answered while the second one still fetches its solution.
        first.findViewById(R.id.vote_up_layout).performClick();
        // The second screen is built without running services, so its fetch and the first screen's
        // vote are still waiting together.
        Intent intent = new Intent(app, SolutionActivity.class).putExtra("solution_id", second);
        SolutionActivity other = Robolectric.buildActivity(SolutionActivity.class, intent).setup().get();
        // Both answers are handled in one run; each screen must then still show its own solution
        // and count.
        runServices();
        assertEquals("1", text(first, R.id.vote_up));
        assertEquals("Sunrise", text(first, R.id.big_description));
        assertEquals("Splash", text(other, R.id.big_description));
    }

    // Helpers

    private SolutionActivity openById(int id) {
        // Opened from a bare intent carrying only "solution_id".
        Intent intent = new Intent(app, SolutionActivity.class).putExtra("solution_id", id);
        SolutionActivity screen = Robolectric.buildActivity(SolutionActivity.class, intent).setup().get();
        // Checked before runServices, while the fetch is still pending.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_progressBar).getVisibility());
        runServices();
        return screen;
    }

    private String challengeName(int id) {
        // Fetches the challenge through the signed-in user's token and returns its "name" field.
        return call(token(ann), "GET", "/challenge/" + id, null).getAsJsonObject().get("name").getAsString();
    }
}
