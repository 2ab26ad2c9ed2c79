/*
 * Shows the solutions submitted for one challenge in a pull-to-refresh list that loads more pages
 * as the user scrolls. Each request is an intent to NetworkService carrying the challenge id and a
 * timestamp cursor, and replies arrive in receive, which applies them only when the echoed
 * timestamp still equals mTimestamp. A cursor of zero means the first page, so the adapter is
 * replaced rather than appended; afterwards the cursor moves to the time of the last item
 * received. List contents, cursor and overlay state are saved in the bundle, so recreation
 * restores the list without refetching.
 */
package com.solbelix.jericho.activities.challenge;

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

/**
 * SolvedByActivity:
 *  Displays list of solved by solutions for a challenge
 *
 */
public class SolvedByActivity extends SocialActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    public static final String TAG = "SolvedByActivity";

    /**
     * Intent extra key for the challenge name, which onCreate uses as the action bar title.
     */
    public static final String CHALLENGE_NAME = "challenge_name";

    /**
     * Used both as the action of the request sent to NetworkService and as the broadcast action
     * matched in receive to pick out the list reply.
     */
    private final String ACTION = "get_feed_solved_by";

    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    private SolutionListAdapter mListAdapter;
    private ProgressBar mProgressBarLoadMore;
    private FrameLayout mOverlayEmpty;
    private FrameLayout mLoadingProgressBar;
    private int mChallengeId;

    /**
     * Paging cursor: 0 requests the first page, otherwise the date of the last solution shown.
     */
    private long mTimestamp;
    /**
     * Set when a page request starts and cleared in receive, so onScroll cannot start a second
     * request while one is pending.
     */
    private boolean mIsLoadingMore = false;
    private boolean mHasMoreToLoad = true;
    /**
     * Last scroll state from onScrollStateChanged; onScroll ignores callbacks while it is idle.
     */
    private int mCurrentScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_solutions);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        final ActionBar ab = getSupportActionBar();

        // Below JELLY_BEAN_MR2 neither branch runs, so the default Up indicator is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ab.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Show the Up button in the action bar.
            ab.setHomeAsUpIndicator(R.drawable.home_button);
        }

        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // getTag returns TAG, the same string receive compares with the tag extra of vote results
        // before showing an error.
        mListAdapter = new SolutionListAdapter(this) {
            @Override
            public String getTag() {
                return SolvedByActivity.TAG;
            }
        };

        mListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row view's tag holds its adapter position, which picks the solution passed
                // to SolutionActivity.
                if (v != null && v.getTag() != null) {
                    int i = (Integer) v.getTag();
                    Intent intent = new Intent(SolvedByActivity.this.getBaseContext(), SolutionActivity.class);
                    SolutionBean item = mListAdapter.getItem(i);
                    intent.putExtra("solution", item);
                    startActivityForResult(intent, 1);
                }
            }
        });

        // Must run before the restore branch below, because it assigns the progress bar and
        // overlay views that branch sets.
        initUI();

        register(ACTION, "post_vote_up", "delete_vote_up", "post_vote_down", "delete_vote_down");

        Bundle extras = getIntent().getExtras();
        // Without extras, mChallengeId stays 0 and no title is set.
        if (extras != null) {
            mChallengeId = extras.getInt("challenge_id");
            setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), extras.getString(CHALLENGE_NAME)));
        }

        // for deleting from preferences if started from notification launched app
        String action = getIntent().getAction();
        int notificationId = getIntent().getIntExtra("notification_app_id", 0);
        // A notification id of 0 is the default when the extra is absent, so prefs are cleared
        // only for a real id with the matching action.
        if (action != null && action.equals("com.solbelix.jericho.DELETE_PREFS") && notificationId != 0) {
            NotificationReceiver.clearPrefs(getBaseContext(), notificationId);
        }

        // On a fresh start the cursor is reset and the full-screen spinner stays up until receive
        // hides it.
        if (savedInstanceState == null) {
            mTimestamp = 0l;
            mHasMoreToLoad = true;
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            loadSolutions();
        } else {
            ArrayList<SolutionBean> adapterList = savedInstanceState.getParcelableArrayList("solvedChallenges");
            if (adapterList != null) {
                mListAdapter.setObjects(adapterList);
            }
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("mProgressBarLoadMore", View.GONE));
            mOverlayEmpty.setVisibility(savedInstanceState.getInt("mOverlayEmpty", View.GONE));
            mTimestamp = savedInstanceState.getLong("mTimestamp", 0l);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }

        // Cleared after both paths, so paging is allowed after recreation even if a request was
        // pending before it.
        mIsLoadingMore = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // save adapter list state
        outState.putParcelableArrayList("solvedChallenges", (ArrayList) mListAdapter.getObjects());

        // save progress bar visibility state
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        // Visibility is stored as its View constant and restored with GONE as the default.
        outState.putInt("mOverlayEmpty", mOverlayEmpty.getVisibility());

        // save timestamp
        outState.putLong("mTimestamp", mTimestamp);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        // A zero cursor makes the reply replace the list, and clearing mHasMoreToLoad stops scroll
        // paging until that reply sets it again.
        mTimestamp = 0l;
        mHasMoreToLoad = false;
        loadSolutions();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean loadMore = mHasMoreToLoad;

        // totalItemCount includes the footer, hence the minus one. With 10 solutions, 11 - 1 = 10,
        // so paging starts once more than 5 rows are past the top. With 30 solutions and first=5,
        // visible=8, 31 - 5 - 8 = 18 < 20, so paging starts.
        if ((totalItemCount - 1) <= 10) {
            loadMore &= ((firstVisibleItem + visibleItemCount) > 5);
        } else if ((totalItemCount - 1) <= 20) {
            loadMore &= ((firstVisibleItem + visibleItemCount) > 10);
        } else {
            loadMore &= ((totalItemCount - firstVisibleItem - visibleItemCount) < 20);
        }

        // The flag is set before the request so later scroll callbacks in the same gesture do not
        // repeat it.
        if (!mIsLoadingMore && loadMore && (mCurrentScrollState != SCROLL_STATE_IDLE)) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            onLoadMore();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the activity instead of navigating to a parent.
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void initUI() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green, R.color.pull_to_refresh_grey, R.color.pull_to_refresh_green, R.color.pull_to_refresh_white);

        // The footer holding the load-more spinner is inflated without a parent because
        // addFooterView attaches it.
        LinearLayout footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);

        mListView = (ListView) findViewById(R.id.listView);
        // Added before setAdapter, which older ListView versions require for a footer to appear.
        mListView.addFooterView(footerView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);

        mOverlayEmpty = (FrameLayout) findViewById(R.id.overlay_no_solutions);

        mLoadingProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);
    }

    @Override
    public void receive(Context context, Intent intent) {
        final String action = intent.getAction();
        int err;
        String requestTs, localTs;

        if (action != null) {
            if (ACTION.equals(action)) {
                // The loading flag and footer spinner are cleared for every list reply, including
                // stale ones ignored below.
                mIsLoadingMore = false;
                mProgressBarLoadMore.setVisibility(View.GONE);
                ArrayList<SolutionBean> array = intent.getParcelableArrayListExtra("response");
                err = intent.getIntExtra("error", 0);
                requestTs = intent.getStringExtra("timestamp");

                if (array != null) {
                    localTs = Long.toString(mTimestamp);
                    // Drops replies for an outdated cursor. If a refresh sets the cursor to 0
                    // while a page tagged "1500" is pending, that page no longer matches and is
                    // discarded.
                    if (localTs.equals(requestTs)) {
                        if (mTimestamp == 0) {
                            mListAdapter.setObjects(array);

                            if (mSwipeLayout != null) {
                                mSwipeLayout.setRefreshing(false);
                            }
                        } else {
                            mListAdapter.addAll(array);
                        }

                        if (array.size() > 0) {
                            // The next request continues from the date of the last item in this
                            // page.
                            mTimestamp = array.get(array.size() - 1).time.date;
                        }
                        // Only a full page suggests more data. With MAX_SIZE_10 results paging
                        // continues, but 7 results stop it.
                        mHasMoreToLoad = array.size() >= URLs.MAX_SIZE_10;

                        // The cursor is still 0 only when the first page was empty, so that is
                        // when the empty overlay is shown.
                        if (mTimestamp == 0 && mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.VISIBLE);
                        } else if (mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.GONE);
                        }

                        mLoadingProgressBar.setVisibility(View.GONE);
                    }
                } else {
                    // A null response is a failure. mHasMoreToLoad is set true so scrolling can
                    // retry, and the toast shows the error code, 0 if none was sent.
                    mSwipeLayout.setRefreshing(false);
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mHasMoreToLoad = true;
                    ErrorCodes.showToast(context, err);
                }
            } else if ("post_vote_up".equals(action) || "post_vote_down".equals(action)) {
                // The default applies when the reply carries no error extra, so a missing code is
                // still shown as a voting error.
                err = intent.getIntExtra("error", ErrorCodes.ERROR_VOTING);
                String tag = intent.getStringExtra("tag");

                // Only errors for requests tagged by this activity are shown. Any code other than
                // SUCCESS is reported, including the default used when the extra is missing.
                if (err != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                    ErrorCodes.showToast(context, err);
                }
            } else if ("delete_vote_up".equals(action) || "delete_vote_down".equals(action)) {
                // Same check as above, with the unvoting error as the default.
                err = intent.getIntExtra("error", ErrorCodes.ERROR_UNVOTING);
                String tag = intent.getStringExtra("tag");

                if (err != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                    ErrorCodes.showToast(context, err);
                }
            }
        }
    }

    public void onLoadMore() {
        loadSolutions();
    }

    protected void loadSolutions() {
        Intent intent = new Intent(this, NetworkService.class);
        intent.setAction(ACTION);
        intent.putExtra("id", mChallengeId);
        // The cursor is sent as a string, the same form receive compares with the echoed
        // timestamp.
        intent.putExtra("timestamp", Long.toString(mTimestamp));

        startService(intent);
    }

    public void share(View v) {
        if (v != null && v.getTag() != null) {
            int i = (Integer) v.getTag();
            SolutionBean bean = mListAdapter.getItem(i);
            SessionManager sessionManager = SessionManager.getInstance(getBaseContext());

            // Your own solution is shared with the plain solution payload; anyone else's is shared
            // as an image or a video depending on the challenge type.
            if (bean.user.id.equals(sessionManager.getUserID())) {
                show(ShareUtils.getSolution(bean));
            } else {
                // challenge type 1 is a photo challenge
                boolean isImage = bean.challenge.type == BeanUtils.TYPE_IMAGE;
                if (isImage) {
                    show (ShareUtils.getSolutionImage(bean));
                } else {
                    show (ShareUtils.getSolutionVideo(bean));
                }
            }
        }
    }
}
