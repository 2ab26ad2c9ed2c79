/*
 * Shows the signed-in user's own profile: a header with name, location, points, votes and counts,
 * plus a grid of recently solved challenges. A fresh start sends two NetworkService requests
 * ("get_users_info" and "get_feed_user_profile"). A restart rebuilds the screen from the saved
 * Bundle instead. Replies arrive in receive(), which dispatches on the action name, stores mUser,
 * mEditBean and mRecentlySolvedChallenges, and updates the views. Pull-to-refresh repeats both
 * requests. Menu items and click handlers open other screens, and onActivityResult reloads the
 * header or closes this screen depending on which request code comes back.
 */
package com.solbelix.jericho.activities.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import com.solbelix.jericho.activities.SearchActivity;
import com.solbelix.jericho.activities.SettingsActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.friends.FollowerActivity;
import com.solbelix.jericho.adapters.profile.SolutionImageListAdapter;
import com.solbelix.jericho.network.beans.User;
import com.solbelix.jericho.network.beans.request.EditBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

public class MyProfileActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "MyProfileActivity";
    /**
     * Sent as the string "limit" with the recent-solutions request in getSolvedChallenges.
     */
    public static final int LIMIT = 9;
    /**
     * Sent as the string "timestamp" ("0") with the recent-solutions request.
     */
    public static final long TIMESTAMP = 0;

    /**
     * onActivityResult only acts on these three codes; every other launch here uses 1, which falls
     * through the switch without effect.
     */
    public static final int REQUEST_EDIT_PROFILE = 2;
    public static final int REQUEST_SETTINGS = 3;
    public static final int REQUEST_FOLLOWER = 4;

    private TextView mUserName;
    private TextView mUserLocation;
    private TextView mUserInfo;
    private TextView mFollowing;
    private TextView mFollowers;
    private TextView mBadges;
    private TextView mSolved;
    private TextView mCreated;
    private ImageView mProfilePicture;
    private FrameLayout mProgressBarProfile;
    private GridView mRecentlyList;
    private FrameLayout mProgressBarRecently;
    private FrameLayout mRecentlyEmpty;
    private SolutionImageListAdapter mListAdapterRecently;

    /**
     * Stays null until a "get_users_info" reply for the session user arrives or a saved state is
     * restored; the click handlers and the edit menu item check for this.
     */
    private User mUser;
    /**
     * Set only together with mUser from the same reply, and forwarded to EditProfileActivity as
     * "edit_bean".
     */
    private EditBean mEditBean;

    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Starts empty and is replaced by the server's list in receive(); after a restore it can be
     * null if the Bundle lacks the key, which is why onCreate checks it before use.
     */
    private ArrayList<SolutionBean> mRecentlySolvedChallenges = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Slides in from the left; leaving through home or back uses the matching right-hand
        // animations.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Icon to go back - check for device version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            actionBar.setHomeAsUpIndicator(R.drawable.home_button);

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must run before the savedInstanceState branch below, because setValues and
        // updateListRecently write to the views it looks up.
        initUI();

        mListAdapterRecently = new SolutionImageListAdapter(getBaseContext());

        // Registers the same two action names that getUsersInfo and getSolvedChallenges put on
        // their intents and that receive() dispatches on.
        register("get_users_info", "get_feed_user_profile");

        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_profile)));

        // First launch: both spinners show and the grid stays hidden until receive() gets the
        // replies.
        if (savedInstanceState == null) {
            mProgressBarProfile.setVisibility(View.VISIBLE);

            mRecentlyList.setVisibility(View.GONE);
            mProgressBarRecently.setVisibility(View.VISIBLE);

            getUsersInfo();
            getSolvedChallenges();

            // show the locally stored profile picture meanwhile
            String imageUrl = SessionManager.getInstance(getBaseContext()).getProfilePicture();
            // The picture URL cached in the session is shown at once; receive() replaces it if the
            // server reports a different one.
            setProfilePicture(imageUrl);

        } else {
            // Restores the visibility saved in onSaveInstanceState, defaulting to GONE when a key
            // is missing.
            mRecentlyList.setVisibility(savedInstanceState.getInt("recentlyLayout", View.GONE));
            mProgressBarRecently.setVisibility(savedInstanceState.getInt("progressBarRecently", View.GONE));

            mUser = savedInstanceState.getParcelable("userBean");
            mEditBean = savedInstanceState.getParcelable("editBean");

            mRecentlySolvedChallenges = savedInstanceState.getParcelableArrayList("recentlySolvedChallenges");

            if (mRecentlySolvedChallenges != null)
                updateListRecently();

            if (mUser != null)
                setValues();
        }
    }

    private void initUI() {
        mProfilePicture = (ImageView) findViewById(R.id.profile_picture);
        mUserName = (TextView) findViewById(R.id.user_name);
        mUserLocation = (TextView) findViewById(R.id.user_location);
        mUserInfo = (TextView) findViewById(R.id.user_info);
        mFollowing = (TextView) findViewById(R.id.following);
        mFollowers = (TextView) findViewById(R.id.followers);
        mBadges = (TextView) findViewById(R.id.badges);
        mSolved = (TextView) findViewById(R.id.solved);
        mCreated = (TextView) findViewById(R.id.created);
        mProgressBarProfile = (FrameLayout) findViewById(R.id.loading_progressBar);

        // The session's stored name fills the header until setValues overwrites it with the
        // server's name.
        mUserName.setText(SessionManager.getInstance(getBaseContext()).getUserName());

        mRecentlyList = (GridView) findViewById(R.id.grid_view);
        mProgressBarRecently = (FrameLayout) findViewById(R.id.progress_bar_recently);
        mRecentlyEmpty = (FrameLayout) findViewById(R.id.recently_empty);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        // The four colours cycle in the pull-to-refresh spinner.
        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green, R.color.pull_to_refresh_grey,
                R.color.pull_to_refresh_green, R.color.pull_to_refresh_white);
    }

    private void getUsersInfo() {
        Intent intent = new Intent(getBaseContext(), NetworkService.class);
        intent.setAction("get_users_info");
        // Always asks for the session user's id, so receive() only accepts replies whose ids match
        // that same id.
        intent.putExtra("id", SessionManager.getInstance(getBaseContext()).getUserID());
        getBaseContext().startService(intent);
    }

    /**
     * A null URL leaves the current image in place; an empty URI or a failed load shows the
     * default profile drawable, and the loading drawable shows while the image is fetched, cached
     * in memory and on disk.
     */
    private void setProfilePicture(String imageUrl) {
        if (imageUrl != null) {
            DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).showImageOnLoading(R.drawable.default_loading)
                    .showImageOnFail(R.drawable.profile_picture)
                    .showImageForEmptyUri(R.drawable.profile_picture).build();
            ImageAware imageViewAware = new ImageViewAware(mProfilePicture, false);
            ImageLoader.getInstance().displayImage(imageUrl, imageViewAware, imageOptions);
        }
    }

    private void getSolvedChallenges() {
        SessionManager session = SessionManager.getInstance(getBaseContext());

        Intent intent = new Intent(getBaseContext(), NetworkService.class);
        intent.setAction("get_feed_user_profile");

        intent.putExtra("id", session.getUserID());
        intent.putExtra("timestamp", Long.toString(TIMESTAMP));
        // Both numbers travel as strings.
        intent.putExtra("limit", Integer.toString(LIMIT));

        startService(intent);
    }

    /**
     * Gives the grid an explicit height that fits every row of square cells. Example: 7 items and
     * 3 columns give 7/3 = 2 rows plus 1 for the remainder, so 3 rows; on a 1080 px wide screen
     * the height is 3 * 1080 / 3 = 1080. An empty list gives 0 rows and a height of 0.
     */
    private void updateListRecently() {
        int numColumns = getResources().getInteger(R.integer.num_columns);
        int numRows = mRecentlySolvedChallenges.size() / numColumns;

        if (mRecentlySolvedChallenges.size() % numColumns != 0)
            numRows++;

        int width = getResources().getDisplayMetrics().widthPixels;
        // Multiplying before dividing keeps the integer rounding to one step instead of rounding
        // each cell's width.
        int height = numRows * width / numColumns;
        mRecentlyList.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        // The adapter is handed the current list object and re-attached on every update, so clicks
        // index the same list the grid shows.
        mListAdapterRecently.setAdapter(mRecentlySolvedChallenges);
        mRecentlyList.setAdapter(mListAdapterRecently);

        ((SolutionImageListAdapter) mRecentlyList.getAdapter()).notifyDataSetChanged();
        mRecentlyList.setOnItemClickListener(mRecentlyClickListener);
    }

    /**
     * Opens the tapped solution; position indexes mRecentlySolvedChallenges, which is the list
     * given to the adapter in updateListRecently.
     */
    private AdapterView.OnItemClickListener mRecentlyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            GridView gridView = (GridView) findViewById(R.id.grid_view);
            SolutionImageListAdapter adapter = (SolutionImageListAdapter) gridView.getAdapter();

            // The grid only has an adapter after updateListRecently has run at least once.
            if (adapter != null) {
                Intent intent = new Intent(getBaseContext(), SolutionActivity.class);
                intent.putExtra("solution", mRecentlySolvedChallenges.get(position));
                startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * Requires mUser to be non-null; callers check this first.
     */
    private void setValues() {
        mUserName.setText(mUser.getName());

        String address;
        if (mUser.getAddress() == null)
            address = "";
        else
            address = mUser.getAddress();

        // A null address hides the location line and clears its text.
        mUserLocation.setVisibility(mUser.getAddress() == null ? View.GONE : View.VISIBLE);
        mUserLocation.setText(address);

        // Produces text such as "<points label> 120 - <votes label> 8".
        String points = getString(R.string.points) + " " + mUser.getPoints();
        String votes = getString(R.string.votes) + " " + mUser.getVotes();

        mUserInfo.setVisibility(View.VISIBLE);
        mUserInfo.setText(points + " - " + votes);

        // The counts are strings, so "1" picks the singular format; "0", "12" or null all pick the
        // plural one.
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

        mBadges.setText(getString(R.string.badges) + " " + mUser.getBadges());
        mFollowing.setText(getString(R.string.following) + " " + mUser.getFollowing());
        mFollowers.setText(getString(R.string.followers) + " " + mUser.getFollowers());

        // A null picture URL here leaves the current image unchanged.
        setProfilePicture(mUser.getProfilePicture());
    }

    /**
     * Saves enough to rebuild the screen without network calls; onCreate reads the grid
     * visibility, spinner visibility, both beans and the list back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("progressBarProfile", mProgressBarProfile.getVisibility());

        outState.putInt("recentlyLayout", mRecentlyList.getVisibility());
        outState.putInt("progressBarRecently", mProgressBarRecently.getVisibility());

        outState.putParcelable("userBean", mUser);
        outState.putParcelable("editBean", mEditBean);

        outState.putParcelableArrayList("recentlySolvedChallenges", mRecentlySolvedChallenges);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Home closes this screen with the same slide animation as back.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

                break;
            case R.id.action_search:
                Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
                startActivityForResult(searchIntent, 1);

                break;
            case R.id.action_edit:
                // Editing needs the EditBean from a server reply, so the item does nothing until
                // one has arrived or been restored.
                if (mEditBean != null) {
                    Intent editIntent = new Intent(getBaseContext(), EditProfileActivity.class);
                    editIntent.putExtra("edit_bean", mEditBean);
                    startActivityForResult(editIntent, REQUEST_EDIT_PROFILE);
                }

                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivityForResult(settingsIntent, REQUEST_SETTINGS);

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * A follower or edit screen returning OK may have changed counts or details, so only the
     * header is fetched again, not the grid. Settings returning OK passes OK on to this screen's
     * caller and closes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FOLLOWER:
            case REQUEST_EDIT_PROFILE:
                if (resultCode == Activity.RESULT_OK)
                    getUsersInfo();

                break;
            case REQUEST_SETTINGS:
                if (Activity.RESULT_OK == resultCode) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles replies from NetworkService; "error" defaults to 0 when the reply carries no code.
     */
    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            SessionManager session = SessionManager.getInstance(context);

            if ("get_users_info".equals(action)) {
                User user = intent.getParcelableExtra("response");
                int errorCode = intent.getIntExtra("error", 0);

                String id = intent.getStringExtra("id");
                EditBean editBean = intent.getParcelableExtra("edit_bean");

                // A reply counts as failed unless it has both beans. The toast shows only when the
                // reply's id is the session user's, so failures for other users' requests stay
                // silent here.
                if (user == null || editBean == null) {
                    if (session.getUserID() != null && session.getUserID().equals(id))
                        ErrorCodes.showToast(context, errorCode);

                } else if (session.getUserID() != null && session.getUserID().equals(user.getId())) {
                    // info for own profile
                    session.setUserFirstName(user.getFirstName());
                    session.setUserLastName(user.getLastName());

                    this.mUser = user;
                    this.mEditBean = editBean;

                    setValues();

                    // refresh profile picture if URL is different
                    if (user.getProfilePicture() != null
                            && !user.getProfilePicture().equals(session.getProfilePicture())) {

                        SessionManager.getInstance(context).setProfilePicture(user.getProfilePicture());

                        setProfilePicture(user.getProfilePicture());
                    }
                }

                // Runs whether the reply succeeded, failed or belonged to another user, so the
                // header spinner and the pull-to-refresh indicator never stay on after a reply.
                if (mProgressBarProfile.getVisibility() == View.VISIBLE)
                    mProgressBarProfile.setVisibility(View.GONE);

                if (mSwipeLayout != null)
                    mSwipeLayout.setRefreshing(false);

            } else if ("get_feed_user_profile".equals(action)) {
                ArrayList<SolutionBean> solutions = intent.getParcelableArrayListExtra("response");
                int errorCode = intent.getIntExtra("error", 0);

                String id = intent.getStringExtra("id");

                // A null list means the request failed; as above, the toast is limited to replies
                // for the session user's id.
                if (solutions == null) {
                    if (session.getUserID() != null && session.getUserID().equals(id))
                        ErrorCodes.showToast(context, errorCode);

                } else if (session.getUserID() != null && session.getUserID().equals(id)) {
                    // The empty view and the grid are only switched while the recent spinner is
                    // still visible, that is on the first load. After a refresh the spinner is
                    // already hidden, so their visibility stays as set by the first reply.
                    if (mProgressBarRecently.getVisibility() == View.VISIBLE) {
                        mProgressBarRecently.setVisibility(View.GONE);

                        if (solutions == null || solutions.size() == 0) {
                            mRecentlyList.setVisibility(View.GONE);
                            mRecentlyEmpty.setVisibility(View.VISIBLE);

                        } else {
                            mRecentlyEmpty.setVisibility(View.GONE);
                            mRecentlyList.setVisibility(View.VISIBLE);
                        }
                    }

                    // The server's list replaces the old one and the grid is resized for the new
                    // count.
                    mRecentlySolvedChallenges = solutions;
                    updateListRecently();
                }
            }
        }
    }

    /**
     * Fetches both header and grid again; the refresh indicator is stopped when the
     * "get_users_info" reply arrives.
     */
    @Override
    public void onRefresh() {
        getUsersInfo();
        getSolvedChallenges();
    }

    /**
     * onClick
     */

    public void profilePicture(View view) {
        // Does nothing until user data is loaded; the full-screen view gets the server's picture
        // URL, not the session's cached one.
        if (mUser != null) {
            Intent intent = new Intent(getBaseContext(), FullScreenImageActivity.class);
            intent.putExtra("url", mUser.getProfilePicture());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Both follower lists use REQUEST_FOLLOWER, so an OK result reloads the header counts via
     * onActivityResult.
     */
    public void followers(View view) {
        if (mUser != null) {
            Intent intent = new Intent(getBaseContext(), FollowerActivity.class);
            intent.putExtra("action", "get_users_followers");
            intent.putExtra("id", mUser.getId());
            startActivityForResult(intent, REQUEST_FOLLOWER);
        }
    }

    /**
     * Same screen as followers, told by the "action" extra to list followed users instead.
     */
    public void following(View view) {
        if (mUser != null) {
            Intent intent = new Intent(getBaseContext(), FollowerActivity.class);
            intent.putExtra("action", "get_users_following");
            intent.putExtra("id", mUser.getId());
            startActivityForResult(intent, REQUEST_FOLLOWER);
        }
    }

    /**
     * Returns with request code 1, which onActivityResult ignores.
     */
    public void badges(View view) {
        if (mUser != null) {
            Intent intent = new Intent(getBaseContext(), BadgesActivity.class);
            intent.putExtra("id", mUser.getId());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Passes the display name as "users_name" with the id; the result is ignored like the other
     * code-1 launches.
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
     * Mirrors solved() for the challenges the user created.
     */
    public void created(View view) {
        if (mUser != null) {
            Intent intent = new Intent(getBaseContext(), UserChallengesActivity.class);
            intent.putExtra("id", mUser.getId());
            intent.putExtra("users_name", mUser.getName());
            startActivityForResult(intent, 1);
        }
    }
}
