/*
 * Opens the notification list inside JerichoActivity and checks the row sentence for each
 * notification type, the screen a tap starts, and which notifications end up read. It also covers
 * paging on scroll, refresh, the empty and failure states, and row recycling. openNotifications
 * must run first: it builds the activity, runs services, calls activity.notifications with the
 * menu view and runs services again. It then stores the NotificationFragment found by its tag, and
 * that fragment's ListView, in fields the other helpers read. position finds the first row of a
 * type number, row builds a fresh view, and tap clicks it and returns the intent of the activity
 * it started.
 */
package com.solbelix.jericho.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.CommentsActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.profile.BadgeActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.NotificationsListAdapter;
import com.solbelix.jericho.fragments.challenges.ChallengesFragment;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

/** Job 36: the notification list inside JerichoActivity. */
public class NotificationJobsTest extends JobTestCase {

    /**
     * Set by openNotifications and shared by every helper for the rest of a single test.
     */
    private JerichoActivity activity;
    private NotificationFragment fragment;
    private ListView list;

    @Test
    public void eachTypeShowsItsSentenceAndATapOpensItsScreenAndMarksItRead() {
        JsonObject ann = signInAs("ann@example.com");
        String annToken = ann.get("token").getAsString();
        JsonObject bob = named("bob@example.com", "Bob", "Brown");
        String bobToken = bob.get("token").getAsString();
        // Bob follows Ann, votes on and comments Ann's solution, and dares her.
        follow(bobToken, ann.get("id").getAsString());
        // The solution has empty text on challenge 1; the vote row below shows that challenge's
        // name, "Catch the sunrise".
        int solutionId = postSolution(annToken, 1, "");
        call(bobToken, "POST", "/challenge/solutions/" + solutionId + "/upvotes/", null);
        JsonObject comment = new JsonObject();
        comment.addProperty("text", "Nice one");
        call(bobToken, "POST", "/challenge/solutions/" + solutionId + "/comments/", comment);
        JsonObject dare = new JsonObject();
        dare.addProperty("name", "Sing");
        dare.addProperty("description", "Sing in the street");
        dare.addProperty("dare_zone", true);
        dare.addProperty("image", "aGk=");
        JsonArray nominees = new JsonArray();
        nominees.add(ann.get("id").getAsString());
        // The nominee list holds the signed-in user's id, which is what yields the Dare Zone row
        // located later by position(8).
        dare.add("dare_users", nominees);
        call(bobToken, "POST", "/challenge/", dare);

        openNotifications();
        NotificationsListAdapter adapter = adapter();
        // The list holds as many rows as the backend's first page of up to 30 for this user.
        assertEquals(notifications(annToken).size(), adapter.getCount());

        // In these tests, type 1 rows are follows. The sentence is the sender's full name followed
        // by the follow text, and a tap opens that sender's profile.
        int follow = position(1);
        assertEquals("Bob Brown " + string(R.string.notification_following_started), rowText(follow));
        Intent profile = tap(follow);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.get("id").getAsString(), profile.getStringExtra("id"));

        // The vote sentence joins, with single spaces, the sender's name, the voted-up text, the
        // challenge name and the word for solution.
        int vote = position(3);
        assertEquals("Bob Brown " + string(R.string.voted_up) + " Catch the sunrise " + string(R.string.solution),
                rowText(vote));
        Intent solution = tap(vote);
        assertEquals(SolutionActivity.class.getName(), solution.getComponent().getClassName());
        assertEquals(solutionId, solution.getIntExtra("solution_id", 0));

        // The comment row opens CommentsActivity for the same solution id rather than the solution
        // screen.
        Intent comments = tap(position(4));
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(solutionId, comments.getIntExtra("solution_id", 0));

        // The badge row opens BadgeActivity with the badge as a parcel, marked as owned, and with
        // the promoted flag set.
        Intent badge = tap(position(5));
        assertEquals(BadgeActivity.class.getName(), badge.getComponent().getClassName());
        BadgeBean badgeBean = badge.getParcelableExtra(BadgeActivity.KEY_BADGE);
        assertTrue(badgeBean.has);
        assertTrue(badge.getBooleanExtra(BadgeActivity.KEY_PROMOTED, false));

        // The Dare Zone row switches the tab itself and marks its notification read at once.
        int dareRow = position(8);
        String dareId = adapter.getItem(dareRow).id;
        tap(dareRow);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ChallengesFragment")
                instanceof ChallengesFragment);
        // The opened profile marks its notification read.
        Robolectric.buildActivity(ProfileActivity.class, profile).setup();
        runServices();
        Set<String> read = new HashSet<>();
        for (JsonElement n : notifications(annToken)) {
            if (n.getAsJsonObject().get("read").getAsInt() == 1) {
                read.add(n.getAsJsonObject().get("id").getAsString());
            }
        }
        // Exactly two notifications are read on the backend: the Dare Zone one and the one the
        // profile screen received. So a tap that only starts a screen does not mark its
        // notification read by itself.
        assertEquals(Set.of(dareId, profile.getStringExtra("notification_server_id")), read);
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheEndAndRefreshStartsOver() {
        JsonObject ann = signInAs("ann@example.com");
        // Each of the 31 new users follows the signed-in user, so the list has more notifications
        // than one page holds.
        for (int i = 0; i < 31; i++) {
            String token = signUp("fan" + i + "@example.com", "secret1").get("token").getAsString();
            follow(token, ann.get("id").getAsString());
        }
        // 31 follows and the badge for the first follower: one full page of 30 and 2 more.
        openNotifications();
        // Thirty is the first page, the same size as the limit=30 page that notifications() asks
        // for.
        assertEquals(30, adapter().getCount());

        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The drag state, a scroll with first visible 10 and 10 visible of 31, and the return to
        // idle are sent in the order a real fling produces them. The page request itself runs in
        // runServices.
        fragment.onScroll(list, 10, 10, 31);
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        runServices();
        // The second page adds the remaining 2 rows for 32. The distinct-id check below shows the
        // two pages do not overlap.
        assertEquals(32, adapter().getCount());
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 32; i++) {
            ids.add(adapter().getItem(i).id);
        }
        assertEquals(32, ids.size());

        // The short page was the last one: further scrolling asks for nothing.
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 20 plus 12 visible reaches 32 of a total of 33, yet nothing is requested.
        fragment.onScroll(list, 20, 12, 33);
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // peekNextStartedService only looks at the queue, and here no service start is waiting.
        assertNull(shadowOf(app).peekNextStartedService());

        // Refresh discards the loaded rows and loads from the first page again, so the count drops
        // back to 30.
        fragment.onRefresh();
        runServices();
        assertEquals(30, adapter().getCount());
    }

    @Test
    public void anEmptyListShowsTheEmptyOverlayAndAFailedLoadTheErrorToast() {
        signInAs("ann@example.com");
        openNotifications();
        assertEquals(0, adapter().getCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.overlay_empty).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.loading_progressBar).getVisibility());

        // Storing a token the backend does not accept makes the refresh fail with the sign-in
        // error toast.
        SessionManager.getInstance(app).setUserToken("expired");
        fragment.onRefresh();
        runServices();
        assertEquals(string(R.string.sign_in_error), lastToast());
    }

    @Test
    public void aRefreshThatFailsStopsThePullSpinner() {
        signInAs("ann@example.com");
        openNotifications();
        // failedRefresh, inherited from JobTestCase, runs its refresh-failure checks against this
        // fragment and its view.
        failedRefresh(fragment.getView(), fragment);
    }

    @Test
    public void aRecycledRowShowsTheDefaultPictureForASenderWithoutOne() {
        JsonObject ann = signInAs("ann@example.com");
        follow(token(signUp("bob@example.com", "secret1")), ann.get("id").getAsString());
        openNotifications();
        // The badge row, showing the launcher icon, is reused for Bob's follow; Bob has no picture.
        View row = row(position(5));
        // The badge row's view is passed back as the recycled view for the follow row at position
        // 1. The drawable check below shows the old icon was replaced, not kept.
        adapter().getView(position(1), row, list);
        ImageView picture = row.findViewById(R.id.profile_image);
        assertEquals(R.drawable.profile_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTapOnAFollowOrBadgeRowWithoutItsUserOrBadgeOpensNothing() {
        JsonObject ann = signInAs("ann@example.com");
        follow(token(signUp("bob@example.com", "secret1")), ann.get("id").getAsString());
        openNotifications();
        // The server leaves out a sender or a badge that no longer exists.
        adapter().getItem(position(1)).user = null;
        // The fields are cleared on the adapter's own items, so rows built afterwards see them
        // missing.
        adapter().getItem(position(5)).badge = null;
        // tap returns null when no activity was started, which also skips its server-id check.
        assertNull(tap(position(1)));
        assertNull(tap(position(5)));
    }

    private void openNotifications() {
        // setup() creates, starts and resumes the activity; the first runServices lets its initial
        // load finish before the notifications menu is used.
        activity = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        runServices();
        // notifications is called with the menu item's view, as a click on it would pass it.
        activity.notifications(activity.findViewById(R.id.menu_notifications));
        runServices();
        fragment = (NotificationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NotificationFragment");
        list = fragment.getView().findViewById(R.id.listView);
    }

    private NotificationsListAdapter adapter() {
        // The ListView wraps the NotificationsListAdapter in a HeaderViewListAdapter, so the real
        // adapter is unwrapped on every call.
        return (NotificationsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private int position(int type) {
        // Scans in adapter order and returns the first match, so when several rows share a type
        // the topmost one is used; no match throws an AssertionError.
        for (int i = 0; i < adapter().getCount(); i++) {
            if (adapter().getItem(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no notification of type " + type);
    }

    private View row(int position) {
        // convertView is null, so each call inflates a fresh row; tap therefore clicks a new view,
        // not the one drawn in the list.
        return adapter().getView(position, null, list);
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.notification)).getText().toString();
    }

    /** Taps the row and returns the screen it started, with the notification's server id checked. */
    private Intent tap(int position) {
        NotificationBean notification = adapter().getItem(position);
        row(position).performClick();
        // idle() runs the main-looper work the click posted before the started activity is read.
        // getNextStartedActivity removes the intent from the queue, so each tap sees only its own.
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // Every started screen must carry the tapped notification's server id in
            // notification_server_id.
            assertEquals(notification.id, next.getStringExtra("notification_server_id"));
        }
        return next;
    }

    private JsonArray notifications(String token) {
        // The first 30 notifications from offset 0, the same page the list loads first.
        return call(token, "GET", "/notification/?limit=30&offset=0", null).getAsJsonArray();
    }

    private JsonObject named(String email, String first, String last) {
        // Signs up with the given first and last names so row sentences show a known full name.
        // The reply supplies the token and id the tests use.
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", "secret1");
        body.addProperty("first_name", first);
        body.addProperty("last_name", last);
        return call(null, "POST", "/signup/", body).getAsJsonObject();
    }
}
