/*
 * Robolectric tests of user search in three places: the search screen, the nominee picker on the
 * submit-solution screen, and @mentions in that screen's text field. On the search screen, a query
 * typed into the SearchView fills the list with a first page of 30 rows. A scroll that reaches the
 * last row adds the 31st, and a tap on a row opens that user's profile. With the backend stopped,
 * the same query ends in the I/O error toast instead. The picker test shows the two searches
 * differ: the picker offers only users Ann follows, while a mention completes to any user as an
 * {id:...} token.
 */
package com.solbelix.jericho.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.SubmitSolutionActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.AutoCompleteMentionsAdapter;
import com.solbelix.jericho.adapters.challenge.AutoCompleteSearchUsersAdapter;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.widget.AutoCompleteMentionsTextView;
import com.solbelix.jericho.widget.AutoCompleteSearchUsersView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 33: search users, and the same search in the nominee picker and in @mentions. */
public class SearchJobTest extends JobTestCase {

    /**
     * Depth-first, pre-order search: the given view is tested before its children, so the
     * outermost match wins, and null comes back when no view in the tree has the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private SearchActivity openSearch() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void searchIsPagedAndOpensTheProfile() {
        signInAs("ann@example.com");
        // All 31 users match the query "user", one more than the first page of 30, so the 31st can
        // only arrive through a second page.
        for (int i = 0; i < 31; i++) {
            signUp("user" + i + "@example.com", "secret1");
        }
        SearchActivity activity = openSearch();
        ListView list = activity.findViewById(R.id.listView);
        // The list adapter is a HeaderViewListAdapter; unwrapping it gives counts and positions of
        // user rows only, without header or footer views.
        AutoCompleteSearchUsersAdapter rows = (AutoCompleteSearchUsersAdapter)
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

        // Submit is false, so the search runs on the changed text alone.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("user", false);
        waitFor(() -> rows.getCount() == 30);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progressBar).getVisibility());

        // Reporting a touch scroll before onScroll mimics a real gesture; onScroll(20, 11, 31)
        // then ends the visible rows at 20 + 11 = 31, the total, which is the end of the list.
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        activity.onScroll(list, 20, 11, 31);
        waitFor(() -> rows.getCount() == 31);
        assertEquals("user30", rows.getItem(30).firstName);

        // Position 30 is the 31st user, the one just loaded; the profile is started for a result
        // and carries that user's id as the "id" extra.
        list.performItemClick(null, 30, 30);
        Intent profile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(rows.getItem(30).id, profile.getStringExtra("id"));
    }

    @Test
    public void failedSearchShowsTheError() {
        signInAs("ann@example.com");
        SearchActivity activity = openSearch();
        // The screen opened while the backend was up, so only the query itself fails.
        backend.stop();
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("bob", false);
        // The error arrives asynchronously, so the toast is awaited before it and the spinner are
        // checked.
        waitFor(() -> lastToast() != null);
        assertEquals(string(R.string.comm_error_io), lastToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progressBar).getVisibility());
    }

    @Test
    public void nomineePickerOffersOnlyFollowedUsersAndMentionsNameAnyUser() {
        // Ann follows Bob but not Bobby, and both names start with "bob"; this is what tells the
        // two searches apart.
        JsonObject ann = signInAs("ann@example.com");
        String bobId = signUp("bob@example.com", "secret1").get("id").getAsString();
        signUp("bobby@example.com", "secret1");
        follow(ann.get("token").getAsString(), bobId);
        // A private dare-zone challenge: solving it, ann may dare others in turn.
        ChallengeBean challenge = new ChallengeBean();
        challenge.name = "Sing";
        challenge.type = 1;
        challenge.isDareZone = 1;
        Intent intent = new Intent(app, SubmitSolutionActivity.class).putExtra("challenge", challenge);
        bindCropVideoService();
        SubmitSolutionActivity activity = Robolectric.buildActivity(SubmitSolutionActivity.class, intent).setup().get();

        AutoCompleteSearchUsersView picker = activity.findViewById(R.id.search_users);
        assertEquals(View.VISIBLE, picker.getVisibility());
        AutoCompleteTextView field = picker.findViewById(R.id.search);
        field.setText("bob");
        waitFor(() -> picker.getAdapter().getCount() > 0);
        // "bob" would match both Bob and Bobby, so a single result shows the picker limits itself
        // to followed users.
        assertEquals(1, picker.getAdapter().getCount());
        assertEquals(bobId, picker.getAdapter().getItem(0).id);
        // The item-click listener is called directly for position 0; its parent and view arguments
        // are null here.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(1, picker.getAdapter().getSelectedCount());
        ViewGroup chips = picker.findViewById(R.id.placeholder);
        // The newest chip is the last child of the placeholder, and its name carries a trailing
        // space.
        assertEquals("bob ", ((TextView) chips.getChildAt(chips.getChildCount() - 1)
                .findViewById(R.id.profileName)).getText().toString());

        AutoCompleteMentionsTextView text = activity.findViewById(R.id.text);
        AutoCompleteMentionsAdapter mentions = (AutoCompleteMentionsAdapter) text.getAdapter();
        text.setText("great ");
        // The caret is put at the end of "great ", so "@bobb" is inserted at offset 6 as if typed
        // there.
        text.setSelection(6);
        text.getText().insert(6, "@bobb");
        waitFor(() -> mentions.getCount() > 0);
        String bobbyId = mentions.getItem(0).id;
        // Ann does not follow Bobby, yet he is suggested, so mentions search all users.
        assertEquals("bobby", mentions.getItem(0).firstName);
        text.requestFocus();
        text.showDropDown();
        idle();
        // The drop-down is shown and its first row selected, so performCompletion has a suggestion
        // to complete with.
        text.setListSelection(0);
        text.performCompletion();
        String formatted = text.getFormattedText().toString();
        // The completion puts an {id:...} token with Bobby's id in place of "@bobb", right after
        // "great ".
        assertTrue(formatted, formatted.startsWith("great {id:" + bobbyId + "}"));
    }
}
