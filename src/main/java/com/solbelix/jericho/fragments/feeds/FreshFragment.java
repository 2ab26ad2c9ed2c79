/*
 * Feed tab that requests "get_feed_fresh". newInstance creates one static instance on the first
 * call and returns it on every call.
 */
package com.solbelix.jericho.fragments.feeds;

public class FreshFragment extends BaseFeedsFragment {

    public final static String TAG = "FreshFragment";

    private static FreshFragment instance;

    public FreshFragment() {
        super(TAG, "get_feed_fresh");
    }

    public static FreshFragment newInstance() {
        if (instance == null) {
            instance = new FreshFragment();
        }
        return instance;
    }
}
