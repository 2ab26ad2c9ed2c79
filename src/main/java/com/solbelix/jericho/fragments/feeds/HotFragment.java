/*
 * Hot feed tab, requesting "get_feed_hot", that shows an explanation dialog over the feed.
 * mIsShowing is kept in the saved state, so a recreated fragment does not open the dialog again.
 * The dialog is also skipped when ExplanationDialog.isExplanationShown returns true for this TAG.
 */
package com.solbelix.jericho.fragments.feeds;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.solbelix.jericho.R;
import com.solbelix.jericho.dialogs.ExplanationDialog;

public class HotFragment extends BaseFeedsFragment {

    public static final String TAG = "HotFragment";

    private static HotFragment instance;

    private boolean mIsShowing;

    private DialogFragment mExplanationDialog;

    public HotFragment() {
        super(TAG, "get_feed_hot");
    }

    public static HotFragment newInstance() {
        if (instance == null) {
            instance = new HotFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The key "isShowing" matches onSaveInstanceState. With no saved state the flag stays
            // false.
            mIsShowing = savedInstanceState.getBoolean("isShowing", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the base has set up the list, so the dialog opens over a feed that is already
        // loading.
        if (!mIsShowing && !ExplanationDialog.isExplanationShown(TAG, getContext())) {
            mExplanationDialog = ExplanationDialog.newInstance(TAG, Html.fromHtml(getResources().getString(R.string.explanation_hot)));
            mExplanationDialog.show(getFragmentManager(), "ExplanationDialog");
            mIsShowing = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isShowing", mIsShowing);

        super.onSaveInstanceState(outState);
    }
}
