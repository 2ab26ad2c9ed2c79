/*
 * Pages a user's badges into a grid. Each request sends the user id and the current item offset to
 * NetworkService as a "get_badges" action, and receive replaces or appends the grid data when the
 * matching reply arrives. Scrolling far enough triggers the next page, and a swipe refresh
 * restarts from offset 0. mOffset, mHasMoreToLoad and mIsLoadingMore keep these requests from
 * overlapping or being applied in the wrong place. Tapping a badge opens BadgeActivity with that
 * badge and the user id.
 */
package com.solbelix.jericho.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.adapters.profile.BadgesListAdapter;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.notifications.NotificationReceiver;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.font.CustomTextConstants;

import java.util.ArrayList;

public class BadgesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = BadgesActivity.class.getSimpleName();

    private String mUsersId;
    /**
     * Number of badges received so far. It is both the offset sent in the next request and, as a
     * string, the value a reply must echo to be applied; for example, after a first page of 30 it
     * is 30, and the next request sends "30".
     */
    private int mOffset;
    /**
     * Set when onScroll starts a page request and cleared when a "get_badges" reply arrives, so
     * onScroll does not start another request while one is pending.
     */
    private boolean mIsLoadingMore = false;
    /**
     * False after a page shorter than a full page and while a refresh is pending; onScroll loads
     * only when it is true.
     */
    private boolean mHasMoreToLoad = true;

    private SwipeRefreshLayout mSwipeLayout;
    private GridView mGridView;
    private BadgesListAdapter mListAdapter;
    private FrameLayout mProgressBar;
    private ProgressBar mProgressBarLoadMore;
    /**
     * Last scroll state reported by the grid; onScroll loads more only while it is not idle.
     */
    private int mCurrentScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(R.drawable.home_button);
        }

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUsersId = extras.getString("id");
        }

        mListAdapter = new BadgesListAdapter(this, new ArrayList<BadgeBean>());

        // Each grid item's tag holds its BadgeBean, which is passed whole to BadgeActivity so that
        // activity can show it without fetching it.
        mListAdapter.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BadgeBean badge = (BadgeBean) view.getTag();
                Intent intent = new Intent(getApplicationContext(), BadgeActivity.class);
                intent.putExtra(BadgeActivity.KEY_BADGE, badge);
                intent.putExtra("userId", mUsersId);
                startActivity(intent);
            }
        });

        initUI();
        register("get_badges");
        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_badges)));

        String action = getIntent().getAction();
        int id = getIntent().getIntExtra("notification_app_id", 0);

        if (action != null && action.equals("com.solbelix.jericho.DELETE_PREFS") && id != 0)
            NotificationReceiver.clearPrefs(getBaseContext(), id);


        // A fresh start requests the first page. A recreated activity instead restores the list,
        // both progress bar visibilities and the paging counters without fetching again.
        if (savedInstanceState == null) {
            mOffset = 0;
            mHasMoreToLoad = true;
            loadBadges();
        } else {
            ArrayList<BadgeBean> badges = savedInstanceState.getParcelableArrayList("badges");
            if (badges != null)
                mListAdapter.setData(badges);
            mProgressBar.setVisibility(savedInstanceState.getInt("progress_bar", View.GONE));
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("progress_bar_load_more", View.GONE));
            mOffset = savedInstanceState.getInt("offset", 0);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }

        // Cleared in both cases so that a later scroll can request a page.
        mIsLoadingMore = false;

        // The full-screen progress bar covers an empty grid until a reply hides it.
        if (mListAdapter.getCount() == 0)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("badges", mListAdapter.getData());
        outState.putInt("progress_bar", mProgressBar.getVisibility());
        outState.putInt("progress_bar_load_more", mProgressBarLoadMore.getVisibility());
        outState.putInt("offset", mOffset);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);

        super.onSaveInstanceState(outState);
    }

    private void loadBadges() {
        Intent service = new Intent(getBaseContext(), NetworkService.class);
        service.setAction("get_badges");
        service.putExtra("id", mUsersId);
        // The offset is sent as a string, and receive compares the echoed offset as a string too.
        service.putExtra("offset", Integer.toString(mOffset));
        startService(service);
    }

    private void initUI() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setColorScheme(R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_grey,
                R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_white);
        mSwipeLayout.setOnRefreshListener(this);

        mGridView = (GridView) findViewById(R.id.badges_view);
        mGridView.setAdapter(mListAdapter);
        mGridView.setOnScrollListener(this);

        mProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);
        mProgressBarLoadMore = (ProgressBar) findViewById(R.id.load_more_progressBar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home and back both report RESULT_OK and play the right-hand transitions that
                // mirror the left-hand ones used on opening.
                setResult(RESULT_OK, null);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void receive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null) {
            if ("get_badges".equals(action)) {
                mIsLoadingMore = false;
                mProgressBarLoadMore.setVisibility(View.GONE);

                ArrayList<BadgeBean> response = intent.getParcelableArrayListExtra("response");
                int error = intent.getIntExtra("error", 0);
                String responseId = intent.getStringExtra("id");
                String responseOffset = intent.getStringExtra("offset");
                // A failed reply shows its error; a page for another user or an older offset is
                // dropped.
                if (response != null) {
                    // Example: with mOffset at 30, a reply echoing "30" is appended, while a late
                    // reply echoing "0" no longer matches and is ignored.
                    if (responseId != null && mUsersId.equals(responseId) && Integer.toString(mOffset).equals(responseOffset)) {
                        // Offset 0 means a first load or a refresh, so the data is replaced and
                        // the refresh spinner is stopped; otherwise the page is appended.
                        if (mOffset == 0) {
                            mListAdapter.setData(response);
                            mOffset += response.size();
                            if (mSwipeLayout != null)
                                mSwipeLayout.setRefreshing(false);
                        } else {
                            mListAdapter.addData(response);
                            mOffset += response.size();
                        }

                        // A full page of 30 means more badges may follow
                        mHasMoreToLoad = response.size() >= URLs.MAX_SIZE_30;

                        if (mProgressBar != null)
                            mProgressBar.setVisibility(View.GONE);

                    }
                } else {
                    // A failed reply carries neither id nor offset.
                    mSwipeLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    // Reset to true so that scrolling can retry the failed page at the unchanged
                    // offset.
                    mHasMoreToLoad = true;
                    ErrorCodes.showToast(context, error);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Clearing mHasMoreToLoad keeps onScroll from requesting pages while the refresh is
        // pending; the reply sets it again from the page size.
        mOffset = 0;
        mHasMoreToLoad = false;
        loadBadges();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Load the next page once the user has scrolled far enough into the current items
        boolean loadMore = mHasMoreToLoad;

        // The threshold depends on how many items are loaded. With 31 items, more loads once
        // firstVisibleItem plus visibleItemCount passes 15; with 61 items, once it passes 30; with
        // 100 items, once fewer than 60 lie below the visible ones, that is, past position 40.
        if (totalItemCount - 1 <= 30)
            loadMore &= firstVisibleItem + visibleItemCount > 15;
        else if (totalItemCount - 1 <= 60)
            loadMore &= firstVisibleItem + visibleItemCount > 30;
        else
            loadMore &= totalItemCount - firstVisibleItem - visibleItemCount < 60;

        // Because of the scroll state check, only touch scrolling or flinging starts a load, not
        // onScroll calls made while the grid is idle.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {

            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            loadBadges();
        }

    }
}
