/*
 * An AutoCompleteTextView for text with @mentions. The word between the nearest '@' and the cursor
 * drives both a server user search and the adapter filter. SearchUsersTask results arrive through
 * searchUsersCallback and replace the adapter's objects. Picking one replaces the '@' and the
 * token with the chosen text and then clears the adapter. Mentions sit in the text as UserBeanSpan
 * ranges: onKeyDown deletes them whole, and onSelectionChanged pushes the cursor to their edges.
 * getFormattedText builds a copy for sending, with '{' escaped and each mention swapped for its
 * user identifier.
 */
package com.solbelix.jericho.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.solbelix.jericho.adapters.AutoCompleteMentionsAdapter;
import com.solbelix.jericho.adapters.AutoCompleteMentionsAdapter.UserBeanSpan;
import com.solbelix.jericho.network.asyncTasks.SearchUsersTask;
import com.solbelix.jericho.network.beans.response.ResponseBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.service.ErrorCodes;

import java.util.ArrayList;

public class AutoCompleteMentionsTextView extends AutoCompleteTextView {

    /**
     * Latest search task; performSearch either feeds it a new query while it runs or replaces it.
     */
    private SearchUsersTask searchUsersTask;

    private SearchUsersTask.Callback searchUsersCallback = new SearchUsersTask.Callback() {
        @Override
        public void searchUsersResponse(ResponseBean<ArrayList<UserBean>> response) {
            // A response without a result is ignored, so the current suggestions stay in place.
            if(response.result != null) {
                AutoCompleteMentionsAdapter adapter = (AutoCompleteMentionsAdapter)getAdapter();
                if(adapter != null) {
                    adapter.setObjects(response.result);
                }
            }
        }

        @Override
        public void searchUserError(int error) {
            ErrorCodes.showToast(getContext(), error);
        }
    };

    private AdapterView.OnItemClickListener mentionsClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AutoCompleteMentionsAdapter adapter = (AutoCompleteMentionsAdapter)getAdapter();
            if(adapter != null) {
                // Empties the suggestions once a mention is picked, so the next '@' starts from a
                // fresh search.
                adapter.clear();
            }
        }
    };

    private Tokenizer mTokenizer;

    public AutoCompleteMentionsTextView(Context context) {
        super(context, null);
        defaultImpl();
    }

    public AutoCompleteMentionsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultImpl();
    }

    public AutoCompleteMentionsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        defaultImpl();
    }

    public void setTokenizer(Tokenizer t) {
        mTokenizer = t;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Example: for "hi @jo" with the cursor at 6 the token start is 4, so "jo" is both
        // searched and filtered. Below the threshold the dropdown closes and the filter is reset
        // with null.
        if (enoughToFilter()) {
            int end = getSelectionEnd();
            int start = mTokenizer.findTokenStart(text, end);

            performSearch(text.subSequence(start, end));
            performFiltering(text, start, end, keyCode);
        } else {
            dismissDropDown();
            Filter f = getFilter();
            if (f != null) {
                f.filter(null);
            }
        }
    }

    @Override
    public boolean enoughToFilter() {
        Editable text = getText();
        int end = getSelectionEnd();
        // A negative selection end means there is no cursor, and before setTokenizer has run no
        // token can be found.
        if (end < 0 || mTokenizer == null) {
            return false;
        }

        int start = mTokenizer.findTokenStart(text, end);

        // With threshold 1 at least one character must follow the '@'. Without an '@' the
        // tokenizer returns the cursor itself, giving length 0, so filtering only starts after an
        // '@'.
        return end - start >= getThreshold();
    }

    protected void performFiltering(CharSequence text, int start, int end,
                                    int keyCode) {
        // Passing this as the listener lets the base class update the dropdown when filtering
        // completes.
        getFilter().filter(text.subSequence(start, end), this);
    }

    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();

        int end = getSelectionEnd();
        // start is one past an '@' here: replacement follows filtering, which needed a non-empty
        // token, and findTokenStart only returns less than the cursor when it found an '@'.
        int start = mTokenizer.findTokenStart(getText(), end);

        Editable editable = getText();

        // Replace the token including the leading '@'
        editable.replace(start-1, end, mTokenizer.terminateToken(text));
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(AutoCompleteMentionsTextView.class.getName());
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(AutoCompleteMentionsTextView.class.getName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a delete with a collapsed cursor touching a mention is handled here. The DEL case
        // has no break, so every other delete falls through to the default branch.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL: {

                Editable text = getText();
                int selStart = Selection.getSelectionStart(text);
                int selEnd = Selection.getSelectionEnd(text);

                if (selStart == selEnd) {
                    // An empty range makes getSpans return spans touching the cursor, including
                    // one that ends right at it.
                    UserBeanSpan[] spans = text.getSpans(selStart, selEnd, UserBeanSpan.class);
                    if (spans.length > 0) {
                        int spanStart = text.getSpanStart(spans[0]);
                        // With the cursor at a mention's start, the character before the mention
                        // is deleted normally.
                        if (spanStart == selStart) {
                            return super.onKeyDown(keyCode, event);
                        }
                        // Delete the whole mention at once
                        text.replace(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0]), "" );
                        text.removeSpan(spans[0]);
                        return true;
                    }
                }
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Editable text = getText();
        // Moves a cursor or selection edge that lands inside a mention to that mention's edge, so
        // typing does not go into the middle of a mention.
        UserBeanSpan[] spans = text.getSpans(selStart, selEnd, UserBeanSpan.class);

        for(UserBeanSpan span : spans) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);

            // A start inside or at the end of a mention collapses to the mention's end. Example:
            // text "@jo" with a span over 0..3 and a tap at 1 appends a space and puts the cursor
            // at 3, leaving room to type after it.
            if(selStart > spanStart && selStart <= spanEnd) {
                int possibleLength = spanEnd + 1;
                if(possibleLength > text.length()) {
                    text.append(" ");
                }

                Selection.setSelection(text, spanEnd);
                return;

            } else if(selEnd >= spanStart && selEnd <= spanEnd) {
                // Otherwise the selection end reaches into the mention, so the selection is cut
                // back to end where the mention starts. A mention at offset 0 first gets a space
                // inserted before it.
                int possibleLength = spanStart - 1;
                if(possibleLength < 0) {
                    text.insert(0, " ");
                }

                Selection.setSelection(text, selStart, spanStart);
                return;
            }
        }

        // Only a selection clear of every mention span found here reaches the base class.
        super.onSelectionChanged(selStart, selEnd);
    }

    public void defaultImpl() {
        // The adapter is filled later by searchUsersCallback.
        setAdapter(new AutoCompleteMentionsAdapter(getContext(), 0));
        setThreshold(1);
        setTokenizer(new AtTokenizer());
        setOnItemClickListener(mentionsClick);
        // setInputType with a visible-password variation switches TextView to a monospace face, so
        // the current face is saved here and restored right after; the flags also keep multi-line
        // input.
        Typeface t = getTypeface();
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setTypeface(t);
    }

    private void performSearch(CharSequence text) {
        // A running task that reports isLoopFinished is cancelled and replaced. A running task
        // that does not is given the new query and press time, and no second task starts. With no
        // task, or a finished one, a new task starts.
        if (searchUsersTask != null
                && !searchUsersTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

            if (searchUsersTask.isLoopFinished()) {
                searchUsersTask.cancel(true);

                searchUsersTask = new SearchUsersTask(getContext());
                searchUsersTask.setCallback(searchUsersCallback);
                searchUsersTask.setSearchString(text.toString());
                searchUsersTask.setLastPressed(System.currentTimeMillis());
                searchUsersTask.execute();

            } else {
                searchUsersTask.setSearchString(text.toString());
                searchUsersTask.setLastPressed(System.currentTimeMillis());
            }

        } else {

            searchUsersTask = new SearchUsersTask(getContext());
            searchUsersTask.setCallback(searchUsersCallback);
            searchUsersTask.setSearchString(text.toString());
            searchUsersTask.setLastPressed(System.currentTimeMillis());
            searchUsersTask.execute();
        }
    }

    public CharSequence getFormattedText() {
        // Works on a copy that keeps the spans, so the text shown in the view is not changed.
        final Editable preformat = new SpannableStringBuilder(getText());

        // If text contains char {, escape it by inserting \ before it.
        int pos = 0;
        while ((pos = TextUtils.indexOf(preformat, '{', pos)) != -1) {
            preformat.insert(pos, "\\");
            // Skips past the inserted backslash and the brace; e.g. "a{b{" becomes "a\{b\{".
            pos += 2;
        }

        UserBeanSpan[] spans = preformat.getSpans(0, preformat.length(), UserBeanSpan.class);
        for(UserBeanSpan span : spans) {
            // Each mention becomes its user identifier plus a trailing space. Offsets are read
            // from the live span each time, so earlier replacements that shift the text are
            // accounted for.
            preformat.replace(preformat.getSpanStart(span), preformat.getSpanEnd(span), span.getUserIdentifier() + " ");
            preformat.removeSpan(span);
        }

        return preformat;
    }

    /**
     * Locates the mention being typed: findTokenStart gives the first character after the trigger,
     * and terminateToken gives the text that replaces a chosen token.
     */
    public static interface Tokenizer {

        int findTokenStart(CharSequence text, int cursor);

        int findTokenEnd(CharSequence text, int cursor);

        CharSequence terminateToken(CharSequence text);
    }

    public static class AtTokenizer implements Tokenizer {
        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            // Returns the first space at or after the cursor, or the text length if there is none.
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Walks back to the nearest '@' before the cursor, and spaces do not stop it. In "@a
            // b" with the cursor at 4 the start is 1, so the token is "a b".
            int i = cursor;

            while (i > 0 && text.charAt(i - 1) != '@') {
                i--;
            }
            // Reached when the walk hit offset 0 without an '@'; returning the cursor makes the
            // token empty.
            if (i < 1 || text.charAt(i - 1) != '@') {
                return cursor;
            }

            return i;
        }
    }
}
