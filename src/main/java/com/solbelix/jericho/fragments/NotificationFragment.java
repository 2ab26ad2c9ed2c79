/*
 * Shows a paged list of notifications fetched through NetworkService, with pull-to-refresh and
 * more loading as the user scrolls. Each request is an intent carrying the current offset as a
 * string. The reply comes back as a local broadcast to the receiver registered in onCreate, and
 * receive uses it only when its offset matches mOffset. An offset of 0 replaces the list, any
 * other offset appends, and mOffset grows by the number of items received. mHasMoreToLoad and
 * mIsLoadingMore control scroll-triggered loads, and the list, the spinner visibilities and the
 * paging state are carried across recreation in the saved instance state.
 */
package com.solbelix.jericho.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solbelix.jericho.R;
import com.solbelix.jericho.adapters.NotificationsListAdapter;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;

import java.util.ArrayList;

/**
 * Fragment showing a list view of notifications
 */
public class NotificationFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = "NotificationFragment";
    private ListView mListView;
    private NotificationsListAdapter mListAdapter;
    private FrameLayout mProgressBar;
    private FrameLayout mOverlayEmpty;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Count of notifications received so far, which is also the offset sent with the next request;
     * 0 makes the next matching reply replace the list.
     */
    private int mOffset;
    private ProgressBar mProgressBarLoadMore;
    /**
     * True while a scroll-triggered request is pending; any get_notifications reply clears it,
     * whether or not its offset matches.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Turned off when a page returns fewer than URLs.MAX_SIZE_30 items and while a refresh is
     * pending; a failed reply turns it on again.
     */
    private boolean mHasMoreToLoad = true;
    private int mCurrentScrollState;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListAdapter = new NotificationsListAdapter(getActivity());
        // Registered here, before onCreateView has set the views, so receive checks each view for
        // null before touching it.
        register("get_notifications");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_grey,
                R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_white);

        // Inflated with a null parent, as a ListView footer needs no layout params from a
        // container.
        LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);

        mListView = (ListView) rootView.findViewById(R.id.listView);
        // Added before setAdapter, which ListView requires on Android releases before 4.4.
        mListView.addFooterView(footerView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);

        mProgressBar = (FrameLayout) rootView.findViewById(R.id.loading_progressBar);
        mOverlayEmpty = (FrameLayout) rootView.findViewById(R.id.overlay_empty);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh start loads from offset 0. A restore reuses the saved list, visibilities, offset
        // and more-to-load flag, and requests again only when that list is empty.
        if (savedInstanceState == null) {
            mOffset = 0;
            mHasMoreToLoad = true;
            loadNotifications();
        } else {
            ArrayList<NotificationBean> notifications = savedInstanceState.getParcelableArrayList("notifications");
            if (notifications != null) {
                mListAdapter.setObjects(notifications);
            }

            mProgressBar.setVisibility(savedInstanceState.getInt("progress_bar", View.GONE));
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("progress_bar_load_more", View.GONE));
            mOverlayEmpty.setVisibility(savedInstanceState.getInt("overlay_empty", View.GONE));
            mOffset = savedInstanceState.getInt("offset", 0);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }

        // A load-more started before recreation is not tracked, so the flag starts cleared. The
        // spinner shows whenever the list is empty, and the first page's reply hides it.
        mIsLoadingMore = false;
        if (mListAdapter.getCount() == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (savedInstanceState != null) {
                loadNotifications();
            }
        }
    }

    private void loadNotifications() {
        Intent intent = new Intent(getActivity(), NetworkService.class);
        intent.setAction("get_notifications");
        // Sent as a string because receive matches the reply's offset extra against
        // Integer.toString(mOffset).
        intent.putExtra("offset", Integer.toString(mOffset));
        getActivity().startService(intent);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's list is saved as parcelables, so onActivityCreated can restore it without
        // a network call.
        outState.putParcelableArrayList("notifications", mListAdapter.getObjects());
        outState.putInt("progress_bar", mProgressBar.getVisibility());
        outState.putInt("progress_bar_load_more", mProgressBarLoadMore.getVisibility());
        outState.putInt("overlay_empty", mOverlayEmpty.getVisibility());
        outState.putInt("offset", mOffset);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && "get_notifications".equals(action)) {
            mIsLoadingMore = false;
            ArrayList<NotificationBean> result = intent.getParcelableArrayListExtra("response");
            // When the extra is missing, the default 0 is passed to ErrorCodes.showToast on
            // failure.
            int errorCode = intent.getIntExtra("error", 0);
            String offset = intent.getStringExtra("offset");

            if (result != null) {
                // For example, once a 30-item first page has made mOffset 30, a late reply tagged
                // "0" no longer matches and is ignored; a reply tagged "30" that arrives after a
                // refresh has reset mOffset to 0 is ignored too.
                if (Integer.toString(mOffset).equals(offset)) {
                    if (mOffset == 0) {
                        mOffset += result.size();
                        mListAdapter.setObjects(result);
                        if (mSwipeLayout != null) {
                            mSwipeLayout.setRefreshing(false);
                        }
                        // A load-more sent after a failed refresh asks for offset 0 too.
                        if (mProgressBarLoadMore != null) {
                            mProgressBarLoadMore.setVisibility(View.GONE);
                        }
                    } else {
                        mOffset += result.size();
                        mListAdapter.addAll(result);
                        if (mProgressBarLoadMore != null) {
                            mProgressBarLoadMore.setVisibility(View.GONE);
                        }
                    }
                    // A page shorter than URLs.MAX_SIZE_30 turns paging off until a refresh fails
                    // or a later full page turns it back on.
                    mHasMoreToLoad = result.size() >= URLs.MAX_SIZE_30;
                    if (mOverlayEmpty != null) {
                        // mOffset is still 0 here only when the first page came back empty, which
                        // is the case that shows the empty overlay.
                        if (mOffset == 0) {
                            mOverlayEmpty.setVisibility(View.VISIBLE);
                        } else {
                            mOverlayEmpty.setVisibility(View.GONE);
                        }
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // A null response means failure, and the error code comes from the "error" extra.
                // The spinners stop, and paging, which a refresh turned off, is allowed again.
                mHasMoreToLoad = true;
                if (mSwipeLayout != null) {
                    mSwipeLayout.setRefreshing(false);
                }
                if (mProgressBarLoadMore != null) {
                    mProgressBarLoadMore.setVisibility(View.GONE);
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                ErrorCodes.showToast(context, errorCode);
            }
        }
    }

    @Override
    public void onRefresh() {
        mOffset = 0;
        // Stops scroll-triggered loads until the first page arrives. The reply sets the flag
        // again, a failed one too.
        mHasMoreToLoad = false;
        loadNotifications();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Kept so that onScroll can tell user scrolling apart from the layout passes that also
        // call it.
        this.mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean loadMore = mHasMoreToLoad;

        // totalItemCount includes the load-more footer
        if ( ((totalItemCount - 1) <= 30) ) {
            loadMore &= (firstVisibleItem + visibleItemCount) > 15;
        } else if ( ((totalItemCount - 1) <= 60) ) {
            loadMore &= (firstVisibleItem + visibleItemCount) > 30;
        } else {
            loadMore &= (totalItemCount - firstVisibleItem - visibleItemCount) < 60;
        }

        // The scroll-state check skips onScroll calls made while the list is idle, such as those
        // from layout or adapter changes, so only real scrolling or flinging sends a request.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            loadNotifications();
        }
    }
}
