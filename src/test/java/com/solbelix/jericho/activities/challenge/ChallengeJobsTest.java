/*
 * Robolectric tests of the challenge lists and screens against the test backend. They cover
 * Today's challenges, the Dare Zone page of the Challenges tab, a single challenge opened by id,
 * the list of solutions to it, and voting there. Users, dares and solutions are made first through
 * backend calls. Then a screen is built, runServices lets its loads complete, and its adapters are
 * read row by row. Lists here show ten rows at first, so tests with eleven items check that the
 * eleventh arrives only after a scroll to the last row. Some tests recreate the main screen to
 * check that the Dare Zone page it shows still works afterwards.
 */
package com.solbelix.jericho.activities.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.adapters.SolutionListAdapter;
import com.solbelix.jericho.adapters.challenge.ChallengeListAdapter;
import com.solbelix.jericho.fragments.SocialFragment;
import com.solbelix.jericho.fragments.challenges.DareZoneFragment;
import com.solbelix.jericho.fragments.challenges.TodayFragment;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 11 (Today), 12 (Dare Zone), 13 (a challenge by id) and 14 (solved by), with job 16's vote error there. */
public class ChallengeJobsTest extends JobTestCase {

    @Test
    public void todaysChallengeAcceptOpensSubmitAndHidesOnceSolved() {
        // Ann's token, used for direct backend calls.
        String me = token(signInAs("ann@example.com"));
        JerichoActivity activity = openChallenges();
        TodayFragment today = TodayFragment.newInstance();
        ChallengeListAdapter adapter = (ChallengeListAdapter) adapter(today);
        List<String> seeded = new ArrayList<>();
        // The list the backend serves for Ann is read directly, so the adapter must show the same
        // names in the same order.
        for (JsonElement c : call(me, "GET", "/user/todaychallenges", null).getAsJsonArray()) {
            seeded.add(c.getAsJsonObject().get("name").getAsString());
        }
        assertEquals(seeded, names(adapter));

        // Row 0 is inflated with the list as parent to reach its accept button.
        View accept = adapter.getView(0, null, list(today)).findViewById(R.id.accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        // Accept starts the submit screen for a result, carrying the row's challenge as a
        // parcelable extra.
        ShadowActivity.IntentForResult submit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SubmitSolutionActivity.class.getName(), submit.intent.getComponent().getClassName());
        ChallengeBean challenge = submit.intent.getParcelableExtra("challenge");
        assertEquals(adapter.getItem(0).id, challenge.id);

        // The submit screen posts the solution and hands the solved challenge back.
        postSolution(me, challenge.id, "done");
        // The result the submit screen would return is delivered by hand, with the solved
        // challenge's id.
        shadowOf(activity).receiveResult(submit.intent, Activity.RESULT_OK,
                new Intent("TodayFragment").putExtra("challenge_id", challenge.id));
        today.onRefresh();
        runServices();

        // After the refresh, no row offers accept any more.
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(View.GONE, adapter.getView(i, null, list(today)).findViewById(R.id.accept).getVisibility());
        }
    }

    @Test
    public void dareZoneListsPublicDaresNewestFirstAndLoadsMoreOnScroll() {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        JsonObject carl = signUp("carl@example.com", "secret1");
        // Bob follows Carl before nominating him in the secret dare.
        follow(token(bob), carl.get("id").getAsString());
        for (int i = 0; i < 11; i++) {
            // Eleven listed dares, one more than the first page of ten.
            createChallenge(token(bob), "Dare " + i, 1);
        }
        createChallenge(token(bob), "Secret dare", 0, carl.get("id").getAsString());

        JerichoActivity activity = openChallenges();
        ViewPager pager = activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.pager);
        // Page index 1 of the pager is the Dare Zone.
        pager.setCurrentItem(1);
        runServices();
        DareZoneFragment dareZone = DareZoneFragment.newInstance();
        // Newest first and only ten: "Dare 0" is left for the next page, and "Secret dare" is not
        // listed at all.
        assertEquals(Arrays.asList("Dare 10", "Dare 9", "Dare 8", "Dare 7", "Dare 6", "Dare 5", "Dare 4",
                "Dare 3", "Dare 2", "Dare 1"), names(adapter(dareZone)));

        dareZone.onScrollStateChanged(list(dareZone), AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // First visible row 3 plus 8 visible rows gives 11, equal to the total, so the last row is
        // in view and the next page is requested.
        dareZone.onScroll(list(dareZone), 3, 8, 11);
        runServices();

        List<String> names = names(adapter(dareZone));
        assertEquals(11, names.size());
        assertEquals("Dare 0", names.get(10));
        View lastRow = adapter(dareZone).getView(10, null, list(dareZone));
        // The appended row still shows the accept button.
        assertEquals(View.VISIBLE, lastRow.findViewById(R.id.accept).getVisibility());
    }

    @Test
    public void failedRefreshAndLoadMoreStopTheirSpinnersAndPagingGoesOn() {
        signInAs("ann@example.com");
        String bob = token(signUp("bob@example.com", "secret1"));
        for (int i = 0; i < 11; i++) {
            createChallenge(bob, "Dare " + i, 1);
        }
        DareZoneFragment dareZone = dareZone(dareZoneShown().get());
        ListView list = list(dareZone);
        // The last position of the wrapping adapter is the footer, whose progress bar shows while
        // more rows load.
        View footer = ((HeaderViewListAdapter) list.getAdapter()).getView(list.getCount() - 1, null, list)
                .findViewById(R.id.load_more_progressBar);
        failedRefresh(dareZone.getView(), dareZone);

        dareZone.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        dareZone.onScroll(list, 3, 8, 11);
        dareZone.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // After the failed refresh, a scroll to the end still shows the footer spinner while the
        // next page is pending, and it hides once services have run.
        assertEquals(View.VISIBLE, footer.getVisibility());
        runServices();
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void emptyDareZoneShowsItsOverlayAgainAfterRecreation() {
        signInAs("ann@example.com");
        ActivityController<JerichoActivity> screen = dareZoneShown();
        // No dares exist, so the recreated page must show its empty overlay and stop its spinner.
        screen.recreate();
        runServices();

        View page = dareZone(screen.get()).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.overlay_empty).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.loading_progressBar).getVisibility());
    }

    @Test
    public void dareSharedAfterRecreationComesFromTheShownPage() {
        signInAs("ann@example.com");
        createChallenge(token(signUp("bob@example.com", "secret1")), "Climb a hill", 1);
        // No Facebook access token is current for this share.
        AccessToken.setCurrentAccessToken(null);
        ActivityController<JerichoActivity> screen = dareZoneShown();
        screen.recreate();
        runServices();

        DareZoneFragment dareZone = dareZone(screen.get());
        adapter(dareZone).getView(0, null, list(dareZone)).findViewById(R.id.share).performClick();
        // Exactly one success entry is logged for the single click on the recreated screen.
        assertEquals(1, ShadowLog.getLogsForTag(SocialFragment.TAG).stream()
                .filter(l -> l.msg.startsWith("onSuccess")).count());
    }

    @Test
    public void challengeScreenShowsPublicDareAndOpensSubmitAndSolvedBy() {
        signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        int dare = createChallenge(token(bob), "Climb a hill", 1);
        postSolution(token(signUp("carl@example.com", "secret1")), dare, "top");

        ChallengeActivity screen = openChallenge(dare);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.challenge_layout).getVisibility());
        assertEquals("Climb a hill", text(screen, R.id.header_text));
        assertEquals(DARE_DESCRIPTION, text(screen, R.id.description));
        // Creator and solver names are checked by prefix, because more text follows them.
        assertTrue(text(screen, R.id.created_by).startsWith(string(R.string.created_by) + " bob"));
        String solvedBy = text(screen, R.id.solved_by);
        // Carl's solution makes him the name shown in the solved-by line.
        assertTrue(solvedBy, solvedBy.startsWith("carl") && solvedBy.endsWith(string(R.string.solved_challenge)));

        View accept = screen.findViewById(R.id.accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        Intent submit = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubmitSolutionActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals(dare, ((ChallengeBean) submit.getParcelableExtra("challenge")).id);

        // The solved region opens the solved-by list with the challenge's id and name as extras.
        screen.findViewById(R.id.solvedRegion).performClick();
        Intent solvedByIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SolvedByActivity.class.getName(), solvedByIntent.getComponent().getClassName());
        assertEquals(dare, solvedByIntent.getIntExtra("challenge_id", 0));
        assertEquals("Climb a hill", solvedByIntent.getStringExtra("challenge_name"));
    }

    @Test
    public void challengeScreenOffersAcceptOnlyForPublicDares() {
        JsonObject ann = signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        // Bob follows Ann before nominating her in a dare that is not public.
        follow(token(bob), ann.get("id").getAsString());
        int nominated = createChallenge(token(bob), "Just for Ann", 0, ann.get("id").getAsString());

        // Challenge 1 is not made by this test; it shows a difficulty and no accept button.
        ChallengeActivity system = openChallenge(1);
        assertEquals(View.GONE, system.findViewById(R.id.accept).getVisibility());
        assertEquals(View.VISIBLE, system.findViewById(R.id.difficulty).getVisibility());

        ChallengeActivity dare = openChallenge(nominated);
        assertEquals("Just for Ann", text(dare, R.id.header_text));
        // A dare nominated to Ann shows no accept button, but it shows the isPublic view and who
        // nominated her.
        assertEquals(View.GONE, dare.findViewById(R.id.accept).getVisibility());
        assertEquals(View.VISIBLE, dare.findViewById(R.id.isPublic).getVisibility());
        assertTrue(text(dare, R.id.nominated_by).startsWith(string(R.string.nominated_by) + " bob"));
    }

    @Test
    public void solvedByListsSolutionsPagedAndOpensOne() {
        signInAs("ann@example.com");
        int dare = createChallenge(token(signUp("bob@example.com", "secret1")), "Climb a hill", 1);
        for (int i = 0; i < 11; i++) {
            // Each solution comes from a new user, eleven in all, one more than the first page of
            // ten.
            postSolution(token(signUp("user" + i + "@example.com", "secret1")), dare, "view " + i);
        }

        SolvedByActivity screen = openSolvedBy(dare, "Climb a hill");
        assertEquals("Climb a hill", screen.getTitle().toString());
        // The title is the name extra, and the ten solutions shown are newest first.
        assertEquals(Arrays.asList("view 10", "view 9", "view 8", "view 7", "view 6", "view 5", "view 4",
                "view 3", "view 2", "view 1"), texts(screen));

        ListView list = screen.findViewById(R.id.listView);
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // 2 + 9 = 11 equals the total, so the scroll reaches the end and "view 0" is loaded.
        screen.onScroll(list, 2, 9, 11);
        runServices();
        assertEquals(11, texts(screen).size());
        assertEquals("view 0", texts(screen).get(10));

        SolutionListAdapter adapter = (SolutionListAdapter) unwrap(list);
        // Clicking the solution view of row 3 opens SolutionActivity with that row's solution as a
        // parcelable.
        adapter.getView(3, null, list).findViewById(R.id.solution).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(SolutionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(adapter.getItem(3).id, ((SolutionBean) open.getParcelableExtra("solution")).id);
    }

    @Test
    public void secondVoteInSolvedByShowsAlreadyVoted() {
        JsonObject ann = signInAs("ann@example.com");
        int dare = createChallenge(token(signUp("bob@example.com", "secret1")), "Climb a hill", 1);
        int solution = postSolution(token(signUp("carl@example.com", "secret1")), dare, "top");

        SolvedByActivity screen = openSolvedBy(dare, "Climb a hill");
        // The same vote arrives first from another device.
        call(token(ann), "POST", "/challenge/solutions/" + solution + "/upvotes/", ann.get("id").getAsString());
        ListView list = screen.findViewById(R.id.listView);
        unwrap(list).getView(0, null, list).findViewById(R.id.vote_up_layout).performClick();
        runServices();
        assertEquals(string(R.string.error_voting_already_voted), lastToast());
    }

    @Test
    public void failedSolvedByRefreshStopsTheSpinner() {
        signInAs("ann@example.com");
        int dare = createChallenge(token(signUp("bob@example.com", "secret1")), "Climb a hill", 1);
        SolvedByActivity screen = openSolvedBy(dare, "Climb a hill");
        // The screen serves as both the view root and the refreshed listener.
        failedRefresh(screen, screen);
    }

    // Helpers

    private JerichoActivity openChallenges() {
        // runServices after creation and after the tab click lets each load finish before the
        // screen is read.
        JerichoActivity activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        runServices();
        activity.findViewById(R.id.menu_challenges).performClick();
        runServices();
        return activity;
    }

    /** The main screen with the Challenges tab on its Dare Zone page. */
    private ActivityController<JerichoActivity> dareZoneShown() {
        // The controller is returned rather than the activity, so tests can recreate the screen.
        ActivityController<JerichoActivity> screen = Robolectric.buildActivity(JerichoActivity.class).setup();
        runServices();
        screen.get().findViewById(R.id.menu_challenges).performClick();
        runServices();
        ViewPager pager = screen.get().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        runServices();
        return screen;
    }

    /** The Dare Zone page that the shown Challenges tab holds. */
    private static DareZoneFragment dareZone(JerichoActivity activity) {
        // The Dare Zone page lives in the child fragment manager of the fragment in the container,
        // not in the activity's own manager.
        for (Fragment page : activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments()) {
            if (page instanceof DareZoneFragment) {
                return (DareZoneFragment) page;
            }
        }
        // Fails the test with a message when the page is absent, rather than with a null pointer
        // later.
        throw new AssertionError("no Dare Zone page");
    }

    private ChallengeActivity openChallenge(int id) {
        Intent intent = new Intent(app, ChallengeActivity.class).putExtra("challenge_id", id);
        ChallengeActivity screen = Robolectric.buildActivity(ChallengeActivity.class, intent).setup().get();
        runServices();
        return screen;
    }

    private SolvedByActivity openSolvedBy(int challengeId, String name) {
        Intent intent = new Intent(app, SolvedByActivity.class)
                .putExtra("challenge_id", challengeId).putExtra("challenge_name", name);
        SolvedByActivity screen = Robolectric.buildActivity(SolvedByActivity.class, intent).setup().get();
        runServices();
        return screen;
    }

    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.listView);
    }

    private static BaseAdapter unwrap(ListView list) {
        // The cast assumes the list wraps its adapter in a HeaderViewListAdapter, which ListView
        // does once headers or footers are added.
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static ChallengeListAdapter adapter(Fragment fragment) {
        return (ChallengeListAdapter) unwrap(list(fragment));
    }

    /**
     * Names in adapter order, so whole lists can be compared.
     */
    private static List<String> names(ChallengeListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).name);
        }
        return names;
    }

    private static List<String> texts(SolvedByActivity screen) {
        SolutionListAdapter adapter = (SolutionListAdapter) unwrap(screen.findViewById(R.id.listView));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.getItem(i).solutionText);
        }
        return texts;
    }
}
