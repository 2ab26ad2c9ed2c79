/*
 * Shows a paged list of challenges, loaded through a background service and filled from local
 * broadcasts. onCreate builds the adapter and registers a receiver for the subclass's action.
 * loadChallenges sends that action with the current offset to NetworkService, and receive takes a
 * reply only when its "offset" extra matches mOffset: offset 0 replaces the list, and any other
 * offset appends to it. Pull-to-refresh resets the offset, and scrolling near the end calls
 * onLoadMore; mOffset, mHasMoreToLoad and mIsLoadingMore are the shared state that decides when a
 * request may be sent. The list, footer and overlay visibility and the paging state are saved to
 * the Bundle and restored in onActivityCreated.
 */
package com.solbelix.jericho.fragments.challenges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.solbelix.jericho.adapters.challenge.ChallengeListAdapter;
import com.solbelix.jericho.fragments.SocialFragment;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.ShareUtils;

import java.util.ArrayList;

/**
 * Subclasses pass a tag, which is handed to the adapter and which, when it is "TodayFragment",
 * also turns on the solved-challenge check, and an action, which names both the service request
 * and the reply broadcast.
 */
public abstract class BaseChallengeFragment extends SocialFragment
        implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = "BaseChallengeFragment";

    /* Challenges */
    private String mTag;
    /**
     * Created in onCreate, before any view exists; it holds the items that are saved to and
     * restored from the Bundle.
     */
    protected ChallengeListAdapter mListAdapter;

    /* UI */
    protected SwipeRefreshLayout mSwipeLayout;
    protected ListView mListView;
    /**
     * The last value from onScrollStateChanged; onScroll starts a load only while this is not
     * idle, so scroll callbacks that arrive while the list is idle never request a page.
     */
    private int mCurrentScrollState;
    protected ProgressBar mProgressBarLoadMore;
    protected FrameLayout mOverlayEmpty;
    protected FrameLayout mLoadingProgressBar;

    /* Network */
    protected NetworkReceiver mBroadcastReceiver;
    /**
     * mIsLoadingMore is set in onScroll just before onLoadMore and cleared by any matching
     * broadcast; mHasMoreToLoad turns false after a page shorter than URLs.MAX_SIZE_10 and while a
     * refresh is running.
     */
    protected boolean mIsLoadingMore = false, mHasMoreToLoad = true;
    private String mAction;
    /**
     * Count of items received so far, sent as the next request's offset and compared with the
     * reply's offset. Example: a first page of 10 items sets it to 10, and a following page of 4
     * sets it to 14.
     */
    protected int mOffset;

    protected BaseChallengeFragment(String tag, String action) {
        this.mTag = tag;
        this.mAction = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and removed in onDestroy, so replies are handled for the
        // whole life of the fragment, even while it has no view.
        mListAdapter = new ChallengeListAdapter(getActivity(), mTag);
        register(mAction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_challenge, container, false);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_grey,
                R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_white);

        // The footer holds the load-more spinner; it is added before setAdapter, which ListView on
        // older Android versions requires.
        final LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListView.addFooterView(footerView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);

        mOverlayEmpty = (FrameLayout) rootView.findViewById(R.id.overlay_empty);
        mLoadingProgressBar = (FrameLayout) rootView.findViewById(R.id.loading_progressBar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fresh start: the first page is requested at once.
        if (savedInstanceState == null) {
            mOffset = 0;
            mHasMoreToLoad = true;
            loadChallenges();
        } else {
            // get Challenge objects
            final ArrayList<ChallengeBean> challenges = savedInstanceState.getParcelableArrayList("Challenges");
            if (challenges != null) {
                mListAdapter.setObjects(challenges);
            }

            // get footer visibility
            int progressBarLoadMore = savedInstanceState.getInt("mProgressBarLoadMore", View.GONE);
            // Visibility was saved as a raw int; any saved value other than VISIBLE,
            // INVISIBLE included, restores as GONE.
            mProgressBarLoadMore.setVisibility(progressBarLoadMore == View.VISIBLE ? View.VISIBLE : View.GONE);

            // get overlay visibility
            int overlayEmpty = savedInstanceState.getInt("mOverlayEmpty", View.GONE);
            mOverlayEmpty.setVisibility(overlayEmpty == View.VISIBLE ? View.VISIBLE : View.GONE);

            // get offset for requests
            mOffset = savedInstanceState.getInt("mOffset", 0);

            // asks if there are more challenges to load
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }

        // assume we are no longer loading
        mIsLoadingMore = false;

        // show progress if no data
        if (mListAdapter.getCount() == 0) {
            // Hidden again by the response for the current offset or by a failed request. A
            // restored empty list has no request in flight, so the first page is asked for again.
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            if (savedInstanceState != null) {
                loadChallenges();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        /*
         * Requires the Challenge objects to be parcelable so we can initialize them when
         * the fragment is recreated. We also require the state of the
         * footer view and if there are any more challenges to load.
         */
        outState.putParcelableArrayList("Challenges", mListAdapter.getObjects());
        // Stored as the raw visibility int and mapped back to VISIBLE or GONE on restore.
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        outState.putInt("mOverlayEmpty", mOverlayEmpty.getVisibility());
        outState.putInt("mOffset", mOffset);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);
        super.onSaveInstanceState(outState);
    }

    /**
     * Forwards each broadcast to receive, which has the fragment's fields and views at hand.
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            receive(context, intent);
        }
    }

    /**
     * Any matching broadcast clears mIsLoadingMore, even an error or a stale page. A null
     * "response" shows the error toast, stops the spinners, allows paging again and leaves list
     * and offset unchanged.
     */
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Only the action this fragment registered is handled, even though the receiver's
            // filter already limits it.
            if (mAction.equals(action)) {
                mIsLoadingMore = false;
                ArrayList<ChallengeBean> result = intent.getParcelableArrayListExtra("response");
                int errorCode = intent.getIntExtra("error", 0);
                String offset = intent.getStringExtra("offset");

                // update UI and save objects
                if (result != null) {
                    // Replies for an offset other than the current one are dropped. Example: a
                    // load-more for offset "10" still in flight when a refresh resets mOffset to 0
                    // is ignored when it arrives.
                    if (Integer.toString(mOffset).equals(offset)) {

                        // set new offset
                        if (mOffset == 0) {
                            // Offset 0 means a first page or a refresh, so the list is replaced
                            // instead of appended and the swipe spinner is stopped.
                            mOffset += result.size();
                            // Only the today list records whether the stored challenge is among
                            // the results.
                            if ("TodayFragment".equals(mTag)) {
                                setIsSolved(result);
                            }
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

                        // allow loads more to be possible
                        mHasMoreToLoad = result.size() >= URLs.MAX_SIZE_10;

                        // show or hide empty 'overlay'
                        if (mOffset == 0 && mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.VISIBLE);
                        } else if (mOverlayEmpty != null) {
                            mOverlayEmpty.setVisibility(View.GONE);
                        }

                        // hide main loading progress bar if showing
                        if (mLoadingProgressBar != null) {
                            mLoadingProgressBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The spinners stop, and paging, which a refresh turned off, is allowed again.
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
                    ErrorCodes.showToast(context, errorCode);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // mHasMoreToLoad stays false until the first page arrives or the request fails, so
        // scrolling during a refresh cannot start a load-more.
        mOffset = 0;
        mHasMoreToLoad = false;
        loadChallenges();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount counts the footer too, so totalItemCount - 1 is the number of challenges.
        // Example: 8 challenges give 9; since 8 <= 10, a load starts once first + visible > 5.
        boolean loadMore = mHasMoreToLoad;

        if (totalItemCount - 1 <= 10) {
            loadMore &= firstVisibleItem + visibleItemCount > 5;
        } else if (totalItemCount - 1 <= 20) {
            loadMore &= firstVisibleItem + visibleItemCount > 10;
        } else {
            // Longer lists load when fewer than 20 rows remain below the visible ones. Example: 30
            // challenges (31 rows) with first 5 and 7 visible leave 19, so a load starts.
            loadMore &= (totalItemCount - firstVisibleItem - visibleItemCount) < 20;
        }

        // The flag is set before onLoadMore so that later scroll callbacks don't send a second
        // request before the reply.
        if (!mIsLoadingMore && loadMore && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            onLoadMore();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, as adapter output may depend on state that changed while the
        // fragment was paused.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The offset travels as a string and is matched by string against the reply's "offset" extra
     * in receive. The fragment must be attached, since getActivity is used for the intent and to
     * start the service.
     */
    protected void loadChallenges() {
        Intent intent = new Intent(getActivity(), NetworkService.class);
        intent.setAction(mAction);
        intent.putExtra("offset", Integer.toString(mOffset));
        getActivity().startService(intent);
    }

    /**
     * The base version repeats the request for the current mOffset.
     */
    public void onLoadMore() {
        loadChallenges();
    }

    /**
     * Called from onCreate with the fragment's action; each call makes a new receiver and stores
     * it in mBroadcastReceiver, which is the one that unregister removes.
     */
    public void register(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        mBroadcastReceiver = new NetworkReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
    }

    public void unregister() {
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Clears the solved flag first, then sets it only if the stored id of today's challenge
     * appears in the results; a page without that id leaves it false.
     */
    private void setIsSolved(ArrayList<ChallengeBean> results) {
        SessionManager manager = SessionManager.getInstance(getActivity());
        manager.setTodaysChallengeIsSolved(false);
        for (int i = 0; i < results.size(); i++) {
            if (manager.getTodaysChallengeId() == results.get(i).id) {
                manager.setTodaysChallengeIsSolved(true);
                manager.setTodaysChallengeId(results.get(i).id);
                break;
            }
        }
    }

    /**
     * The view's tag holds the adapter position as an Integer, which the cast unboxes. The user's
     * own challenges are shared one way, and other users' challenges by image or video type.
     */
    public void share(View view) {
        if (view != null && view.getTag() != null) {
            int index = (int) view.getTag();
            ChallengeBean challenge = mListAdapter.getItem(index);
            SessionManager manager = SessionManager.getInstance(getActivity());
            boolean isMine = challenge.userCreator.id.equals(manager.getUserID());
            if (isMine) {
                show(ShareUtils.getChallenge(challenge));
            } else {
                // type 1 is an image challenge, anything else is a video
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
