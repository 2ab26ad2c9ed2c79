/*
 * Shows the challenges of the user whose id arrives in the launching intent, and pages through
 * them by item offset. Requests go out as intents to NetworkService, and replies come back through
 * receive, which handles the same action name. mOffset, mHasMoreToLoad and mIsLoadingMore are the
 * state shared between the request side (onCreate, onRefresh, onScroll) and that reply handler. A
 * pull-to-refresh resets the offset to zero, and scrolling near the end of the list fetches the
 * next page. The list contents and the paging state survive recreation through
 * onSaveInstanceState.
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
import com.solbelix.jericho.adapters.challenge.ChallengeListAdapter;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.ShareUtils;
import com.solbelix.jericho.utils.font.CustomTextConstants;

import java.util.ArrayList;

public class UserChallengesActivity extends SocialActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = "UserChallengesActivity";
    private String mUserId;
    private ChallengeListAdapter mListAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mProgressBarLoadMore;
    private FrameLayout mOverlayEmpty;
    private FrameLayout mLoadingProgressBar;
    private ListView mListView;
    /**
     * True while a scroll-triggered page request is outstanding. onScroll sets it and every reply
     * for this action clears it, so scrolling cannot send a second page request before a reply
     * arrives.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Turns false once a page returns fewer than URLs.MAX_SIZE_10 items, which stops onScroll from
     * asking for more. A failed reply sets it back to true so that scrolling can retry.
     */
    private boolean mHasMoreToLoad = true;
    /**
     * Last state reported by onScrollStateChanged. Its initial value 0 equals SCROLL_STATE_IDLE,
     * so no load can start before the user first scrolls.
     */
    private int mCurrentScrollState;
    /**
     * Number of challenges received so far. It is sent as the offset of the next request, and the
     * reply echoes it back so receive can match the two; zero means the next reply replaces the
     * whole list.
     */
    private int mOffset;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_challenges);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // API 23 and up resolve the drawable against the current theme, and API 18 to 22 use the
        // resource-id overload. Older devices keep the default Up indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ab.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ab.setHomeAsUpIndicator(R.drawable.home_button);
        }
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // The adapter must exist before initUI runs, because initUI attaches it to the ListView.
        mListAdapter = new ChallengeListAdapter(this, TAG);
        initUI();

        // Registered with the same action string that loadChallenges sends, before the first
        // request goes out.
        register("get_challenges_user");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without extras, mUserId stays null and the request is sent without a usable id.
            mUserId = extras.getString("id");
            setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), extras.getString("users_name")));

        }

        // A fresh start shows the full-screen spinner and fetches the first page. After
        // recreation, the saved list, visibilities and paging state are restored instead, and no
        // request is sent.
        if (savedInstanceState == null) {
            mOffset = 0;
            mHasMoreToLoad = true;
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            loadChallenges();
        } else {
            ArrayList<ChallengeBean> challenges = savedInstanceState.getParcelableArrayList("challenges");
            if (challenges != null) {
                mListAdapter.setObjects(challenges);
            }
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("mProgressBarLoadMore", View.GONE));
            mOverlayEmpty.setVisibility(savedInstanceState.getInt("mOverlayEmpty", View.GONE));
            mOffset = savedInstanceState.getInt("mOffset", 0);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }
        // Any load-more that was pending before recreation is forgotten, so scrolling can trigger
        // a new one.
        mIsLoadingMore = false;
    }

    private void initUI() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_grey, R.color.pull_to_refresh_green, R.color.pull_to_refresh_white);

        // The footer is inflated without a parent and added before setAdapter, because older
        // ListView versions reject addFooterView once an adapter is set. It holds the load-more
        // spinner and counts as one extra row in onScroll.
        LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) footer.findViewById(R.id.load_more_progressBar);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.addFooterView(footer);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);

        mOverlayEmpty = (FrameLayout) findViewById(R.id.overlay_empty);
        mLoadingProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);
    }

    /**
     * The offset is sent as a string, and receive compares the echoed string with the current
     * mOffset to drop stale replies.
     */
    private void loadChallenges() {
        Intent intent = new Intent(this, NetworkService.class);
        intent.setAction("get_challenges_user");
        intent.putExtra("id", mUserId);
        intent.putExtra("offset", Integer.toString(mOffset));
        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putParcelableArrayList("challenges", mListAdapter.getObjects());
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        outState.putInt("mOverlayEmpty", mOverlayEmpty.getVisibility());
        outState.putInt("mOffset", mOffset);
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
            if ("get_challenges_user".equals(action)) {
                mIsLoadingMore = false;
                mProgressBarLoadMore.setVisibility(View.GONE);

                ArrayList<ChallengeBean> response = intent.getParcelableArrayListExtra("response");
                int error = intent.getIntExtra("error", 0);
                String offset = intent.getStringExtra("offset");

                if (response != null) {
                    // Drops replies whose offset no longer matches, such as a reply for offset 10
                    // that arrives after a pull-to-refresh has reset mOffset to 0.
                    if (Integer.toString(mOffset).equals(offset)) {
                        if (mOffset == 0) {
                            mOffset += response.size();
                            mListAdapter.setObjects(response);
                            if (mSwipeLayout != null) {
                                mSwipeLayout.setRefreshing(false);
                            }
                        } else {
                            mOffset += response.size();
                            mListAdapter.addAll(response);
                        }
                        // A full page of URLs.MAX_SIZE_10 items keeps paging on, and any shorter
                        // page ends it.
                        mHasMoreToLoad = response.size() >= URLs.MAX_SIZE_10;

                        // If mOffset is still zero here, the first page came back empty, so the
                        // empty overlay is shown.
                        if (mOffset == 0 && mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.VISIBLE);
                        } else if (mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.GONE);
                        }
                        if (mLoadingProgressBar != null) {
                            mLoadingProgressBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A null response counts as a failure: both spinners stop, paging is
                    // re-enabled so a scroll can retry, and the error code is shown as a toast.
                    // mOffset is unchanged, so the retry asks for the same page.
                    mSwipeLayout.setRefreshing(false);
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mHasMoreToLoad = true;
                    ErrorCodes.showToast(context, error);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        mOffset = 0;
        // Blocks scroll-triggered loads until the refresh reply arrives and resets this flag from
        // the page size.
        mHasMoreToLoad = false;
        loadChallenges();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 10 challenges plus the footer give totalItemCount 11, so the first rule applies
        // and a load starts once firstVisibleItem + visibleItemCount exceeds 5. With 30 challenges
        // (total 31), a load starts once fewer than 20 rows lie below the visible ones, e.g. at
        // first 5 and visible 7, since 31 - 5 - 7 = 19.
        boolean loadMore = mHasMoreToLoad;
        // the footer view counts as one item; short lists trigger loading earlier
        if (totalItemCount - 1 <= 10) {
            loadMore &= (firstVisibleItem + visibleItemCount) > (5);
        } else if (totalItemCount - 1 <= 20) {
            loadMore &= (firstVisibleItem + visibleItemCount) > (10);
        } else {
            loadMore &= (totalItemCount - firstVisibleItem - visibleItemCount) < (20);
        }
        // Requires an active scroll and no request already outstanding, so the calls made while
        // the list is laid out never send a request.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            loadChallenges();
        }
    }

    /**
     * Click handler that reads the row position from the view's tag. The current user's own
     * challenge gets the general share content; anyone else's gets image or video content
     * depending on the challenge type, and every type other than BeanUtils.TYPE_IMAGE is shared as
     * video.
     */
    public void share(View v) {
        if (v != null && v.getTag() != null) {
            int position = (int) v.getTag();
            ChallengeBean challenge = mListAdapter.getItem(position);
            SessionManager session = SessionManager.getInstance(getBaseContext());
            boolean mine = challenge.userCreator.id.equals(session.getUserID());

            if (mine) {
                show(ShareUtils.getChallenge(challenge));
            } else {
                boolean isImage = challenge.type == BeanUtils.TYPE_IMAGE;
                if (isImage) {
                    show(ShareUtils.getChallengeImage(challenge));
                } else {
                    show(ShareUtils.getChallengeVideo(challenge));
                }
            }
        }
    }

}
