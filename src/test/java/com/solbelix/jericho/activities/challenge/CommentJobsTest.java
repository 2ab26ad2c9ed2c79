/*
 * Robolectric tests of the comments screen of one solution: reading comments page by page, posting
 * one with an @mention, and the checks on empty text and on permission to write. Each test first
 * calls setUp, which signs Ann in and has Bob post a solution to challenge 1. The fields bob and
 * solution are filled by setUp and read by open and comment, so setUp must run before either. open
 * builds the screen with the solution id, a commenting flag and a comment count of zero, then runs
 * services so the first page has loaded. Comments not under test are posted straight to the
 * backend in Bob's name.
 */
package com.solbelix.jericho.activities.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.adapters.challenge.CommentsListAdapter;
import com.solbelix.jericho.widget.AutoCompleteMentionsTextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Job 17: read comments page by page, and write one, with an @mention. */
public class CommentJobsTest extends JobTestCase {

    /**
     * Set by setUp, which is an ordinary private method called at the start of each test, not a
     * JUnit hook.
     */
    private JsonObject bob;
    private int solution;

    @Test
    public void commentWithMentionIsPostedAndShownWithTheName() {
        String me = setUp();
        JsonObject carl = signUp("carl@example.com", "secret1");
        comment(token(bob), "First!");
        CommentsActivity screen = open(1);
        assertEquals(List.of("First!"), texts(screen));

        AutoCompleteMentionsTextView write = screen.findViewById(R.id.write_comment);
        write.requestFocus();
        write.setText("Nice one ");
        write.setSelection(write.length());
        // "@car" is appended after the caret at the end of "Nice one ", so its suggestions should
        // include Carl.
        write.getText().append("@car");
        waitFor(() -> write.getAdapter().getCount() > 0);
        // Under Robolectric the window never reports itself visible, so the platform would not
        // open the drop-down of suggestions by itself.
        write.showDropDown();
        // Committing completion position 0 picks Carl, the first suggestion.
        write.onCommitCompletion(new CompletionInfo(0, 0, null));
        screen.findViewById(R.id.add_comment).performClick();
        runServices();

        // A successful post clears the field and appends the comment as the second row.
        assertEquals("", write.getText().toString());
        assertEquals(2, texts(screen).size());
        String shown = ((TextView) row(screen, 1).findViewById(R.id.comment_text)).getText().toString();
        // The row shows the mentioned user's name, while the backend keeps an {id:...} token in
        // its place.
        assertTrue(shown, shown.startsWith("Nice one carl"));
        // With limit=1 the backend returns the comment just posted; its text is trimmed before
        // comparing.
        JsonObject posted = call(me, "GET", "/challenge/solutions/" + solution + "/comments/?limit=1", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Nice one {id:" + carl.get("id").getAsString() + "}", posted.get("text").getAsString().trim());
        assertEquals(carl.get("id").getAsString(), posted.getAsJsonArray("mentioned_users").get(0)
                .getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void loadingOlderCommentsAfterPostingShowsEachCommentOnce() {
        setUp();
        // With 35 comments, the first page holds 30, so five are left for the next.
        for (int i = 0; i < 35; i++) {
            comment(token(bob), "c" + i);
        }
        CommentsActivity screen = open(1);
        List<String> texts = texts(screen);
        assertEquals(30, texts.size());
        // The page shows the newest 30 in oldest-first order: c5 at the top, c34 at the bottom.
        assertEquals("c5", texts.get(0));
        assertEquals("c34", texts.get(29));

        ((TextView) screen.findViewById(R.id.write_comment)).setText("Last word");
        screen.findViewById(R.id.add_comment).performClick();
        runServices();
        // The posted comment goes to the bottom, at index 30.
        assertEquals("Last word", texts(screen).get(30));

        ListView list = screen.findViewById(R.id.listView);
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible row 0 is the top of the list, which requests older comments; the total
        // passed includes any header or footer rows.
        screen.onScroll(list, 0, 5, list.getAdapter().getCount());
        runServices();

        texts = texts(screen);
        assertEquals(36, texts.size());
        // 36 = 35 + 1, and the set size equal to the list size shows that no comment appears
        // twice, even though posting changed the count on the server.
        assertEquals(36, new HashSet<>(texts).size());
        // The five older comments go above c5, which still appears only once.
        assertEquals(List.of("c0", "c1", "c2", "c3", "c4", "c5"), texts.subList(0, 6));
        assertEquals("Last word", texts.get(35));
    }

    @Test
    public void emptyCommentIsRefusedAndWritingNeedsPermission() {
        setUp();
        CommentsActivity screen = open(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.overlay_no_comments).getVisibility());
        assertEquals(string(R.string.no_comments_write_comment),
                text(screen, R.id.no_comments));

        ((TextView) screen.findViewById(R.id.write_comment)).setText("   ");
        screen.findViewById(R.id.add_comment).performClick();
        assertEquals(string(R.string.error_validation_comment_too_short), lastToast());
        assertNull(shadowOf(app).getNextStartedService());

        CommentsActivity readOnly = open(0);
        // With commenting not allowed, the writing area is hidden and the empty text drops the
        // invitation to write.
        assertEquals(View.GONE, readOnly.findViewById(R.id.my_comment).getVisibility());
        assertEquals(string(R.string.no_comments), text(readOnly, R.id.no_comments));
    }

    // Helpers

    /** Signs Ann in; Bob posts the solution she reads. Returns Ann's token. */
    private String setUp() {
        String me = token(signInAs("ann@example.com"));
        bob = signUp("bob@example.com", "secret1");
        solution = postSolution(token(bob), 1, "Sunrise");
        return me;
    }

    /**
     * The flag goes into the "comment" extra: in these tests 1 lets the user write and 0 does not.
     */
    private CommentsActivity open(int commentingAllowed) {
        Intent intent = new Intent(app, CommentsActivity.class).putExtra("solution_id", solution)
                .putExtra("comment", commentingAllowed).putExtra("comments_no", 0);
        CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        runServices();
        return screen;
    }

    private void comment(String token, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        call(token, "POST", "/challenge/solutions/" + solution + "/comments/", body);
    }

    private static CommentsListAdapter adapter(CommentsActivity screen) {
        ListView list = screen.findViewById(R.id.listView);
        return (CommentsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(CommentsActivity screen, int position) {
        return adapter(screen).getView(position, null, screen.findViewById(R.id.listView));
    }

    private static List<String> texts(CommentsActivity screen) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter(screen).getCount(); i++) {
            texts.add(adapter(screen).getItem(i).text);
        }
        return texts;
    }
}
