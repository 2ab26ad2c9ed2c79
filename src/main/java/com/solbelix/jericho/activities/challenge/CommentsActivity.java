/*
 * Shows the comment thread of one solution, oldest at the top, lets the user page back through
 * older comments by scrolling up, and lets them post a new comment when allowed. Requests go out
 * as intents to NetworkService and come back as broadcasts with the same action names, which
 * receive() handles. mTimestamp is the paging cursor shared between getComments() and the
 * "get_comments" handler: zero means the first page, and any other value is the date of the oldest
 * comment loaded so far. mHasMoreToLoad and mIsLoadingMore let onScroll() start at most one page
 * request at a time, and only while more pages may exist.
 */
package com.solbelix.jericho.activities.challenge;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.adapters.challenge.CommentsListAdapter;
import com.solbelix.jericho.network.beans.request.CommentRequestBean;
import com.solbelix.jericho.network.beans.response.CommentBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.notifications.NotificationReceiver;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.solbelix.jericho.widget.AutoCompleteMentionsTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

public class CommentsActivity extends BaseActivity implements AbsListView.OnScrollListener {


    public static final String TAG = "CommentsActivity";


    public static final String SOLUTION_ID = "solution_id";
    public static final String COMMENTS_NO = "comments_no";
    public static final String COMMENT = "comment";

    /**
     * Menu id of the refresh item, which is used only as a spinner while a comment is being
     * posted.
     */
    private static final int MENU_REFRESH = Menu.FIRST;

    /**
     * With ADD_COMMENT_LIMIT, this makes updateComments() ask for a single comment from cursor
     * zero, the same cursor value getComments() uses for the first page.
     */
    private static final long ADD_COMMENT_TIMESTAMP = 0;
    private static final int ADD_COMMENT_LIMIT = 1;

    private ListView mListView;
    private CommentsListAdapter mListAdapter;
    private FrameLayout mOverlayNoComments;

    private ProgressBar mProgressBarLoadMore;
    private FrameLayout mProgressBar;

    /**
     * Stays true while the last page came back full, so onScroll() may ask for older comments.
     */
    private boolean mHasMoreToLoad = true;
    private boolean mIsLoadingMore = false;
    /**
     * Starts at 0, which is SCROLL_STATE_IDLE, so onScroll() loads nothing until the user has
     * scrolled at least once.
     */
    private int mCurrentScrollState;
    
    private ImageView mProfilePicture;
	private TextView mAddComment;
	private AutoCompleteMentionsTextView mWriteComment;
    private TextView mTextNoComments;
    private MenuItem mRefreshItem;

    private long mTimestamp;
	private int mCommentsNo;
    private int mSolutionId;

	private boolean isCommentingAllowed;

    private boolean mNoMoreComments;

	private RelativeLayout mMyComment;
    
    // onCreate() -----------------------------------------------------------------------------------------------------

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comments);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			actionBar.setHomeAsUpIndicator(R.drawable.home_button);
		}

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // isCommentingAllowed must be read before initUI() runs, because initUI() uses it to
            // show or hide the comment input row.
            mSolutionId = extras.getInt(SOLUTION_ID);
			// An extra value of 1 allows commenting, and any other value, or a missing extra, does
			// not.
			isCommentingAllowed = extras.getInt(COMMENT) == 1;
			mCommentsNo = extras.getInt(COMMENTS_NO);
        }

        mListAdapter = new CommentsListAdapter(this);
        initUI();
        // These three action names are exactly the ones receive() handles.
        register("get_comments", "get_last_comment", "post_comment");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(),
				getString(R.string.activity_comments)));

        String action = getIntent().getAction();
        int id = getIntent().getIntExtra("notification_app_id", 0);

        if (action != null) {
            // A notification-launched intent with a nonzero app id clears that notification's
            // stored data. An id of 0 means the extra was absent.
            if (action.equals("com.solbelix.jericho.DELETE_PREFS") && id != 0) {
                NotificationReceiver.clearPrefs(getBaseContext(), id);
            }
        }

        // mark notification as read
        String notificationServerId = getIntent().getStringExtra("notification_server_id");
        if (notificationServerId != null) {
            NotificationReceiver.readNotification(getBaseContext(), notificationServerId);
        }
        
        // Set up initial state
        if (savedInstanceState == null) {
			// On a fresh start, a zero cursor makes the "get_comments" reply replace the list and
			// scroll to the end, not prepend.
			mHasMoreToLoad = true;
            mTimestamp = 0;
			mProgressBar.setVisibility(View.VISIBLE);
			getComments();
			
		} else {
			// After recreation, the comments, cursor and overlay states come back from the bundle
			// written in onSaveInstanceState(), so no request is sent. isCommentingAllowed is not
			// saved, but onCreate() reads it again from the intent extras.
			ArrayList<CommentBean> list = savedInstanceState.getParcelableArrayList("comments");
            if (list != null) {
                mListAdapter.setObjects(list);
            }
			mProgressBar.setVisibility(savedInstanceState.getInt("progress_bar", View.GONE));
			mOverlayNoComments.setVisibility(savedInstanceState.getInt("overlay_no_comments", View.GONE));
			mTimestamp = savedInstanceState.getLong("mTimestamp", 0);
			mCommentsNo = savedInstanceState.getInt("comments_no", 0);
			mNoMoreComments = savedInstanceState.getBoolean("no_more_comments", false);
			mTextNoComments.setText(savedInstanceState.getString("text"));
			mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
			mProgressBarLoadMore.setVisibility(savedInstanceState.getInt("mProgressBarLoadMore", View.GONE));
		}
        
        // set profile picture
        if (isCommentingAllowed) {
            String url = SessionManager.getInstance(getBaseContext()).getProfilePicture();
            if (url != null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.profile_picture)
                .showImageOnFail(R.drawable.profile_picture)
                .showImageForEmptyUri(R.drawable.profile_picture)
                .build();
         
                // Loads the signed-in user's picture beside the comment box, showing the default
                // profile drawable while it loads, if it fails, or if the URL is empty.
                ImageAware imageAware = new ImageViewAware(mProfilePicture, false);
                ImageLoader.getInstance().displayImage(url, imageAware, options);
            }
        }
        // Clears the flag so that onScroll() can start a page load once the user scrolls.
        mIsLoadingMore = false;
    }

    private void initUI() {
    	// The load-more layout is added as a header, not a footer, because older comments are
    	// added at the top. Being a header, it also takes list position 0, which the positions
    	// used in receive() include.
    	LinearLayout footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);
        
        mListView = (ListView) findViewById(R.id.listView);
        mListView.addHeaderView(footerView);
		mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);
		
		mOverlayNoComments = (FrameLayout) findViewById(R.id.overlay_no_comments);
		mProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);
		mTextNoComments = (TextView)	findViewById(R.id.no_comments);
		mProfilePicture = (ImageView) findViewById(R.id.profile_picture);
		mWriteComment = (AutoCompleteMentionsTextView) findViewById(R.id.write_comment);
		mAddComment = (TextView) findViewById(R.id.add_comment);
		mMyComment = (RelativeLayout) findViewById(R.id.my_comment);
		
		if (isCommentingAllowed) {
			mMyComment.setVisibility(View.VISIBLE);
		} else {
			mMyComment.setVisibility(View.GONE);
		}
	}
    
    // Comment requests -----------------------------------------------------------------------------------------------
    
    private void getComments() {
        Intent i = new Intent(getBaseContext(), NetworkService.class);
		i.setAction("get_comments");
		i.putExtra("id", mSolutionId);
        // The cursor goes as a string. At zero the service is asked for the first page, and
        // otherwise for comments before the oldest one already shown.
        i.putExtra("timestamp", Long.toString(mTimestamp));
        i.putExtra("limit", Integer.toString(URLs.MAX_SIZE_30));
        startService(i);
	}
    
    /**
     * Runs after a successful post and fetches just the newest comment, which the
     * "get_last_comment" handler adds to the end of the list.
     */
    private void updateComments() {
    	Intent i = new Intent(getBaseContext(), NetworkService.class);
    	i.setAction("get_last_comment");
    	i.putExtra("id", mSolutionId);
    	i.putExtra("limit", Integer.toString(ADD_COMMENT_LIMIT));
    	i.putExtra("timestamp", Long.toString(ADD_COMMENT_TIMESTAMP));
        startService(i);
	}

    // Options Menu
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, getResources().getString(R.string.action_refresh)).setIcon(R.drawable.refresh)
        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mRefreshItem = menu.findItem(MENU_REFRESH);
		// The item stays hidden until startRefreshing() shows it. completeRefreshingAnimation()
		// hides it again.
		mRefreshItem.setVisible(false);
	    return super.onCreateOptionsMenu(menu);
	}
    
    // onSaveInstanceState() ------------------------------------------------------------------------------------------
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each key written here must match the key read back in onCreate(). The visibility ints
		// are saved as View constants.
		outState.putParcelableArrayList("comments", mListAdapter.getObjects());
		outState.putInt("progress_bar", mProgressBar.getVisibility());
		outState.putInt("overlay_no_comments", mOverlayNoComments.getVisibility());
		outState.putLong("mTimestamp", mTimestamp);
		outState.putInt("comments_no", mCommentsNo);
		outState.putString("text", mTextNoComments.getText().toString());
		outState.putBoolean("no_more_comments", mNoMoreComments);
		outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);
		outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
		super.onSaveInstanceState(outState);
	}
    
    // onOptionsItemSelected -----------------------------------------------------------------------------------------
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home: {
	            this.finish();
	            return true;
	        }
	        default: {
	            return super.onOptionsItemSelected(item);
	        }
        }
    }

    // BroadcastReceiver implementation -------------------------------------------------------------------------------
    
	@Override
	public void receive(final Context context, final Intent intent) {
		String action = intent.getAction();

		if (action != null) {
			if ("get_comments".equals(action)) {

                // Any reply, whether success or failure, allows the next scroll-triggered load.
                mIsLoadingMore = false;
				ArrayList<CommentBean> responseList = intent.getParcelableArrayListExtra("response");
				int errorCode = intent.getIntExtra("error", 0);
                int id = intent.getIntExtra("id", 0);
				
				if (responseList != null) {
                    ArrayList<CommentBean> sortedList = new ArrayList<>();

                    // reverse the order of the received comments
                    int j = 0;
                    // Reverses the reply, so [c3, c2, c1] becomes [c1, c2, c3]. Inserting at j,
                    // which always equals the current size, is the same as appending.
                    for (int i = responseList.size() - 1; i >= 0 ; i--) {
                        sortedList.add(j, responseList.get(i));
                        j++;
                    }

                    responseList = sortedList;

                    // Replies for another solution id are ignored, so a late broadcast cannot mix
                    // threads.
                    if (mSolutionId == id) {
                        // A full page means older comments may remain. For example, 30 items keeps
                        // paging on, but 12 items stops it.
                        mHasMoreToLoad = responseList.size() >= URLs.MAX_SIZE_30;

                        if (mTimestamp == 0) {
                            mListAdapter.setObjects(responseList);
                            // First page: the whole list is replaced and scrolled to the bottom,
                            // where the newest comments are.
                            mListView.setSelection(mListAdapter.getCount() - 1);

                        } else {
                            if (mProgressBarLoadMore != null) {
                                mProgressBarLoadMore.setVisibility(View.GONE);
                            }

                            // remember the first visible position before adding to the top of the list
                            int pos = mListView.getFirstVisiblePosition();

                            mListView.setScrollContainer(false);
                            // insert on the top of the list
                            mListAdapter.addAll(0, responseList);
                            // keep the previously visible item in place
                            mListView.setSelection(responseList.size() + pos);
                            mListView.setScrollContainer(true);
                        }

                        if (responseList.size() > 0) {
                            // After the reversal, index 0 is the oldest comment, so its date
                            // becomes the cursor for the next older page. An empty reply leaves
                            // the cursor unchanged.
                            mTimestamp = responseList.get(0).time.date;
                        }
                        mProgressBar.setVisibility(View.GONE);
                        // A cursor that is still zero after a reply means the solution has no
                        // comments, so the overlay is shown. Its text invites writing only when
                        // commenting is allowed.
                        if (mTimestamp == 0 && mOverlayNoComments != null && mTextNoComments != null) {
                            mOverlayNoComments.setVisibility(View.VISIBLE);
                            if (isCommentingAllowed) {
                                mTextNoComments.setText(getString(R.string.no_comments_write_comment));
                            } else {
                                mTextNoComments.setText(getString(R.string.no_comments));
                            }
                        } else {
                            mOverlayNoComments.setVisibility(View.GONE);
                        }
                    }

				} else {
                    // A null list means the request failed. The load-more spinner is hidden and
                    // the error code is shown as a toast.
                    if (mSolutionId == id) {
                        mProgressBarLoadMore.setVisibility(View.GONE);
					    ErrorCodes.showToast(context, errorCode);
                    }
				}
				
				completeRefreshingAnimation();
			} else if ("get_last_comment".equals(action)) {
				
				ArrayList<CommentBean> responseList = intent.getParcelableArrayListExtra("response");
				int errorCode = intent.getIntExtra("error", 0);
                int id = intent.getIntExtra("id", 0);
				
				if (responseList != null) {
                    if (mSolutionId == id) {
                        // The comment is added only when exactly one comes back. In that case the
                        // local count goes up by one, the list scrolls to the new last row, and
                        // the empty overlay is hidden.
                        if (responseList.size() == 1) {
                            mListAdapter.addAll(responseList);
                            mCommentsNo = mCommentsNo + 1;
                            mListView.setSelection(mListAdapter.getCount() - 1);
                            if (mOverlayNoComments != null) {
                                mOverlayNoComments.setVisibility(View.GONE);
                            }
                        }
                    }
				} else {
                    if (mSolutionId == id) {
					    ErrorCodes.showToast(context, errorCode);
                    }
				}

                completeRefreshingAnimation();
			} else if ("post_comment".equals(action)) {

				// A missing error extra defaults to ERROR_COMMENT, so it is treated as a failure. Only
				// SUCCESS is treated as success.
				int errorCode = intent.getIntExtra("error", ErrorCodes.ERROR_COMMENT);

                if (errorCode != ServiceHelper.SUCCESS) {
                    ErrorCodes.showToast(context, errorCode);
                } else {
                    // After a successful post, the input is cleared and the newest comment is
                    // fetched, not added locally.
                    mWriteComment.setText("");
                    updateComments();
                }
                // Posting is enabled again whether the post succeeded or failed. addComment()
                // disabled it when it sent the request.
                mAddComment.setClickable(true);
                completeRefreshingAnimation();

			}
			// Any handled broadcast ends the full-screen loading state.
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Needs mRefreshItem from onCreateOptionsMenu(). The visible refresh item gets an inflated
	 * image rotating with an infinite repeat as its action view.
	 */
	private void startRefreshing() {
        mRefreshItem.setVisible(true);
        ImageView iv = (ImageView) ((LayoutInflater) getApplication()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.action_refresh, null);

        Animation rotation = AnimationUtils.loadAnimation(getApplication(),
                R.anim.refresh_rotate);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        mRefreshItem.setActionView(iv);
    }
	
	/**
	 * Stops the rotation, removes the action view and hides the item. It does nothing if the menu
	 * is not built yet or no spinner is showing.
	 */
	private void completeRefreshingAnimation() {
        if (mRefreshItem != null && mRefreshItem.getActionView() != null) {
            mRefreshItem.getActionView().clearAnimation();
            mRefreshItem.setActionView(null);
            mRefreshItem.setVisible(false);
        }
	}

    // Add comment
	public void addComment(View view) {

		// Reads the formatted text of the mentions field, and the validator checks that text.
		String comment = mWriteComment.getFormattedText().toString();

        if (!InputValidator.isValidText(comment)) {
			Toast.makeText(this, getString(R.string.error_validation_comment_too_short), Toast.LENGTH_LONG).show();
		
		} else {

			startRefreshing();
			// Disabling the button stops a second post until the "post_comment" broadcast comes
			// back and enables it again.
			mAddComment.setClickable(false);
			
			CommentRequestBean bean = new CommentRequestBean(comment);
			Intent i = new Intent(getBaseContext(), NetworkService.class);
            i.setAction("post_comment");
            i.putExtra("id", mSolutionId);
            i.putExtra("data", bean);
            startService(i);
		}
	}
	
	// AbsListView.OnScrollListener implementation --------------------------------------------------------------------
	
	@Override 
    public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
    }

    @Override 
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	boolean canLoadMore = mHasMoreToLoad;
        // Loading starts once one of the top ten rows, header included, is visible.
        canLoadMore &= (firstVisibleItem < 10);

        // Requiring a non-idle scroll state means only user scrolling starts a load. Calls to
        // onScroll() caused by setSelection() or layout alone cannot, because the stored state
        // stays idle until the user scrolls. The mIsLoadingMore flag, set just below, blocks
        // repeat requests until receive() clears it.
        if(!mIsLoadingMore && canLoadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            getComments();
        }
    }
}
