/*
 * Home feed built on the shared paging logic, requesting "get_feed_home". Its receive repeats the
 * base handling, but it sets comment to 1 on every accepted item before the item is shown or
 * cached. It also answers "delete_solution" by reloading from the first page. onCreateView reuses
 * the base layout and makes the find_friends view visible.
 */
package com.solbelix.jericho.fragments.feeds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.ServiceHelper;

import java.util.ArrayList;

public class HomeFragment extends BaseFeedsFragment {

    public final static String TAG = "HomeFragment";

    private static HomeFragment instance;

    public HomeFragment() {
        super(TAG, "get_feed_home");
    }

    /**
     * Returns one static instance, creating it on the first call.
     */
    public static HomeFragment newInstance() {
        if (instance == null) {
            instance = new HomeFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Looks up the same view id the base onCreateView already stored.
        mOverlayEmpty = (FrameLayout) rootView.findViewById(R.id.overlay_no_solutions);
        ((TextView) rootView.findViewById(R.id.find_friends)).setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (ACTION.equals(action)) {
            mIsLoadingMore = false;

            final ArrayList<SolutionBean> result = intent.getParcelableArrayListExtra("response");
            final int error = intent.getIntExtra("error", 0);
            final String timestamp = intent.getStringExtra("timestamp");

            if (result != null) {
                if (Long.toString(mTimestamp).equals(timestamp)) {
                    // Runs only for a reply that matches the cursor, so both the displayed items
                    // and the cached first page carry comment = 1.
                    for(int i = 0; i < result.size(); i++) {
                        result.get(i).comment = 1;
                    }

                    // Cursor 0 means first page: the list is replaced and the cache rewritten.
                    // Otherwise the items are appended.
                    if (mTimestamp == 0) {
                        mListAdapter.setObjects(result);

                        if (mSwipeLayout != null) {
                            mSwipeLayout.setRefreshing(false);
                        }

                        // A load-more sent while the cursor is still 0 gets the first page too.
                        if (mProgressBarLoadMore != null) {
                            mProgressBarLoadMore.setVisibility(View.GONE);
                        }

                        saveFeedToCache(result);
                    } else {
                        mListAdapter.addAll(result);

                        if (mProgressBarLoadMore != null) {
                            mProgressBarLoadMore.setVisibility(View.GONE);
                        }
                    }

                    // The same cursor and paging rules as the base apply: the last item's date
                    // becomes the next cursor, and a short page stops paging.
                    if (result.size() > 0) {
                        mTimestamp = result.get(result.size() - 1).time.date;
                    }

                    mHasMoreToLoad = result.size() >= URLs.MAX_SIZE_10;

                    if (mTimestamp == 0 && mOverlayEmpty != null) {
                        mOverlayEmpty.setVisibility(View.VISIBLE);
                    } else if (mOverlayEmpty != null) {
                        mOverlayEmpty.setVisibility(View.GONE);
                    }

                    mLoadingProgressBar.setVisibility(View.GONE);
                }
            } else {
                // A null list means the request failed, and loadFailed handles it.
                loadFailed(context, error);
            }
        } else if ("post_vote_up".equals(action) ||
                "post_vote_down".equals(action)) {

            final int error = intent.getIntExtra("error", ErrorCodes.ERROR_VOTING);
            final String tag = intent.getStringExtra("tag");

            // Inside this class TAG resolves to the static HomeFragment.TAG, which holds the same
            // value the constructor passed to the base.
            if (error != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                ErrorCodes.showToast(context, error);
            }
        } else if ("delete_vote_up".equals(action) ||
                "delete_vote_down".equals(action)) {

            final int error = intent.getIntExtra("error", ErrorCodes.ERROR_UNVOTING);
            final String tag = intent.getStringExtra("tag");

            if (error != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                ErrorCodes.showToast(context, error);
            }
        } else if("delete_solution".equals(action)) {
            // No tag check applies here, so any deleted solution causes a full refresh: cursor 0,
            // list replaced, cache rewritten.
            onRefresh();
        }
    }

}
