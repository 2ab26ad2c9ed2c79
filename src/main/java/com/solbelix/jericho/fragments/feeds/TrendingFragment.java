/*
 * Feed tab that requests "get_feed_trending". newInstance returns one static instance, creating it
 * on the first call.
 */
package com.solbelix.jericho.fragments.feeds;

public class TrendingFragment extends BaseFeedsFragment {

    public final static String TAG = "TrendingFragment";

    private static TrendingFragment instance;

    public TrendingFragment() {
        super(TAG, "get_feed_trending");
    }

    public static TrendingFragment newInstance() {
        if (instance == null) {
            instance = new TrendingFragment();
        }
        return instance;
    }
}
