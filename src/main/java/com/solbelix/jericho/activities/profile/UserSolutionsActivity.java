/*
 * Shows the solutions posted by the user whose id arrives in the launching intent, and pages
 * through them by time rather than by offset: each request carries the date of the last solution
 * received plus a page-size limit. Requests go to NetworkService as intents. receive handles the
 * feed reply as well as the vote and unvote replies, and for the vote replies it only reports
 * errors. mTimestamp, mHasMoreToLoad and mIsLoadingMore are shared between the request side
 * (onCreate, onRefresh, onScroll) and receive. Tapping a row opens SolutionActivity for that
 * solution, and the list and paging state survive recreation through onSaveInstanceState.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.SocialActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.adapters.SolutionListAdapter;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.notifications.NotificationReceiver;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.ShareUtils;
import com.solbelix.jericho.utils.font.CustomTextConstants;

import java.util.ArrayList;

public class UserSolutionsActivity extends SocialActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = "UserSolutionsActivity";
    /**
     * The same string is used both for the request and to recognise its reply in receive.
     */
    private final String ACTION = "get_feed_user";
    private String mUserId;
    private SolutionListAdapter mListAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mProgressBarLoadMore;
    private FrameLayout mOverlayEmpty;
    private FrameLayout mLoadingProgressBar;
    private ListView mListView;
    /**
     * Set when onScroll sends a page request and cleared by any feed reply, so only one
     * scroll-triggered request is outstanding at a time.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Turns false once a page holds fewer than URLs.MAX_SIZE_10 solutions, and turns true again
     * after a failed reply so that scrolling can retry.
     */
    private boolean mHasMoreToLoad = true;
    private int mCurrentScrollState;
    /**
     * Paging cursor. Zero asks for the newest page and makes the next reply replace the list;
     * otherwise it holds the date of the last solution shown, and the reply echoes it back so
     * receive can match the two.
     */
    private long mTimestamp;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_solutions);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ab.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ab.setHomeAsUpIndicator(R.drawable.home_button);
        }
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // getTag reports this activity's TAG, the same string that receive compares against the
        // tag extra of vote replies.
        mListAdapter = new SolutionListAdapter(this) {
            @Override
            public String getTag() {
                return UserSolutionsActivity.TAG;
            }
        };
        // Row clicks read the position from the clicked view's tag and pass that SolutionBean to
        // SolutionActivity.
        mListAdapter.setOnItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view != null && view.getTag() != null) {
                    int position = (int) view.getTag();
                    Intent intent = new Intent(getBaseContext(), SolutionActivity.class);
                    intent.putExtra("solution", mListAdapter.getItem(position));
                    startActivityForResult(intent, 1);
                }
            }
        });
        initUI();

        // The vote actions are registered alongside the feed action so that receive can report
        // vote failures that belong to this screen.
        register(ACTION, "post_vote_up", "delete_vote_up", "post_vote_down", "delete_vote_down");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mUserId = extras.getString("id");
            setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), extras.getString("users_name")));
        }

        // When the activity is launched with the DELETE_PREFS action and a nonzero notification
        // id, NotificationReceiver.clearPrefs is called for that id. A missing id reads as 0 and
        // skips the call.
        String action = getIntent().getAction();
        int notificationId = getIntent().getIntExtra("notification_app_id", 0);
        if (action != null && action.equals("com.solbelix.jericho.DELETE_PREFS") && notificationId != 0) {
            NotificationReceiver.clearPrefs(getBaseContext(), notificationId);
        }

        // A fresh start shows the full-screen spinner and requests the newest page. After
        // recreation, the saved list, visibilities and cursor are restored, and no request is
        // sent.
        if (savedInstanceState == null) {
            mTimestamp = 0;
            mHasMoreToLoad = true;
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            loadSolutions();
        } else {
            ArrayList<SolutionBean> solutions = savedInstanceState.getParcelableArrayList("solvedChallenges");
            if (solutions != null) {
                mListAdapter.setObjects(solutions);
            }
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("mProgressBarLoadMore", View.GONE));
            mOverlayEmpty.setVisibility(savedInstanceState.getInt("mOverlayEmpty", View.GONE));
            mTimestamp = savedInstanceState.getLong("mTimestamp", 0);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }
        mIsLoadingMore = false;
    }

    private void initUI() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_grey, R.color.pull_to_refresh_green, R.color.pull_to_refresh_white);

        // The footer is added before setAdapter, because older ListView versions reject
        // addFooterView once an adapter is set. It holds the load-more spinner and counts as one
        // extra row in onScroll.
        LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.addFooterView(footer);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);

        mOverlayEmpty = (FrameLayout) findViewById(R.id.overlay_no_solutions);
        mLoadingProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);
    }

    /**
     * Sends the user id, a page limit of URLs.MAX_SIZE_10 and the cursor, all as strings. receive
     * matches the echoed timestamp string against mTimestamp.
     */
    protected void loadSolutions() {
        Intent intent = new Intent(this, NetworkService.class);
        intent.setAction(ACTION);
        intent.putExtra("id", mUserId);
        intent.putExtra("limit", Integer.toString(URLs.MAX_SIZE_10));
        intent.putExtra("timestamp", Long.toString(mTimestamp));
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is saved under the key solvedChallenges, which is the key onCreate reads back.
        outState.putParcelableArrayList("solvedChallenges", mListAdapter.getObjects());
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        outState.putInt("mOverlayEmpty", mOverlayEmpty.getVisibility());
        outState.putLong("mTimestamp", mTimestamp);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (ACTION.equals(action)) {
                mIsLoadingMore = false;
                mProgressBarLoadMore.setVisibility(View.GONE);

                ArrayList<SolutionBean> response = intent.getParcelableArrayListExtra("response");
                int error = intent.getIntExtra("error", 0);
                String timestamp = intent.getStringExtra("timestamp");

                if (response != null) {
                    // Ignores stale replies, such as a page requested with an older cursor or one
                    // sent before a pull-to-refresh reset mTimestamp to 0.
                    if (Long.toString(mTimestamp).equals(timestamp)) {
                        if (mTimestamp == 0) {
                            mListAdapter.setObjects(response);
                            if (mSwipeLayout != null) {
                                mSwipeLayout.setRefreshing(false);
                            }
                        } else {
                            mListAdapter.addAll(response);
                        }

                        // The cursor moves to the date of the last solution in the page: a page
                        // ending with a solution dated D makes the next request send D. An empty
                        // page leaves the cursor unchanged, and with fewer than MAX_SIZE_10 items
                        // paging stops anyway.
                        int size = response.size();
                        if (size > 0) {
                            mTimestamp = response.get(size - 1).time.date;
                        }
                        mHasMoreToLoad = response.size() >= URLs.MAX_SIZE_10;

                        // If mTimestamp is still zero here, the first page was empty, so the empty
                        // overlay is shown; any accepted page that moves the cursor hides it.
                        if (mTimestamp == 0 && mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.VISIBLE);
                        } else if (mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.GONE);
                        }
                        // The full-screen spinner is hidden after each accepted page; a stale
                        // reply leaves it as it is.
                        mLoadingProgressBar.setVisibility(View.GONE);
                    }
                } else {
                    // A null response counts as a failure: both spinners stop, paging is
                    // re-enabled so a scroll can retry with the unchanged cursor, and the error
                    // code is shown as a toast.
                    mSwipeLayout.setRefreshing(false);
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mHasMoreToLoad = true;
                    ErrorCodes.showToast(context, error);
                }
            } else if ("post_vote_up".equals(action) || "post_vote_down".equals(action)) {
                // A missing error extra falls back to a value other than SUCCESS, so a tagged reply
                // without one still shows a toast.
                int error = intent.getIntExtra("error", ErrorCodes.ERROR_VOTING);
                String tag = intent.getStringExtra("tag");

                // Only SUCCESS is no error. Only replies tagged with this activity's TAG raise a
                // toast, so votes cast from other screens stay silent.
                if (error != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                    ErrorCodes.showToast(context, error);
                }
            } else if ("delete_vote_up".equals(action) || "delete_vote_down".equals(action)) {
                int error = intent.getIntExtra("error", ErrorCodes.ERROR_UNVOTING);
                String tag = intent.getStringExtra("tag");

                if (error != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                    ErrorCodes.showToast(context, error);
                }
            }
        }
    }


    @Override
    public void onRefresh() {
        mTimestamp = 0;
        // Keeps scrolling from requesting more until the refresh reply arrives and recomputes this
        // flag from the page size.
        mHasMoreToLoad = false;
        loadSolutions();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 15 solutions plus the footer give totalItemCount 16, so the middle rule applies
        // and loading starts once firstVisibleItem + visibleItemCount passes 10, i.e. when rows 0
        // to 10 are in view. With 40 solutions (total 41), loading starts once fewer than 20 rows
        // remain below the visible ones.
        boolean loadMore = mHasMoreToLoad;
        // the footer view counts as one item; short lists trigger loading earlier
        if (totalItemCount - 1 <= 10) {
            loadMore &= (firstVisibleItem + visibleItemCount) > (5);
        } else if (totalItemCount - 1 <= 20) {
            loadMore &= (firstVisibleItem + visibleItemCount) > (10);
        } else {
            loadMore &= (totalItemCount - firstVisibleItem - visibleItemCount) < (20);
        }
        // Loads only during an active scroll with no request outstanding. The initial scroll state
        // is idle (0), so the calls made during layout never send a request.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            loadSolutions();
        }
    }

    /**
     * Click handler that reads the row position from the view's tag. A solution by the current
     * user gets the general share content; another user's gets image or video content depending on
     * the type of the solution's challenge, and every non-image type is shared as video.
     */
    public void share(View v) {
        if (v != null && v.getTag() != null) {
            int position = (int) v.getTag();
            SolutionBean solution = mListAdapter.getItem(position);
            SessionManager session = SessionManager.getInstance(getBaseContext());
            boolean mine = solution.user.id.equals(session.getUserID());

            if (mine) {
                show(ShareUtils.getSolution(solution));
            } else {
                boolean isImage = solution.challenge.type == BeanUtils.TYPE_IMAGE;
                if (isImage) {
                    show(ShareUtils.getSolutionImage(solution));
                } else {
                    show(ShareUtils.getSolutionVideo(solution));
                }
            }
        }
    }

}
