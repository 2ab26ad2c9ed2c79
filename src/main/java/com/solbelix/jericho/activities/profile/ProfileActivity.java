/*
 * Shows one user's profile: name, location, points and votes, solved and created counts, follow
 * counters, a follow toggle and a grid of recently solved solutions. Each request is an intent to
 * NetworkService, and replies come back through receive, which acts on a reply only when it
 * carries the viewed user's id, or this screen's TAG for follow changes. mUser and
 * mRecentlySolvedChallenges are filled by those replies, saved in onSaveInstanceState and restored
 * in onCreate, and read by the click handlers. initUI must run before any method that touches a
 * view, and a swipe-to-refresh sends both fetch requests again.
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.friends.FollowerActivity;
import com.solbelix.jericho.adapters.profile.SolutionImageListAdapter;
import com.solbelix.jericho.network.beans.User;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.notifications.NotificationReceiver;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

/**
 * Holds all the information that a user can have\n
 * Requests:\n
 * GET: get users info\n
 * GET: solved\n
 * POST: follow a user\n
 * DELETE: unfollow a user
 */
public class ProfileActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {

  /**
   * Sent as the "tag" extra with follow and unfollow requests and compared in receive, so a failed
   * follow reply reverts the button only on a screen that sent such a request.
   */
  public static final String TAG = "ProfileActivity";
  /**
   * Sent as the string "9" as the "limit" extra of every recent-solutions request.
   */
  public static final int LIMIT = 9;
  /**
   * Sent as the string "0" as the "timestamp" extra of every recent-solutions request, on the
   * first load and on refreshes alike.
   */
  public static final long TIMESTAMP = 0;

  /**
   * Null until a get_users_info reply for mUsersId arrives or a saved state restores it; every
   * navigation handler checks it and does nothing while it is null.
   */
  private User mUser;
  /**
   * Read from the "id" extra and sent with both fetch requests; receive calls equals on it, so it
   * must be non-null by the time replies arrive.
   */
  private String mUsersId;
  private SolutionImageListAdapter mListAdapterRecently;
  /**
   * Replaced as a whole by each successful feed reply; the grid's click listener indexes it by
   * position, so it must stay the same list that was handed to the adapter.
   */
  private ArrayList<SolutionBean> mRecentlySolvedChallenges = new ArrayList<>();

  private ImageView mProfilePicture;
  private TextView mUserName;
  private TextView mUserLocation;
  private TextView mUserInfo;

  private TextView mFollowing;
  private TextView mFollowers;
  private TextView mBadges;

  private TextView mSolved;
  private TextView mCreated;

  private TextView mFollow;
  private LinearLayout mFollowLayout;

  private GridView mRecentlyList;
  private FrameLayout mProgressBarProfile;
  private FrameLayout mProgressBarRecently;

  private FrameLayout mRecentlyEmpty;
  private TextView mTextEmpty;

  /**
   * Caches in memory and on disk, and shows the default profile drawable while loading, on failure
   * and for an empty URI.
   */
  private DisplayImageOptions mProfileImageOptions;
  private SwipeRefreshLayout mSwipeLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);

    Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
    setSupportActionBar(toolbar);

    /** Initialize toolbar and set the logo in it */
    ActionBar bar = getSupportActionBar();

    // On M and later the drawable is resolved against the current theme; from JELLY_BEAN_MR2 the
    // resource id is passed directly; below that the default up indicator stays.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      bar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable
          .home_button, getTheme()));
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      bar.setHomeAsUpIndicator(R.drawable.home_button);
    }

    bar.setHomeButtonEnabled(true);
    bar.setDisplayHomeAsUpEnabled(true);

    /** If we opened the Profile activity from another activity and add the ID */
    Bundle bundle = this.getIntent().getExtras();
    // Without extras mUsersId stays null.
    if (bundle != null) {
      mUsersId = bundle.getString("id");
    }
    // The title stays empty until setValues sets it to the user's name.
    setTitle("");

    // Must come before the notification and restore steps below, which touch views found here.
    initUI();

    mListAdapterRecently = new SolutionImageListAdapter(getBaseContext());

    // Lists the four actions whose replies receive handles.
    register(new String[] {
        "get_users_info",
        "post_following",
        "delete_following",
        "get_feed_user_profile"
    });

    /** Click on a notification */
    String action = this.getIntent().getAction();
    // An intExtra of 0 is the default for a missing extra, so the prefs are cleared only when the
    // DELETE_PREFS action comes with a real notification id.
    int notificationId = this.getIntent().getIntExtra("notification_app_id", 0);

    if ((action != null) && (action.equals("com.solbelix.jericho.DELETE_PREFS"))
        && (notificationId != 0)) {
      NotificationReceiver.clearPrefs(this.getBaseContext(), notificationId);
    }

    String notificationServerId =
        getIntent().getStringExtra("notification_server_id");
    // A notification opened with a server id is marked as read.
    if (notificationServerId != null) {
      NotificationReceiver.readNotification(this.getBaseContext(),
          notificationServerId);
    }

    // A fresh start shows both spinners and sends both requests. A restore sends no request and
    // rebuilds the screen from the bundle, using GONE for the spinners and VISIBLE for the grid
    // when a key is missing.
    if (savedInstanceState == null) {
      /** Call to server */
      mProgressBarProfile.setVisibility(View.VISIBLE);
      mProgressBarRecently.setVisibility(View.VISIBLE);

      getUsersInfo();
      getSolvedChallenges();
    } else {
      mProgressBarProfile.setVisibility(savedInstanceState.getInt
          ("progressBarProfile", View.GONE));
      mProgressBarRecently.setVisibility(savedInstanceState.getInt
          ("progressBarRecently", View.GONE));
      mRecentlyList.setVisibility(savedInstanceState.getInt("recentlyList", View.VISIBLE));
      // The empty view is not saved; it is always the opposite of the grid's visibility.
      mRecentlyEmpty.setVisibility(mRecentlyList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

      mUser = savedInstanceState.getParcelable("userBean");
      mRecentlySolvedChallenges =
          savedInstanceState.getParcelableArrayList("recentlySolvedChallenges");

      // Either saved entry may be null, so each restores its part of the screen only when present.
      if (mRecentlySolvedChallenges != null) {
        updateListRecently();
      }

      if (mUser != null) {
        setValues();
      }
    }
  }

  /**
   * Locate all the UI
   */
  private void initUI() {
    mProfilePicture = (ImageView) findViewById(R.id.profile_picture);
    mUserName = (TextView) findViewById(R.id.user_name);
    mUserLocation = (TextView) findViewById(R.id.user_location);
    mUserInfo = (TextView) findViewById(R.id.user_info);

    mSolved = (TextView) findViewById(R.id.solved);
    mCreated = (TextView) findViewById(R.id. created);

    mFollowing = (TextView) findViewById(R.id.following);
    mFollowers = (TextView) findViewById(R.id.followers);
    mBadges = (TextView) findViewById(R.id.badges);

    mFollow = (TextView) findViewById(R.id.follow);
    mFollowLayout = (LinearLayout) findViewById(R.id.follow_layout);

    mRecentlyList = (GridView) findViewById(R.id.grid_view);
    mProgressBarProfile = (FrameLayout) findViewById(R.id.loading_progressBar);
    mProgressBarRecently = (FrameLayout) findViewById(R.id.progress_bar_recently);

    mRecentlyEmpty = (FrameLayout) findViewById(R.id.recently_empty);
    mTextEmpty = (TextView) findViewById(R.id.text_empty);

    /** Options for this to picture */
    mProfileImageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .showImageOnLoading(R.drawable.profile_picture)
        .showImageOnFail(R.drawable.profile_picture)
        .showImageForEmptyUri(R.drawable.profile_picture)
        .build();

    mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    mSwipeLayout.setOnRefreshListener(this);
    mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green,
        R.color.pull_to_refresh_grey, R.color.pull_to_refresh_green,
        R.color.pull_to_refresh_white);
  }

  /**
   * Get info about a user
   */
  private void getUsersInfo() {
    Intent profileInfoIntent = new Intent(getBaseContext(), NetworkService.class);

    profileInfoIntent.setAction("get_users_info");
    profileInfoIntent.putExtra("id", mUsersId);
    startService(profileInfoIntent);
  }

  /**
   * Get recently solved challenges
   */
  private void getSolvedChallenges() {
    Intent intent = new Intent(getBaseContext(), NetworkService.class);

    intent.setAction("get_feed_user_profile");
    intent.putExtra("id", mUsersId);
    intent.putExtra("timestamp", Long.toString(TIMESTAMP));
    intent.putExtra("limit", Integer.toString(LIMIT));
    startService(intent);
  }

  /**
   * Display the recently solved challenges
   */
  private void updateListRecently() {
    // Rows are the ceiling of size/columns. For example, 7 solutions in 3 columns give 7/3 = 2
    // plus 1 for the remainder, so 3 rows.
    int columns = getResources().getInteger(R.integer.num_columns);
    int n = mRecentlySolvedChallenges.size()/columns;

    if ((mRecentlySolvedChallenges.size() % columns) != 0) {
      n++;
    }

    // The grid is full screen width, and its height allows square cells of width/columns per row:
    // with 3 rows and 3 columns the height equals the width. An empty list gives 0 rows and a
    // height of 0.
    int width = getResources().getDisplayMetrics().widthPixels;
    mRecentlyList.setLayoutParams(new LinearLayout.LayoutParams(
        width, (width * n)/columns));

    // The adapter gets the new list and is set on the grid again before the data change is
    // announced.
    mListAdapterRecently.setAdapter(mRecentlySolvedChallenges);
    mRecentlyList.setAdapter(mListAdapterRecently);

    SolutionImageListAdapter adapter = (SolutionImageListAdapter)mRecentlyList.getAdapter();
    adapter.notifyDataSetChanged();
    mRecentlyList.setOnItemClickListener(mRecentlyClickListener);
  }

  /**
   * Set all the values in the Profile
   */
  private void setValues() {
    mUserName.setText(mUser.getName());

    // A null address hides the location view and leaves its text empty.
    String address = "";
    if (mUser.getAddress() != null) {
      address = mUser.getAddress();
    }

    mUserLocation.setVisibility(mUser.getAddress() == null ? View.GONE : View.VISIBLE);

    mUserLocation.setText(address);

    // Builds the points label, the points, " - ", the votes label and the votes.
    String info = new StringBuilder(getString(R.string.points))
        .append(" ")
        .append(mUser.getPoints())
        .append(" - ")
        .append(getString(R.string.votes))
        .append(" ")
        .append(mUser.getVotes())
        .toString();
    mUserInfo.setVisibility(View.VISIBLE);
    mUserInfo.setText(info);

    // Counts are strings; the singular text is used only when the value is exactly "1", and any
    // other value, null included, gets the plural text.
    if ("1".equals(mUser.getSolved())) {
      mSolved.setText(String.format(getString(R.string.solved_one_challenge), mUser.getSolved()));
    } else {
      mSolved.setText(String.format(getString(R.string.solved_many_challenges), mUser.getSolved()));
    }

    if ("1".equals(mUser.getCreated())) {
      mCreated.setText(String.format(getString(R.string.created_one_challenge), mUser.getCreated()));
    } else {
      mCreated.setText(String.format(getString(R.string.created_many_challenges), mUser.getCreated()));
    }

    String badges = new StringBuilder(getString(R.string.badges))
        .append(" ")
        .append(mUser.getBadges())
        .toString();
    mBadges.setText(badges);

    String following = new StringBuilder(getString(R.string.following))
        .append(" ")
        .append(mUser.getFollowing())
        .toString();
    mFollowing.setText(following);

    String followers = new StringBuilder(getString(R.string.followers))
        .append(" ")
        .append(mUser.getFollowers())
        .toString();
    mFollowers.setText(followers);

    /** Follow layout */
    mFollowLayout.setVisibility(View.VISIBLE);
    mFollow.setOnClickListener(mFollowOnClickListener);

    // Any follow value other than "0" counts as following.
    boolean isFollowing = false;
    if (!mUser.getFollow().equals("0")) {
      isFollowing = true;
    }
    setFollowButton(isFollowing);

    // The empty-grid text is chosen by the follow state each time setValues runs; toggling the
    // button does not change it.
    mTextEmpty.setText(getString(isFollowing ? R.string.profile_no_recently_following
        : R.string.profile_no_recently_follow));

    // On the signed-in user's own profile the follow layout is hidden, and INVISIBLE keeps its
    // space in the layout. This runs after the VISIBLE above, so it wins.
    if (SessionManager.getInstance(getBaseContext()).getUserID().equals(mUser.getId())) {
      mFollowLayout.setVisibility(View.INVISIBLE);
    }

    setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), mUser.getName()));

    // With no picture URL nothing is loaded, and the image view keeps whatever it already shows.
    if (mUser.getProfilePicture() != null) {
      ImageAware profileImageAware = new ImageViewAware(mProfilePicture, false);
      ImageLoader.getInstance().displayImage(mUser.getProfilePicture(),
          profileImageAware, mProfileImageOptions);
    }
  }

  /**
   * Setup follow button
   */
  private void setFollowButton(boolean follow) {
    // True shows the "following" label with a dark icon, a black frame, a white button and black
    // text; false shows the "follow" label with a white icon, green on both views and white text.
    if (follow) {
      mFollow.setText(R.string.button_following);
      mFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.following_dark, 0, 0, 0);

      // On M and later colors are resolved against the theme; the single-argument getColor is used
      // below that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        mFollowLayout.setBackgroundColor(getResources().
            getColor(R.color.letters_black, getTheme()));
        mFollow.setBackgroundColor(getResources().getColor(R.color.white, getTheme()));
        mFollow.setTextColor(getResources().getColor(R.color.letters_black, getTheme()));
      } else {
        mFollowLayout.setBackgroundColor(getResources().getColor(R.color.letters_black));
        mFollow.setBackgroundColor(getResources().getColor(R.color.white));
        mFollow.setTextColor(getResources().getColor(R.color.letters_black));
      }
    } else {
      mFollow.setText(R.string.button_follow);
      mFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.follow_white, 0, 0, 0);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        mFollowLayout.setBackgroundColor(getResources().getColor(R.color.green_light, getTheme()));
        mFollow.setBackgroundColor(getResources().getColor(R.color.green_light, getTheme()));
        mFollow.setTextColor(getResources().getColor(R.color.letters_white, getTheme()));
      } else {
        mFollowLayout.setBackgroundColor(getResources().getColor(R.color.green_light));
        mFollow.setBackgroundColor(getResources().getColor(R.color.green_light));
        mFollow.setTextColor(getResources().getColor(R.color.letters_white));
      }
    }
  }

  /**
   * On click listener for the follow button\n
   * Change the button and send request to follow a user
   */
  View.OnClickListener mFollowOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The current state is read from the button's label rather than from mUser, so the label has
      // to match the strings that setFollowButton sets.
      boolean follow = getString(R.string.button_following).equals(mFollow.getText());

      // The button flips before the request is sent; a failed request shows a toast and flips it
      // back when the reply arrives.
      setFollowButton(!follow);
      // mUser is updated before any reply, so a screen saved during the request keeps the new
      // state.
      mUser.setFollow(follow ? "0" : "1");

      // A follow sends a User that carries only the id; an unfollow sends just the id string. Both
      // add TAG so receive can match the reply.
      if (!follow) {
        Intent intent = new Intent(getBaseContext(), NetworkService.class);

        intent.setAction("post_following");

        User user = new User();

        user.setId(mUser.getId());

        intent.putExtra("follower_id", user);
        intent.putExtra("tag", TAG);
        startService(intent);
      } else {
        Intent intent = new Intent(getBaseContext(), NetworkService.class);

        intent.setAction("delete_following");

        intent.putExtra("follower_id", mUser.getId());
        intent.putExtra("tag", TAG);
        startService(intent);
      }
    }
  };

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only three visibilities are stored; onCreate derives the empty view from the grid's
    // visibility.
    outState.putInt("progressBarProfile", mProgressBarProfile.getVisibility());
    outState.putInt("recentlyList", mRecentlyList.getVisibility());
    outState.putInt("progressBarRecently", mProgressBarRecently.getVisibility());
    outState.putParcelable("userBean", mUser);

    outState.putParcelableArrayList("recentlySolvedChallenges", mRecentlySolvedChallenges);

    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ok;

    switch (item.getItemId()) {
      // The up button finishes this activity instead of navigating to a parent.
      case android.R.id.home:
        finish();
        ok = true;
        break;

      default:
        ok = super.onOptionsItemSelected(item);
        break;
    }

    return ok;
  }

  @Override
  public void receive(Context context, Intent intent) {
    String action = intent.getAction();

    // A reply with no action is ignored.
    if (action != null) {
      /** Get users info */
      if ("get_users_info".equals(action)) {
        // A successful reply is applied only when its user's id matches mUsersId. A failed one
        // carries the requested id in "id", and a toast is shown only for this user.
        User response = intent.getParcelableExtra("response");
        int err = intent.getIntExtra("error", 0);
        String id = intent.getStringExtra("id");

        if (response != null) {
          if (mUsersId.equals(response.getId())) {
            mUser = response;
            setValues();

          }
        } else {
          if (mUsersId.equals(id)) {
            ErrorCodes.showToast(context, err);
          }
        }

        // The refresh indicator and the profile spinner are cleared on every get_users_info reply,
        // including replies for other users.
        if (mSwipeLayout != null) {
          mSwipeLayout.setRefreshing(false);
        }
        if (mProgressBarProfile.getVisibility() == View.VISIBLE) {
          mProgressBarProfile.setVisibility(View.GONE);
        }

      } else if ("post_following".equals(action)) {
        // SUCCESS shows nothing; a missing error extra reads as ERROR_FOLLOW, which is not SUCCESS,
        // so a toast is shown.
        int err = intent.getIntExtra("error", ErrorCodes.ERROR_FOLLOW);
        String tag = intent.getStringExtra("tag");

        // On failure the optimistic follow is undone: the button, mUser and a toast.
        if ((err != ServiceHelper.SUCCESS) && TAG.equals(tag)) {
          setFollowButton(false);
          mUser.setFollow("0");
          ErrorCodes.showToast(context, err);
        }

      } else if ("delete_following".equals(action)) {
        int err = intent.getIntExtra("error", ErrorCodes.ERROR_FOLLOW);
        String tag = intent.getStringExtra("tag");

        // On failure the unfollow is undone by showing the user as followed again.
        if ((err != ServiceHelper.SUCCESS) && TAG.equals(tag)) {
          setFollowButton(true);
          mUser.setFollow("1");
          ErrorCodes.showToast(context, err);
        }

      } else if ("get_feed_user_profile".equals(action)) {
        ArrayList<SolutionBean> response
            = intent.getParcelableArrayListExtra("response");
        int err = intent.getIntExtra("error", 0);
        String id = intent.getStringExtra("id");

        // Success needs both a list and a matching id. An empty list shows the empty view, and the
        // grid, which is then sized to zero height, is hidden.
        if ((response != null) && mUsersId.equals(id)) {
          // The grid/empty switch follows every reply, the first load's and a refresh's alike.
          if (mProgressBarRecently.getVisibility() == View.VISIBLE) {
            mProgressBarRecently.setVisibility(View.GONE);
          }
          if ((response == null) || (response.size() == 0)) {
            mRecentlyList.setVisibility(View.GONE);
            mRecentlyEmpty.setVisibility(View.VISIBLE);
          } else {
            mRecentlyEmpty.setVisibility(View.GONE);
            mRecentlyList.setVisibility(View.VISIBLE);
          }
          // The reply's list becomes the shared list before the grid is rebuilt, so positions in
          // the click listener match the adapter.
          mRecentlySolvedChallenges = response;
          updateListRecently();

        } else {
          // A failed feed reply for this user hides the spinner and shows the error. Replies for
          // other users are ignored.
          if (mUsersId.equals(id)) {
            mProgressBarRecently.setVisibility(View.GONE);
            ErrorCodes.showToast(context, err);
          }
        }
      }
    }
  }

  @Override
  public void onRefresh() {
    // The swipe indicator is cleared only by the get_users_info reply, not by the feed reply.
    getUsersInfo();
    getSolvedChallenges();
  }

  /** Action for the buttons */
  public void profilePicture(View v) {
    // Taps before the first profile reply do nothing. Every navigation handler here uses request
    // code 1.
    if (mUser != null) {
      Intent intent = new Intent(getBaseContext(), FullScreenImageActivity.class);
      intent.putExtra("url", mUser.getProfilePicture());
      startActivityForResult(intent, 1);
    }
  }

  /**
   * FollowerActivity serves both lists; the "action" extra picks the followers or the following
   * request.
   */
  public void followers(View view) {
    if (mUser != null) {
      Intent intent = new Intent(getBaseContext(), FollowerActivity.class);
      intent.putExtra("action", "get_users_followers");
      intent.putExtra("id", mUser.getId());
      startActivityForResult(intent, 1);
    }
  }

  /**
   * Same screen as followers, with the following action.
   */
  public void following(View view) {
    if (mUser != null) {
      Intent intent = new Intent(getBaseContext(), FollowerActivity.class);
      intent.putExtra("action", "get_users_following");
      intent.putExtra("id", mUser.getId());
      startActivityForResult(intent, 1);
    }
  }

  /**
   * Opens the badges screen for this user.
   */
  public void badges(View view) {
    if (mUser != null) {
      Intent intent = new Intent(getBaseContext(), BadgesActivity.class);
      intent.putExtra("id", mUser.getId());
      startActivityForResult(intent, 1);
    }
  }

  /**
   * The user's name is passed as well as the id, for the solutions list screen.
   */
  public void solved(View view) {
    if (mUser != null) {
      Intent intent = new Intent(getBaseContext(), UserSolutionsActivity.class);
      intent.putExtra("id", mUser.getId());
      intent.putExtra("users_name", mUser.getName());
      startActivityForResult(intent, 1);
    }
  }

  /**
   * Same extras as solved, for the screen of challenges this user created.
   */
  public void created(View view) {
    if (mUser != null) {
      Intent intent = new Intent(getBaseContext(), UserChallengesActivity.class);
      intent.putExtra("id", mUser.getId());
      intent.putExtra("users_name", mUser.getName());

      startActivityForResult(intent, 1);
    }
  }

  private AdapterView.OnItemClickListener mRecentlyClickListener
      = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The grid is found again by id rather than using mRecentlyList, and a null adapter means
      // nothing has been loaded yet.
      GridView gridView = (GridView) findViewById(R.id.grid_view);

      SolutionImageListAdapter adapter
          = (SolutionImageListAdapter)gridView.getAdapter();

      if (adapter != null) {
        Intent intent = new Intent(getBaseContext(), SolutionActivity.class);
        // The position indexes mRecentlySolvedChallenges, the list the adapter was last given in
        // updateListRecently.
        intent.putExtra("solution",
            mRecentlySolvedChallenges.get(position));
        startActivityForResult(intent, 1);
      }
    }
  };
}
