/*
 * Shows a paged, pull-to-refresh list of suggested users, with a header offering to find friends
 * through Facebook, Google or contacts. Each page request goes to NetworkService as a
 * "get_users_friends_suggested" intent carrying an offset and a limit. The answer comes back
 * through receive, which replaces or appends the adapter's rows and advances mOffset. onScroll
 * asks for the next page when the user nears the end, guarded by mIsLoadingMore and
 * mHasMoreToLoad, while onRefresh restarts from offset zero. One shared dialog asks permission
 * before connecting a source, and the connection flags in SessionManager decide each header
 * button's colour.
 */
package com.solbelix.jericho.activities.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.activities.signin.FBSignInActivity;
import com.solbelix.jericho.adapters.FollowerListAdapter;
import com.solbelix.jericho.network.beans.request.FBSignRequestBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.Logger;
import com.solbelix.jericho.utils.font.CustomTextConstants;

import java.util.ArrayList;

/**
 * Acts as its own pull-to-refresh and scroll listener, so all paging state sits in the fields of
 * this class rather than in the list.
 */
public class SuggestedActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener
{
    public static final String TAG = "SuggestedActivity";
    /**
     * Differs from request code 1, which is used for the profile, friends and contacts screens, so
     * onActivityResult can pick out the Facebook sign-in result.
     */
    public static final int REQUEST_FACEBOOK_SIGN_IN = 2;
    public static final int REQUEST_GOOGLE_SIGN_IN = 3;

    private ListView             mListView;
    private TextView             mFacebook;
    private TextView             mGooglePlus;
    private TextView             mContacts;
    private TextView             mMessage;
    private TextView             mCancel;
    private TextView             mAllow;
    private FrameLayout          mLoadingProgressBar;
    private FollowerListAdapter  mListAdapter;
    private SwipeRefreshLayout   mSwipeLayout;
    private ProgressBar          mProgressBarLoadMore;

    private AlertDialog          mAlertDialog;
    /**
     * Number of suggested users received since the last reset to zero. It is both the offset of
     * the next page request and the key used to match responses to the request in flight.
     */
    private int                  mOffset;
    /**
     * True from the moment onScroll asks for a page until the next suggested response arrives, so
     * continued scrolling does not send duplicate requests.
     */
    private boolean              mIsLoadingMore = false;
    /**
     * Cleared when a page comes back shorter than the page size, and during a refresh, which stops
     * onScroll from requesting more.
     */
    private boolean              mHasMoreToLoad = true;
    /**
     * Last state reported by onScrollStateChanged. onScroll only pages while this is not idle, so
     * onScroll calls made without the user scrolling do not start a load.
     */
    private int                  mCurrentScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_follower);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            actionBar.setHomeAsUpIndicator(R.drawable.home_button);
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The adapter reports this screen's TAG, the same value that receive compares with the tag
        // extra of follow and unfollow results.
        mListAdapter = new FollowerListAdapter(getBaseContext())
        {
            @Override
            public String getTag()
            {
                return SuggestedActivity.TAG;
            }
        };

        mListAdapter.setOnItemClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The row's tag is expected to hold its adapter position as an Integer, and views
                // without a tag are ignored. For example, tag 4 opens the profile of the fifth
                // user through its id extra.
                if (view != null && view.getTag() != null)
                {
                    int position = (Integer) view.getTag();

                    Intent profile = new Intent(getBaseContext(), ProfileActivity.class);
                    UserBean userBean = mListAdapter.getItem(position);
                    profile.putExtra("id", userBean.id);
                    startActivityForResult(profile, 1);
                }
            }
        });

        // initUI must run before the state handling below, because it creates the list and the
        // progress views that restoration touches.
        initUI();

        // Registers the five action names that receive branches on.
        register(
                "get_users_friends_suggested",
                "post_following",
                "delete_following",
                "post_connected_facebook",
                "post_connected_google");

        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_suggested)));

        // A fresh start shows the full-screen spinner and loads the first page. A recreated
        // activity reuses the saved rows and paging state instead of asking the server again.
        if (savedInstanceState == null)
        {
            mLoadingProgressBar.setVisibility(View.VISIBLE);

            mOffset = 0;
            mHasMoreToLoad = true;
            getSuggested();
        }
        else
        {
            ArrayList<UserBean> suggested = savedInstanceState.getParcelableArrayList("suggested");
            if (suggested != null)
            {
                mListAdapter.setObjects(suggested);
            }

            // Restore the progress indicators as they were when the state was saved
            int progressVisibility = savedInstanceState.getInt("mLoadingProgressBar", View.GONE);
            // Any saved value other than VISIBLE, including INVISIBLE, is restored as GONE.
            mLoadingProgressBar.setVisibility(View.VISIBLE == progressVisibility ? View.VISIBLE : View.GONE);

            progressVisibility = savedInstanceState.getInt("mProgressBarLoadMore", View.GONE);
            mProgressBarLoadMore.setVisibility(View.VISIBLE == progressVisibility ? View.VISIBLE : View.GONE);

            // mIsLoadingMore is not saved, so it starts out false here, and scrolling can request
            // a page again after recreation.
            mOffset = savedInstanceState.getInt("mOffset", 0);
            mHasMoreToLoad = savedInstanceState.getBoolean("mHasMoreToLoad", true);
        }
    }

    private void initUI()
    {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(
                R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_grey,
                R.color.pull_to_refresh_green,
                R.color.pull_to_refresh_white);

        // The footer spinner is shown by onScroll while a next page loads, and receive hides it
        // when any suggested response arrives.
        LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_load_more, null, false);
        mProgressBarLoadMore = (ProgressBar) footerLayout.findViewById(R.id.load_more_progressBar);

        // The header holds the three source buttons. Their colour signals connection state:
        // solution_bottom while not connected, white once connected.
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.header_suggested, null, false);
        mFacebook = (TextView) header.findViewById(R.id.facebook);
        mGooglePlus = (TextView) header.findViewById(R.id.google_plus);
        mContacts = (TextView) header.findViewById(R.id.contacts);

        mLoadingProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);
        mListView = (ListView) findViewById(R.id.listView);
        // Header and footer are added before setAdapter, which older ListView versions require.
        mListView.addHeaderView(header);
        mListView.addFooterView(footerLayout);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);

        SessionManager sessionManager = SessionManager.getInstance(getBaseContext());
        if (!sessionManager.getIsFacebookConnected())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mFacebook.setBackgroundColor(getColor(R.color.solution_bottom));
            }
            else
            {
                mFacebook.setBackgroundColor(getResources().getColor(R.color.solution_bottom));
            }
        }

        if (!sessionManager.getIsGoogleConnected())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mGooglePlus.setBackgroundColor(getColor(R.color.solution_bottom));
            }
            else
            {
                mGooglePlus.setBackgroundColor(getResources().getColor(R.color.solution_bottom));
            }
        }

        if (!sessionManager.getIsContactsConnected())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mContacts.setBackgroundColor(getColor(R.color.solution_bottom));
            }
            else
            {
                mContacts.setBackgroundColor(getResources().getColor(R.color.solution_bottom));
            }
        }

        // One dialog serves all three sources. The builder gets an empty FrameLayout and the
        // find-friends layout is inflated into it. Each findFriends method then resets mMessage
        // and mAllow before calling show.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        FrameLayout frameLayout = new FrameLayout(this);
        builder.setView(frameLayout);

        mAlertDialog = builder.create();
        LayoutInflater inflater = mAlertDialog.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_find_friends, frameLayout);
        mAlertDialog.setView(view);

        mMessage = (TextView)frameLayout.findViewById(R.id.message);
        mCancel  = (TextView)frameLayout.findViewById(R.id.cancel);
        mAllow   = (TextView)frameLayout.findViewById(R.id.allow);

        // Cancel always just dismisses, so its listener is set once here, unlike the listener on
        // mAllow.
        mCancel.setOnClickListener(mDialogCancelOnClickListener);
    }

    private void getSuggested()
    {
        // Offset and limit are sent as strings, and receive later matches the response's offset
        // string against mOffset. For example, mOffset 30 sends "30" with limit MAX_SIZE_30.
        Intent intent = new Intent(getBaseContext(), NetworkService.class);
        intent.setAction("get_users_friends_suggested");
        intent.putExtra("offset", Integer.toString(mOffset));
        intent.putExtra("limit", Integer.toString(URLs.MAX_SIZE_30));
        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the rows and the paging state so that onCreate can rebuild the list without a new
        // request.
        outState.putParcelableArrayList("suggested", mListAdapter.getObjects());
        outState.putInt("mLoadingProgressBar", mLoadingProgressBar.getVisibility());
        outState.putInt("mProgressBarLoadMore", mProgressBarLoadMore.getVisibility());
        outState.putInt("mOffset", mOffset);
        outState.putBoolean("mHasMoreToLoad", mHasMoreToLoad);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            // RESULT_OK is set before finishing, and the right-side transition called after finish
            // animates the exit.
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the shared dialog before the activity goes away, so its window is not left
        // attached to a destroyed activity.
        mAlertDialog.cancel();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Facebook sign-in result is handled here. Results for request code 1 go only to
        // the superclass.
        if (REQUEST_FACEBOOK_SIGN_IN == requestCode)
        {
            if (RESULT_OK == resultCode)
            {
                String facebookAccountId = null;
                String token = null;
                if (data != null)
                {
                    token = data.getStringExtra("facebook_token");
                    facebookAccountId = data.getStringExtra("facebook_id");
                }

                // Both the token and the account id must be present. If either is missing after
                // RESULT_OK, nothing is sent and no message is shown.
                if (token != null && facebookAccountId != null)
                {
                    // The answer to this connect request comes back to receive as
                    // "post_connected_facebook".
                    FBSignRequestBean fbSignRequestBean = new FBSignRequestBean(facebookAccountId, token);
                    Intent facebookLogin = new Intent(getBaseContext(), NetworkService.class);
                    facebookLogin.setAction("post_connected_facebook");
                    facebookLogin.putExtra("data", fbSignRequestBean);
                    startService(facebookLogin);
                }
            }
            else if (RESULT_CANCELED == resultCode)
            {
                // A cancelled sign-in logs the error text when one is given, and always shows the
                // Facebook error toast.
                String message = null;
                if (data != null)
                {
                    message = data.getStringExtra("facebook_login_error");
                }

                if (message != null)
                {
                    Logger.debug(TAG, message);
                }
                else
                {
                    Logger.debug(TAG, "onActivityResult: fb id or token is null");
                }

                Toast.makeText(this, getResources().getString(R.string.error_facebook), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void receive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action != null)
        {
            if ("get_users_friends_suggested".equals(action))
            {
                // Loading-more is cleared and the footer hidden for every page response, even one
                // later ignored for a stale offset, so scrolling can request again.
                mIsLoadingMore = false;
                mProgressBarLoadMore.setVisibility(View.GONE);
                ArrayList<UserBean> listUser = intent.getParcelableArrayListExtra("response");
                int error = intent.getIntExtra("error", 0);
                String offset = intent.getStringExtra("offset");

                if (listUser != null)
                {
                    // Ignore responses for a page other than the one currently requested
                    if (Integer.toString(mOffset).equals(offset))
                    {
                        // Offset zero means a first load or a refresh, so the rows replace the
                        // list and the swipe spinner stops. Later pages are appended. For example,
                        // a first page of 30 gives mOffset 30, and a next page of 12 gives 42.
                        if (mOffset == 0)
                        {
                            mOffset += listUser.size();
                            mListAdapter.setObjects(listUser);
                            if (mSwipeLayout != null)
                            {
                                mSwipeLayout.setRefreshing(false);
                            }
                        }
                        else
                        {
                            mOffset += listUser.size();
                            mListAdapter.addAll(listUser);
                        }

                        // A full page means more may exist. With MAX_SIZE_30, 30 rows keep paging
                        // on and 12 rows turn it off.
                        mHasMoreToLoad = listUser.size() >= URLs.MAX_SIZE_30;
                        mLoadingProgressBar.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // A missing list is treated as a failure. Both spinners stop, paging is
                    // re-enabled so a later scroll retries at the same offset, and the error code
                    // is shown.
                    mSwipeLayout.setRefreshing(false);
                    mLoadingProgressBar.setVisibility(View.GONE);
                    mHasMoreToLoad = true;
                    ErrorCodes.showToast(context, error);
                }
            }
            else if ("post_following".equals(action))
            {
                // Any value other than SUCCESS, including ERROR_FOLLOW when the extra is absent, is
                // shown as an error, but only for responses tagged with this screen's TAG.
                int error = intent.getIntExtra("error", ErrorCodes.ERROR_FOLLOW);
                String tag = intent.getStringExtra("tag");
                if (error != ServiceHelper.SUCCESS && TAG.equals(tag))
                {
                    ErrorCodes.showToast(context, error);
                }
            }
            else if ("delete_following".equals(action))
            {
                // Same rule as post_following: a toast appears only for failures tagged with this
                // screen's TAG.
                int error = intent.getIntExtra("error", ErrorCodes.ERROR_FOLLOW);
                String tag = intent.getStringExtra("tag");
                if (error != ServiceHelper.SUCCESS && TAG.equals(tag))
                {
                    ErrorCodes.showToast(context, error);
                }
            }
            else if ("post_connected_facebook".equals(action))
            {
                // Here -1 marks success. Any other value, including 0 when the extra is absent, is
                // shown as an error.
                int error = intent.getIntExtra("error", 0);
                if (-1 != error)
                {
                    ErrorCodes.showToast(context, error);
                }
                else
                {
                    // On success the connected flag is stored, the button turns white and the
                    // Facebook friend list opens.
                    SessionManager.getInstance(context).setIsFacebookConnected(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        mFacebook.setBackgroundColor(getColor(R.color.white));
                    }
                    else
                    {
                        mFacebook.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    Intent intentFriendActivity = new Intent(context, FriendsActivity.class);
                    intentFriendActivity.putExtra("action", "get_users_friends_facebook");
                    startActivityForResult(intentFriendActivity, 1);
                }
            }
            else if ("post_connected_google".equals(action))
            {
                // Mirrors the Facebook branch for Google, with the same -1 success value.
                int error = intent.getIntExtra("error", 0);
                if (-1 != error)
                {
                    ErrorCodes.showToast(context, error);
                }
                else
                {
                    SessionManager.getInstance(context).setIsGoogleConnected(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        mGooglePlus.setBackgroundColor(getColor(R.color.white));
                    }
                    else
                    {
                        mGooglePlus.setBackgroundColor(getResources().getColor(R.color.white));
                    }

                    Intent intentFriendActivity = new Intent(context, FriendsActivity.class);
                    intentFriendActivity.putExtra("action", "get_users_friends_google");
                    startActivityForResult(intentFriendActivity, 1);
                }
            }

            // Runs after every action with a non-null name, whichever kind it is, so the
            // full-screen spinner is hidden by the first response.
            if (mLoadingProgressBar.getVisibility() == View.VISIBLE)
            {
                mLoadingProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An unconnected source shows the dialog with the Facebook text and points Allow at the
     * sign-in flow. A connected source opens the friend list directly.
     */
    public void findFriendsFacebook(View view)
    {
        if (!SessionManager.getInstance(getBaseContext()).getIsFacebookConnected())
        {
            mMessage.setText(getResources().getString(R.string.dialog_facebook_message));
            mAllow.setOnClickListener(mDialogFacebookAllowOnClickListener);
            mAlertDialog.show();
        }
        else
        {
            Intent intentFriendActivity = new Intent(getBaseContext(), FriendsActivity.class);
            intentFriendActivity.putExtra("action", "get_users_friends_facebook");
            startActivityForResult(intentFriendActivity, 1);
        }
    }

    /**
     * Contacts need no sign-in: Allow marks them connected at once and opens ContactsActivity.
     */
    public void findFriendsContacts(View view)
    {
        if (!SessionManager.getInstance(getBaseContext()).getIsContactsConnected())
        {
            mMessage.setText(getResources().getString(R.string.dialog_contacts_message));
            mAllow.setOnClickListener(mDialogContactsAllowOnClickListener);
            mAlertDialog.show();
        }
        else
        {
            Intent intentContactActivity = new Intent(getBaseContext(), ContactsActivity.class);
            startActivityForResult(intentContactActivity, 1);
        }
    }

    /**
     * Same pattern for Google, with the Google dialog text and the Google Allow listener.
     */
    public void findFriendsGoogle(View view)
    {
        if (!SessionManager.getInstance(getBaseContext()).getIsGoogleConnected())
        {
            mMessage.setText(getResources().getString(R.string.dialog_google_message));
            mAllow.setOnClickListener(mDialogGoogleAllowOnClickListener);
            mAlertDialog.show();
        }
        else
        {
            Intent intentFriendActivity = new Intent(getBaseContext(), FriendsActivity.class);
            intentFriendActivity.putExtra("action", "get_users_friends_google");
            startActivityForResult(intentFriendActivity, 1);
        }
    }

    private void onLoadMore()
    {
        getSuggested();
    }

    @Override
    public void onRefresh()
    {
        // Refresh restarts at offset zero and blocks scroll paging until the first page's size
        // sets mHasMoreToLoad again. Responses for older offsets no longer match mOffset and are
        // dropped.
        mOffset = 0;
        mHasMoreToLoad = false;
        getSuggested();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        mCurrentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // The point at which the next page is requested depends on how long the list already is
        boolean isLastItem = mHasMoreToLoad;
        // The trigger depends on the list length. With totalItemCount 8 the value is 7, so
        // firstVisibleItem plus visibleItemCount must exceed 5. With 16 the sum must exceed 10.
        // With 50, a first item of 25 and 8 visible leaves 17, which is under 20, so paging
        // triggers.
        if (totalItemCount - 1 <= 10)
        {
            isLastItem &= (firstVisibleItem + visibleItemCount > 5);
        }
        else if (totalItemCount - 1 <= 20)
        {
            isLastItem &= (firstVisibleItem + visibleItemCount > 10);
        }
        else
        {
            isLastItem &= (totalItemCount - firstVisibleItem - visibleItemCount < 20);
        }

        // All three guards must hold: no page in flight, near the end with more to load, and the
        // user actively scrolling.
        if (!mIsLoadingMore && isLastItem && mCurrentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            onLoadMore();
        }
    }

    View.OnClickListener mDialogFacebookAllowOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // Dismisses before starting FBSignInActivity with REQUEST_FACEBOOK_SIGN_IN, whose
            // result onActivityResult turns into a connect request.
            mAlertDialog.dismiss();
            Intent intent = new Intent(getBaseContext(), FBSignInActivity.class);
            startActivityForResult(intent, REQUEST_FACEBOOK_SIGN_IN);
        }
    };

    View.OnClickListener mDialogGoogleAllowOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            mAlertDialog.dismiss();
        }
    };

    View.OnClickListener mDialogContactsAllowOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // The contacts flag is stored before ContactsActivity opens, so later taps go straight
            // to that screen without the dialog.
            mAlertDialog.dismiss();
            SessionManager sessionManager = SessionManager.getInstance(getBaseContext());
            sessionManager.setIsContactsConnected(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mContacts.setBackgroundColor(getColor(R.color.white));
            }
            else
            {
                mContacts.setBackgroundColor(getResources().getColor(R.color.white));
            }

            Intent intentContactActivity = new Intent(getBaseContext(), ContactsActivity.class);
            startActivityForResult(intentContactActivity, 1);
        }
    };

    View.OnClickListener mDialogCancelOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            mAlertDialog.dismiss();
        }
    };
}
