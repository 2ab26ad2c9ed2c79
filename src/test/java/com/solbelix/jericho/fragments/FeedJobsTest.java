/*
 * Drives the home and World feed screens of JerichoActivity under Robolectric. It checks what each
 * feed list holds, its spinners and empty overlays, voting from a row, and deleting one's own
 * solution. Each test first seeds users, follows, challenges and solutions through the backend
 * helpers inherited from JobTestCase. It then opens the activity through openApp, which sets the
 * activity up and runs services before anything is read. The static helpers list, adapter and
 * texts unwrap the HeaderViewListAdapter around a feed's ListView to reach its SolutionListAdapter
 * and the solution texts in list order. The helpers page and tabTitles search the World screen's
 * child fragments and tab views.
 */
package com.solbelix.jericho.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.friends.SuggestedActivity;
import com.solbelix.jericho.adapters.SolutionListAdapter;
import com.solbelix.jericho.fragments.feeds.BaseFeedsFragment;
import com.solbelix.jericho.fragments.feeds.FreshFragment;
import com.solbelix.jericho.fragments.feeds.HotFragment;
import com.solbelix.jericho.fragments.feeds.TrendingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 9 (Home feed), 10 (World feeds), 16 (vote in a feed row) and 18 (delete my solution). */
public class FeedJobsTest extends JobTestCase {

    /**
     * Token of the signed-in user. Only the tests that post, vote or call the backend as that user
     * assign it; the others leave it unset.
     */
    private String me;

    @Test
    public void homeFeedShowsFollowedAndOwnSolutionsAndLoadsOlderOnScroll() {
        me = token(signInAs("ann@example.com"));
        JsonObject bob = signUp("bob@example.com", "secret1");
        String carl = token(signUp("carl@example.com", "secret1"));
        follow(me, bob.get("id").getAsString());
        // carl creates twelve dares. carl solves dare 0 himself, bob solves dares 0 to 10 (eleven
        // solutions) and the signed-in user solves dare 11, so twelve solutions can reach the home
        // feed.
        int[] dares = new int[12];
        for (int i = 0; i < dares.length; i++) {
            dares[i] = createChallenge(carl, "Dare " + i, 1);
        }
        postSolution(carl, dares[0], "carl, not followed");
        for (int i = 0; i < 11; i++) {
            postSolution(token(bob), dares[i], "bob " + i);
        }
        postSolution(me, dares[11], "mine");

        BaseFeedsFragment home = (BaseFeedsFragment) openApp().getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // Ten rows, newest first: the user's own solution, then "bob 10" down to "bob 2". carl's
        // solution is absent because carl is not followed, and "bob 1" and "bob 0" wait for the
        // next page.
        assertEquals(Arrays.asList("mine", "bob 10", "bob 9", "bob 8", "bob 7", "bob 6", "bob 5",
                "bob 4", "bob 3", "bob 2"), texts(home));
        assertEquals(View.GONE, home.getView().findViewById(R.id.loading_progressBar).getVisibility());

        ListView list = list(home);
        // The drag state is reported first, as a finger scroll would report it. The onScroll
        // arguments then put the last row in view: first visible 2 plus 9 visible rows reaches the
        // total of 11.
        home.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        home.onScroll(list, 2, 9, 11);
        runServices();

        // The older page is appended after the first ten rather than replacing them, so positions
        // 10 and 11 hold the two remaining solutions and the count becomes twelve.
        assertEquals(Arrays.asList("bob 1", "bob 0"), texts(home).subList(10, 12));
        assertEquals(12, adapter(home).getCount());
        assertEquals(View.GONE, home.getView().findViewById(R.id.load_more_progressBar).getVisibility());
    }

    @Test
    public void emptyHomeFeedOffersToFindFriends() {
        // With no follows and no solutions of its own, the signed-in user's home feed has nothing
        // to list.
        signInAs("ann@example.com");
        JerichoActivity activity = openApp();
        View home = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();

        assertEquals(View.VISIBLE, home.findViewById(R.id.overlay_no_solutions).getVisibility());
        View findFriends = home.findViewById(R.id.find_friends);
        assertEquals(View.VISIBLE, findFriends.getVisibility());
        findFriends.performClick();
        assertEquals(SuggestedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void worldTabsShowHotTrendingAndFreshSolutions() {
        me = token(signInAs("ann@example.com"));
        String bob = token(signUp("bob@example.com", "secret1"));
        JsonObject carl = signUp("carl@example.com", "secret1");
        int voted = postSolution(bob, createChallenge(token(carl), "Dare one", 1), "voted");
        int commented = postSolution(bob, createChallenge(token(carl), "Dare two", 1), "commented");
        postSolution(bob, createChallenge(token(carl), "Dare three", 1), "quiet");
        // The upvote from carl makes "voted" the only Hot entry. The comment below ranks
        // "commented" ahead of it under Trending, and "quiet" appears only under Fresh.
        call(token(carl), "POST", "/challenge/solutions/" + voted + "/upvotes/", carl.get("id").getAsString());
        call(token(carl), "POST", "/challenge/solutions/" + commented + "/comments/", text("Great"));

        JerichoActivity activity = openApp();
        activity.findViewById(R.id.menu_world).performClick();
        runServices();
        // texts reads the view of whatever newInstance returns, so these checks depend on
        // newInstance handing back the page the World pager already shows; a fragment with no view
        // would fail in list().
        assertEquals(Arrays.asList("voted"), texts(HotFragment.newInstance()));
        assertEquals(Arrays.asList("commented", "voted"), texts(TrendingFragment.newInstance()));

        View world = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // tabTitles walks the tab strip depth first, so the titles come out in on-screen order:
        // Hot, Trending, Fresh.
        assertEquals(Arrays.asList(string(R.string.tab_hot), string(R.string.tab_trending), string(R.string.tab_fresh)),
                tabTitles(world.findViewById(R.id.tabs)));
        ViewPager pager = world.findViewById(R.id.pager);
        // Index 2 is the third tab, Fresh; its load completes in the runServices call that
        // follows.
        pager.setCurrentItem(2);
        runServices();
        assertEquals(Arrays.asList("quiet", "commented", "voted"), texts(FreshFragment.newInstance()));
    }

    @Test
    public void worldFeedThatFailsToLoadStopsItsSpinner() {
        signInAs("ann@example.com");
        JerichoActivity activity = openApp();
        // The backend is stopped only after openApp has loaded the home feed, so the World request
        // is the one that fails.
        backend.stop();
        activity.findViewById(R.id.menu_world).performClick();
        runServices();

        assertEquals(string(R.string.comm_error_io), lastToast());
        View hot = page(activity, HotFragment.class).getView();
        assertEquals(View.GONE, hot.findViewById(R.id.loading_progressBar).getVisibility());
    }

    @Test
    public void homeFeedThatFailsToLoadStopsItsSpinner() {
        signInAs("ann@example.com");
        // Here the backend stops before the activity opens, so the home feed's first load is the
        // request that fails.
        backend.stop();
        JerichoActivity activity = openApp();
        assertEquals(string(R.string.comm_error_io), lastToast());
        View home = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(View.GONE, home.findViewById(R.id.loading_progressBar).getVisibility());
    }

    @Test
    public void emptyWorldFeedShowsItsOverlayAgainAfterRecreation() {
        signInAs("ann@example.com");
        // The ActivityController is kept so that the same screen can be recreated later; openApp
        // returns only the activity.
        ActivityController<JerichoActivity> screen = Robolectric.buildActivity(JerichoActivity.class).setup();
        runServices();
        screen.get().findViewById(R.id.menu_world).performClick();
        runServices();
        // After recreation, the Hot page still has no solutions. The checks below confirm it shows
        // the empty overlay again and no spinner.
        screen.recreate();
        runServices();

        View hot = page(screen.get(), HotFragment.class).getView();
        assertEquals(View.VISIBLE, hot.findViewById(R.id.overlay_no_solutions).getVisibility());
        assertEquals(View.GONE, hot.findViewById(R.id.loading_progressBar).getVisibility());
    }

    @Test
    public void voteInHomeRowUpSwitchRemoveAndSecondVoteError() {
        JsonObject ann = signInAs("ann@example.com");
        me = token(ann);
        JsonObject bob = signUp("bob@example.com", "secret1");
        follow(me, bob.get("id").getAsString());
        // bob is the only followed user and posts the only solution, so it becomes the single home
        // row at position 0.
        int solution = postSolution(token(bob), 1, "sunrise");

        BaseFeedsFragment home = (BaseFeedsFragment) openApp().getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // The row is built straight from the adapter with no recycled view. The clicks below act
        // on this detached view, and the assertions read its own vote counters.
        View row = adapter(home).getView(0, null, list(home));
        TextView up = row.findViewById(R.id.vote_up_drawable);
        TextView down = row.findViewById(R.id.vote_down_drawable);

        row.findViewById(R.id.vote_up_layout).performClick();
        runServices();
        assertEquals("1", up.getText().toString());
        assertVote(me, solution, 1, 1, 0);

        // Tapping down while the vote is up switches it: the up counter drops from 1 to 0 and the
        // down counter rises to 1.
        row.findViewById(R.id.vote_down_layout).performClick();
        runServices();
        assertEquals("0", up.getText().toString());
        assertEquals("1", down.getText().toString());
        assertVote(me, solution, -1, 0, 1);

        // A second tap on down while the vote is already down removes it, leaving both counters at
        // 0.
        row.findViewById(R.id.vote_down_layout).performClick();
        runServices();
        assertEquals("0", down.getText().toString());
        assertVote(me, solution, 0, 0, 0);

        // Meanwhile the same vote was cast from another device: the server refuses the second one.
        call(me, "POST", "/challenge/solutions/" + solution + "/upvotes/", ann.get("id").getAsString());
        // The row still shows no vote, so this tap sends a fresh upvote. The server refuses it
        // because the upvote posted just above already exists, and the toast reports it.
        row.findViewById(R.id.vote_up_layout).performClick();
        runServices();
        assertEquals(string(R.string.error_voting_already_voted), lastToast());
    }

    @Test
    public void deletingMySolutionRemovesItFromFeedAndBackend() {
        me = token(signInAs("ann@example.com"));
        // Posted in this order, the newer "keep" lists first and "mine" sits at position 1, the
        // row whose delete button is used below.
        int mine = postSolution(me, 1, "mine");
        postSolution(me, 2, "keep");

        BaseFeedsFragment home = (BaseFeedsFragment) openApp().getSupportFragmentManager()
                .findFragmentById(R.id.container);
        assertEquals(Arrays.asList("keep", "mine"), texts(home));
        View delete = adapter(home).getView(1, null, list(home)).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.deleting_solution), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog and idling the main looper is enough to drop the row: the list is
        // checked before any service runs, so removal does not wait for the backend reply.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("keep"), texts(home));
        runServices();

        assertEquals(Arrays.asList("keep"), texts(home));
        // The backend agrees: the home feed now holds one solution, and fetching the deleted one
        // returns an envelope whose status is "error".
        assertEquals(1, call(me, "GET", "/feed/home/?limit=10", null).getAsJsonArray().size());
        assertEquals("error", envelope(me, "GET", "/challenge/solutions/" + mine, null).get("status").getAsString());
    }

    // Helpers

    private JerichoActivity openApp() {
        // setup() creates, starts and resumes the activity. Running services afterwards lets the
        // first feed load finish before the caller reads the list.
        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        runServices();
        return activity;
    }

    /**
     * Request body for posting a comment: a JSON object with a single "text" property.
     */
    private static JsonObject text(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        return body;
    }

    /** The page of this type that the shown World tab holds. */
    private static <T extends Fragment> T page(JerichoActivity activity, Class<T> type) {
        // Searches the child fragments of the container fragment, where the World screen keeps its
        // pages, and returns the first instance of the requested type. An AssertionError reports a
        // missing page.
        for (Fragment page : activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    /**
     * getView() must not be null, so the fragment must already have created its view.
     */
    private static ListView list(Fragment feed) {
        return feed.getView().findViewById(R.id.listView);
    }

    private static SolutionListAdapter adapter(Fragment feed) {
        // A ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are
        // added, so the SolutionListAdapter is reached through getWrappedAdapter.
        return (SolutionListAdapter) ((HeaderViewListAdapter) list(feed).getAdapter()).getWrappedAdapter();
    }

    private static List<String> tabTitles(View view) {
        List<String> titles = new ArrayList<>();
        // A view with id R.id.item counts as one tab title. Any other ViewGroup is searched child
        // by child, and any other view adds nothing.
        if (view.getId() == R.id.item) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(tabTitles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }

    private static List<String> texts(Fragment feed) {
        List<String> texts = new ArrayList<>();
        SolutionListAdapter adapter = adapter(feed);
        // Items come from the adapter, not from drawn rows, so entries that are off screen are
        // still counted.
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.getItem(i).solutionText);
        }
        return texts;
    }
}
