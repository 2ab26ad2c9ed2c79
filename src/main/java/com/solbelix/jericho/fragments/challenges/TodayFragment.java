/*
 * Today's challenge list: the shared paged list bound to "get_today_challenge", whose tag also
 * makes the base class record whether the stored challenge is solved. newInstance returns one
 * cached instance. After the base class has started loading, an explanation dialog appears unless
 * it was already shown, which is tracked both through ExplanationDialog and through a flag saved
 * across recreation.
 */
package com.solbelix.jericho.fragments.challenges;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.solbelix.jericho.R;
import com.solbelix.jericho.dialogs.ExplanationDialog;

public class TodayFragment extends BaseChallengeFragment {

    public static final String TAG = "TodayFragment";
    private static TodayFragment instance;

    /* Explanation Dialog */
    private DialogFragment mExplanationDialog;
    /**
     * Saved in the Bundle and read back in onCreate, so the dialog is not shown again when the
     * fragment is recreated.
     */
    private boolean mIsShowing;

    public TodayFragment() {
        super(TAG, "get_today_challenge");
    }

    public static TodayFragment newInstance() {
        if (instance == null) {
            instance = new TodayFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // restore whether the explanation dialog was shown
            mIsShowing = savedInstanceState.getBoolean("isShowing", false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // show explanation if needed
        if (!mIsShowing && !ExplanationDialog.isExplanationShown(TAG, getContext())) {
            // show explanation dialog
            mExplanationDialog = ExplanationDialog.newInstance(TAG,
                    Html.fromHtml(getResources().getString(R.string.explanation_today))
            );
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
