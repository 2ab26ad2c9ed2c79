/*
 * Shows a paged list of solutions that are fetched by a background service and delivered back as
 * local broadcasts. onCreate fills the adapter from a per-feed SharedPreferences cache and
 * registers a receiver for the feed action plus the vote and delete actions. loadSolutions sends
 * the cursor mTimestamp as the "timestamp" extra, and receive accepts only a reply whose echoed
 * timestamp matches it. With a cursor of 0 the reply replaces the list and rewrites the cache; any
 * other cursor appends, and the last item's date becomes the next cursor. Swipe-to-refresh resets
 * the cursor to 0, and scrolling near the end asks for the next page.
 */
package com.solbelix.jericho.fragments.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.adapters.SolutionListAdapter;
import com.solbelix.jericho.fragments.SocialFragment;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.ShareUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class BaseFeedsFragment extends SocialFragment
        implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * The cache file is TAG + PREFS_NAME, so each feed gets its own file, for example
     * "HotFragmentFeed", holding the JSON list under PREFS_KEY.
     */
    protected final String PREFS_NAME = "Feed";
    protected final String PREFS_KEY = "Feed";

    /**
     * Set when a scroll starts a page request and cleared when any feed reply arrives, so only one
     * load-more request is out at a time.
     */
    protected boolean mIsLoadingMore = false;
    /**
     * False after a page shorter than URLs.MAX_SIZE_10 and while a refresh is pending; true again
     * after a failure.
     */
    protected boolean mHasMoreToLoad = true;

    /**
     * TAG names the cache file, tags the adapter and filters vote replies. ACTION is both the
     * service request action and the reply broadcast action.
     */
    protected final String TAG, ACTION;

    /**
     * Holds the latest value from onScrollStateChanged. onScroll pages only while this is not
     * idle, so onScroll calls made during layout on a resting list start no request.
     */
    private int mCurrentScrollState;

    protected SwipeRefreshLayout mSwipeLayout;
    protected ListView mListView;

    protected SolutionListAdapter mListAdapter;

    protected FrameLayout mLoadingProgressBar;
    protected FrameLayout mOverlayEmpty;
    protected ProgressBar mProgressBarLoadMore;

    protected NetworkReceiver mBroadcastReceiver;

    /**
     * Paging cursor: 0 asks for the first page, and any other value is the date of the last item
     * received. It travels as a decimal string and comes back in the reply.
     */
    protected long mTimestamp;

    protected BaseFeedsFragment(String tag, String action) {
        super();

        TAG = tag;
        ACTION = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds the list with the cached feed so items show before the network replies. The getTag
        // override hands this feed's TAG to the adapter.
        mListAdapter = new SolutionListAdapter(getActivity(), loadFeedFromCache()) {

            @Override
            public String getTag() {
                return BaseFeedsFragment.this.TAG;
            }
        };
        mListAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    // Item views carry their adapter position as an Integer tag, which selects the
                    // solution passed to SolutionActivity under "solution".
                    int position = (Integer) v.getTag();

                    Intent detailsIntent = new Intent(getActivity(), SolutionActivity.class);
                    detailsIntent.putExtra("solution", mListAdapter.getItem(position));
                    startActivityForResult(detailsIntent, 1);
                }
            }

        });

        // One receiver covers the feed reply and the vote results. The base receive has no branch
        // for "delete_solution"; HomeFragment handles it.
        register(ACTION,
                "post_vote_up", "delete_vote_up",
                "post_vote_down", "delete_vote_down",
                "delete_solution");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_solution, container, false);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_grey, R.color.pull_to_refresh_green, R.color.pull_to_refresh_white);

        // The footer holds the load-more spinner. Because it is a list row, onScroll has to count
        // it in totalItemCount.
        LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.footer_load_more, null, false);

        mProgressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);

        mListView = (ListView) rootView.findViewById(R.id.listView);
        // The footer is added before setAdapter, which list views before API 19 require.
        mListView.addFooterView(footerView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);

        mOverlayEmpty = (FrameLayout) rootView.findViewById(R.id.overlay_no_solutions);
        mLoadingProgressBar = (FrameLayout) rootView.findViewById(R.id.loading_progressBar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh start fetches the first page. A restore takes the list and paging state from the
        // bundle and refetches only when that list is empty.
        if (savedInstanceState == null) {
            mTimestamp = 0L;
            mHasMoreToLoad = true;
            loadSolutions();
        } else {
            // This key must match the one written in onSaveInstanceState.
            ArrayList<SolutionBean> solutions = savedInstanceState.getParcelableArrayList("solvedChallenges");

            if (solutions != null) {
                mListAdapter.setObjects(solutions);
            }

            // Restored visibility is reduced to VISIBLE or GONE, so any other saved value, such as
            // INVISIBLE, comes back as GONE.
            mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("mProgressBarLoadMore", View.GONE)
                    == View.VISIBLE ? View.VISIBLE : View.GONE);
            mOverlayEmpty.setVisibility(savedInstanceState.getInt("mOverlayEmpty", View.GONE) == View.VISIBLE ? View.VISIBLE : View.GONE);

            mTimestamp = savedInstanceState.getLong("mTimestamp", 0L);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }

        // Any request started before recreation is not waited on, so scroll paging is unblocked
        // here.
        mIsLoadingMore = false;

        // The full-screen spinner appears only when neither the cache nor the saved state supplied
        // items. The first page's reply hides it.
        if (mListAdapter.getCount() == 0) {
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            // A fresh start has already called loadSolutions above, so only a restore with an
            // empty list fetches here.
            if (savedInstanceState != null) {
                loadSolutions();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("solvedChallenges", mListAdapter.getObjects());
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        outState.putInt("mOverlayEmpty", mOverlayEmpty.getVisibility());

        outState.putLong("mTimestamp", mTimestamp);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);

        super.onSaveInstanceState(outState);
    }

    /**
     * NetworkReceiver calls this for every registered action, and subclasses may override it.
     */
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (ACTION.equals(action)) {
            // Every feed reply clears the flag, whether it succeeded or failed, so scrolling can
            // request again.
            mIsLoadingMore = false;

            final ArrayList<SolutionBean> result = intent.getParcelableArrayListExtra("response");
            final int error = intent.getIntExtra("error", 0);
            final String timestamp = intent.getStringExtra("timestamp");

            if (result != null) {

                // Ignore responses that belong to an outdated request
                if (Long.toString(mTimestamp).equals(timestamp)) {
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

                    // An empty page leaves the cursor unchanged, so an empty first page keeps it
                    // at 0.
                    if (result.size() > 0) {
                        // Items dated 900 down to 500 set the cursor to 500, and the next request
                        // asks from there.
                        mTimestamp = result.get(result.size() - 1).time.date;
                    }

                    // A full page allows another request. If the feed ends exactly on a full page,
                    // the next reply is empty, its size 0 is below the limit, and paging stops.
                    mHasMoreToLoad = result.size() >= URLs.MAX_SIZE_10;

                    // The empty overlay shows only when the cursor is still 0 after a reply, that
                    // is, when the first page came back empty.
                    if (mTimestamp == 0 && mOverlayEmpty != null) {
                        mOverlayEmpty.setVisibility(View.VISIBLE);
                    } else if (mOverlayEmpty != null) {
                        mOverlayEmpty.setVisibility(View.GONE);
                    }

                    if (mLoadingProgressBar != null) {
                        mLoadingProgressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // A missing response list means the request failed, and error carries its code.
                loadFailed(context, error);
            }
        } else if ("post_vote_up".equals(action) ||
                "post_vote_down".equals(action)) {

            final int error = intent.getIntExtra("error", ErrorCodes.ERROR_VOTING);
            final String tag = intent.getStringExtra("tag");

            // SUCCESS means no error. The tag check limits toasts to votes cast from this feed. A
            // missing error extra falls back to ERROR_VOTING, which is shown.
            if (error != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                ErrorCodes.showToast(context, error);
            }
        } else if ("delete_vote_up".equals(action) ||
                "delete_vote_down".equals(action)) {

            final int error = intent.getIntExtra("error", ErrorCodes.ERROR_UNVOTING);
            final String tag = intent.getStringExtra("tag");

            // Same rule for vote removal, with ERROR_UNVOTING as the fallback.
            if (error != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                ErrorCodes.showToast(context, error);
            }
        }
    }

    /**
     * A feed request failed: the spinners stop, paging, which a refresh turned off, is allowed
     * again, and the error shows.
     */
    protected void loadFailed(Context context, int error) {
        // Setting this true lets the next scroll retry the same page, because the cursor has not
        // changed.
        mHasMoreToLoad = true;
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
        }
        if (mProgressBarLoadMore != null) {
            mProgressBarLoadMore.setVisibility(View.GONE);
        }
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.setVisibility(View.GONE);
        }
        ErrorCodes.showToast(context, error);
    }

    @Override
    public void onRefresh() {
        // With the cursor at 0, the reply replaces the whole list and rewrites the cache.
        mTimestamp = 0;
        // Blocks scroll paging until the first page arrives; receive then sets it again from the
        // page size, or to true when the request failed.
        mHasMoreToLoad = false;
        loadSolutions();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 15 items plus the footer (total 16), a request needs more than 10 rows
        // scrolled into view. With 40 items (total 41), it needs fewer than 20 rows left below the
        // visible ones.
        boolean loadMore = mHasMoreToLoad;

        // totalItemCount includes the footer view
        if ((totalItemCount - 1) <= 10) {
            loadMore &= (firstVisibleItem + visibleItemCount > 5);
        } else if ((totalItemCount - 1) <= 20) {
            loadMore &= (firstVisibleItem + visibleItemCount > 10);
        } else {
            loadMore &= ((totalItemCount - firstVisibleItem - visibleItemCount) < 20);
        }

        // Three conditions gate a request: none is pending, the position and paging checks pass,
        // and the user is scrolling.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            onLoadMore();
        }
    }

    /**
     * Registers one new receiver for every given action with the activity's LocalBroadcastManager.
     * unregister removes the receiver stored last.
     */
    public void register(String... broadcastActions) {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : broadcastActions) {
            intentFilter.addAction(action);
        }
        mBroadcastReceiver = new NetworkReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    public void unregister() {
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so broadcasts stop reaching the fragment once
        // it is destroyed.
        unregister();
    }

    /**
     * Forwards to receive, so a subclass that overrides receive handles the broadcasts itself.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            receive(context, intent);
        }
    }

    /**
     * Uses the same request as a first load; the cursor left by the last reply selects the next
     * page.
     */
    public void onLoadMore() {
        loadSolutions();
    }

    protected void saveFeedToCache(ArrayList<SolutionBean> feed) {
        // Only fields marked with @Expose are written. loadFeedFromCache builds the same Gson, so
        // saving and loading see the same fields.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // Skipped when the fragment is detached. apply writes the preferences asynchronously.
        if (getActivity() != null) {
            SharedPreferences preferencesReader = getActivity()
                    .getSharedPreferences(TAG + PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferencesReader.edit();

            prefsEditor.putString(PREFS_KEY, gson.toJson(feed));
            prefsEditor.apply();
        }
    }

    protected ArrayList<SolutionBean> loadFeedFromCache() {
        SharedPreferences preferencesReader = getActivity()
                .getSharedPreferences(TAG + PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when nothing is cached, which yields an empty list below.
        String result = preferencesReader.getString(PREFS_KEY, null);

        ArrayList<SolutionBean> feed;

        if(result != null) {
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();

            // The TypeToken keeps the generic element type, so Gson builds SolutionBean objects.
            feed = gson.fromJson(result, new TypeToken<ArrayList<SolutionBean>>() {
            }.getType());
        } else {
            feed = new ArrayList<SolutionBean>();
        }

        return feed;
    }

    protected void loadSolutions() {
        Intent intent = new Intent(getActivity(), NetworkService.class);
        intent.setAction(ACTION);
        // The service echoes this string back in the reply, and receive uses it to match replies
        // to requests.
        intent.putExtra("timestamp", Long.toString(mTimestamp));

        getActivity().startService(intent);
    }

    /**
     * The view's Integer tag picks the item. The owner shares the solution itself; anyone else
     * shares it as an image or a video, by the challenge type.
     */
    public void share(View view) {
        if (view != null && view.getTag() != null) {
            int position = (Integer) view.getTag();
            SolutionBean solution = mListAdapter.getItem(position);
            SessionManager sessionManager = SessionManager.getInstance(getActivity());

            boolean isOwner = solution.user.id.equals(sessionManager.getUserID());
            boolean isPhoto = solution.challenge.type == BeanUtils.TYPE_IMAGE;

            if (isOwner) {
                show(ShareUtils.getSolution(solution));
            } else if (isPhoto) {
                show(ShareUtils.getSolutionImage(solution));
            } else {
                show(ShareUtils.getSolutionVideo(solution));
            }
        }
    }
}
