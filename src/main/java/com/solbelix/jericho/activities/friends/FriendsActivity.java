/*
 * Shows a paged list of a user's social-network friends, picked by the "action" extra, with
 * pull-to-refresh and load-more on scroll. onCreate reads the action, builds the adapter and list,
 * subscribes to that action plus the follow and unfollow results, then either requests the first
 * page or restores saved rows and paging state. getFriends sends the action and current offset to
 * NetworkService, and receive takes the reply broadcast, drops it if its offset no longer matches,
 * then replaces or appends rows. onScroll decides when the next page is requested, with
 * mIsLoadingMore keeping scroll-driven requests from stacking up.
 */
package com.solbelix.jericho.activities.friends;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.FollowerListAdapter;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.font.CustomTextConstants;

import java.util.ArrayList;

public class FriendsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {

    /**
     * Returned as the adapter's tag, and compared with the "tag" extra of follow and unfollow
     * results so that only matching failures are toasted here.
     */
    public static final String TAG = "FacebookActivity";

    public static final String KEY_ACTION = "action";

    /**
     * Used both as the request action sent to NetworkService and as the broadcast action that
     * carries the friend list back.
     */
    private String mAction;

    private SwipeRefreshLayout mSwipeLayout;
    private FollowerListAdapter mListAdapter;
    private ListView mListView;

    private FrameLayout mLoadingProgressBar;
    private ProgressBar mProgressBarLoadMore;

    /**
     * Last scroll state seen; onScroll requests more only while it is not idle, so onScroll calls
     * made during layout alone start no load.
     */
    private int mCurrentScrollState;
    /**
     * Set when a scroll starts a page request and cleared by any reply for mAction, success or
     * failure.
     */
    private boolean mIsLoadingMore = false;
    private boolean mHasMoreToLoad = true;

    /**
     * Count of rows received so far, sent as the next request's offset; after two full pages of 30
     * rows it is 60.
     */
    private int mOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_follower);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // From M the themed getDrawable is used, from JELLY_BEAN_MR2 the resource id overload, and
        // older versions keep the default up indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(R.drawable.home_button);
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAction = extras.getString(KEY_ACTION);
            // Only these two actions set a title; any other action keeps the default one.
            if ("get_users_friends_facebook".equals(mAction)) {
                setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_facebook)));
            } else if ("get_users_friends_google".equals(mAction)) {
                setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_google_plus)));
            }
        }

        mListAdapter = new FollowerListAdapter(getBaseContext()) {

            @Override
            public String getTag() {
                return TAG;
            }
        };
        mListAdapter.setOnItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view's tag is read as the row position, so clicks on views without a tag do
                // nothing.
                if (v != null && v.getTag() != null) {
                    int position = (Integer) v.getTag();
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    intent.putExtra("id", mListAdapter.getItem(position).id);
                    startActivityForResult(intent, 1);
                }
            }
        });

        initUI();
        // Passes the actions that receive handles: the friend list action and the follow and
        // unfollow results.
        register(mAction, "post_following", "delete_following");
        // A fresh start shows the full-screen loader and requests the first page at offset 0.
        if (savedInstanceState == null) {
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            mOffset = 0;
            mHasMoreToLoad = true;
            getFriends();
        } else {
            // On recreation the rows, loader visibility and paging state come back from the bundle
            // and no request is sent.
            ArrayList<UserBean> objects = savedInstanceState.getParcelableArrayList("facebook_friends");
            if (objects != null) {
                mListAdapter.setObjects(objects);
            }
            // The saved value is a View visibility constant. Anything but VISIBLE, INVISIBLE
            // included, comes back as GONE.
            mLoadingProgressBar.setVisibility(savedInstanceState.getInt("mLoadingProgressBar", View.GONE) == View.VISIBLE ? View.VISIBLE : View.GONE);
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("mProgressBarLoadMore", View.GONE) == View.VISIBLE ? View.VISIBLE : View.GONE);
            mOffset = savedInstanceState.getInt("mOffset", 0);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }
    }

    private void initUI() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green, R.color.pull_to_refresh_grey,
                R.color.pull_to_refresh_green, R.color.pull_to_refresh_white);

        /* Init Footer */
        LinearLayout footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_load_more, null, false);
        // The load-more spinner lives in the list footer, which is added before setAdapter because
        // older ListView versions reject footers added afterwards.
        mProgressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);
        mLoadingProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.addFooterView(footerView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);
    }

    private void getFriends() {
        Intent intent = new Intent(getBaseContext(), NetworkService.class);
        intent.setAction(mAction);
        // Sent as a string; receive compares the reply's "offset" with Integer.toString(mOffset).
        intent.putExtra("offset", Integer.toString(mOffset));
        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The same key stores the rows whichever action was used.
        outState.putParcelableArrayList("facebook_friends", mListAdapter.getObjects());
        outState.putInt("mLoadingProgressBar", mLoadingProgressBar.getVisibility());
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        outState.putInt("mOffset", mOffset);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Slides back the opposite way to the entry transition set in onCreate.
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onRefresh() {
        mOffset = 0;
        // Cleared so scrolling asks for no further pages until the offset-0 reply sets it again.
        mHasMoreToLoad = false;
        getFriends();
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // The friend list reply; every reply clears the load-more flag and footer spinner
            // before its payload is checked.
            if(mAction.equals(action)){
                mIsLoadingMore = false;
                mProgressBarLoadMore.setVisibility(View.GONE);
                ArrayList<UserBean> objects = intent.getParcelableArrayListExtra("response");
                int errorCode = intent.getIntExtra("error", 0);
                String offset = intent.getStringExtra("offset");
                if (objects != null) {
                    // A reply for an offset that is no longer current is ignored; after a refresh
                    // resets mOffset to 0, a late reply for offset "30" is dropped.
                    if (Integer.toString(mOffset).equals(offset)) {
                        // Offset 0 replaces all rows and stops the refresh spinner; any later
                        // offset appends.
                        if (mOffset == 0) {
                            mOffset += objects.size();
                            mListAdapter.setObjects(objects);
                            if (mSwipeLayout != null) {
                                mSwipeLayout.setRefreshing(false);
                            }
                        } else {
                            mOffset += objects.size();
                            mListAdapter.addAll(objects);
                        }
                        // A page shorter than URLs.MAX_SIZE_30 is taken as the end of the list; a
                        // full page keeps loading enabled.
                        mHasMoreToLoad = objects.size() < URLs.MAX_SIZE_30 ? false : true;
                        mLoadingProgressBar.setVisibility(View.GONE);
                    }
                } else {
                    // A null list is a failure: spinners stop, loading stays enabled, and mOffset
                    // is unchanged, so the next request asks for the same page again.
                    mSwipeLayout.setRefreshing(false);
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mHasMoreToLoad = true;
                    ErrorCodes.showToast(context, errorCode);
                }
            } else if ("post_following".equals(action)) {
                // A missing error extra reads as ERROR_FOLLOW, not SUCCESS, so it still shows a toast.
                int errorCode = intent.getIntExtra("error", ErrorCodes.ERROR_FOLLOW);
                String tag = intent.getStringExtra("tag");
                // Only failures carrying this activity's TAG are shown, so follow errors raised
                // elsewhere toast nothing here.
                if (errorCode != ServiceHelper.SUCCESS) {
                    if ( TAG.equals(tag)) {
                        ErrorCodes.showToast(context, errorCode);
                    }
                }
            } else if ("delete_following".equals(action)) {
                int errorCode = intent.getIntExtra("error", ErrorCodes.ERROR_FOLLOW);
                String tag = intent.getStringExtra("tag");
                if (errorCode != ServiceHelper.SUCCESS) {
                    if ( TAG.equals(tag)) {
                        ErrorCodes.showToast(context, errorCode);
                    }
                }
            }

            // Any handled broadcast hides the full-screen loader, including follow results.
            if(mLoadingProgressBar.getVisibility() == View.VISIBLE){
                mLoadingProgressBar.setVisibility(View.GONE);
            }
        }
    }

    private void onLoadMore() {
        getFriends();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean loadMore = mHasMoreToLoad;

        // totalItemCount includes the footer, hence the minus one. With 10 rows (11 items) a load
        // needs more than 5 items reached; with 30 rows, first 5 and 8 visible leaves 31 - 13 = 18
        // below, under 20, so a load starts.
        if (totalItemCount - 1 <= 10) {
            loadMore = loadMore && (firstVisibleItem + visibleItemCount > 5);
        } else if (totalItemCount - 1 <= 20) {
            loadMore = loadMore && (firstVisibleItem + visibleItemCount > 10);
        } else {
            loadMore = loadMore && (totalItemCount - firstVisibleItem - visibleItemCount < 20);
        }

        // Starts a page only when none is in flight, more may exist and the user is actively
        // scrolling.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            onLoadMore();
        }
    }
}
