/*
 * Collects the distinct e-mail addresses from the device's contacts and sends them to
 * NetworkService under RECEIVER_CONTACTS. The matching users come back as a broadcast handled in
 * receive, which replaces the adapter's rows. The same receiver also handles replies to follow and
 * unfollow requests made from the rows. On recreation the list and the loading overlay are
 * restored from the bundle, and no new request is sent. Pull-to-refresh sends the request again,
 * and tapping a row opens that user's profile.
 */
package com.solbelix.jericho.activities.friends;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.adapters.FollowerListAdapter;
import com.solbelix.jericho.network.beans.request.EmailsRequestBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.font.CustomTextConstants;

import java.util.ArrayList;

/**
 * Sends the e-mail addresses of the device's contacts to the server and lists the users that
 * match, each with a follow button. The server answers with every match at once, so there is no
 * paging: the offset is always "0" and only comes back as an echo.
 */
public class ContactsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "ContactsActivity";
    /**
     * This string is both the service action of the request and the broadcast action its reply
     * arrives on, so receive can match the reply.
     */
    private final String RECEIVER_CONTACTS = "get_users_friends_contacts";

    private SwipeRefreshLayout mSwipeLayout;
    private FollowerListAdapter mListAdapter;
    private ListView mListView;
    private FrameLayout mLoadingProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_follower);

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(R.drawable.home_button);
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_contacts)));

        // getTag returns TAG so that follow replies from these rows can be told apart from other
        // screens' replies in receive.
        mListAdapter = new FollowerListAdapter(getBaseContext()) {

            @Override
            public String getTag() {
                return TAG;
            }
        };
        mListAdapter.setOnItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null) {
                    // The row view's tag holds its adapter position as an Integer.
                    int position = (Integer) v.getTag();
                    Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                    intent.putExtra("id", mListAdapter.getItem(position).id);
                    startActivityForResult(intent, 1);
                }
            }
        });

        // initUI must run before the restore branch below, because that branch uses
        // mLoadingProgressBar and the list that initUI sets up.
        initUI();
        // The follow actions are registered as well because the adapter's follow buttons report
        // their outcome through the same receive method.
        register(RECEIVER_CONTACTS, "post_following", "delete_following");
        // Only a fresh start shows the overlay and asks the server. A recreated screen reuses the
        // saved rows even if a request was still pending.
        if (savedInstanceState == null) {
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            getContactsFriends();
        } else {
            ArrayList<UserBean> objects = savedInstanceState.getParcelableArrayList("contacts");
            if (objects != null) {
                mListAdapter.setObjects(objects);
            }
            // Only a saved VISIBLE is restored. Any other stored value, such as INVISIBLE or a
            // missing key, becomes GONE.
            mLoadingProgressBar.setVisibility(savedInstanceState.getInt("mLoadingProgressBar", View.GONE) == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    private void initUI() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.pull_to_refresh_green, R.color.pull_to_refresh_grey,
                R.color.pull_to_refresh_green, R.color.pull_to_refresh_white);

        mLoadingProgressBar = (FrameLayout) findViewById(R.id.loading_progressBar);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Returns every distinct e-mail address stored in the device's contacts, in the order the
     * provider gives them.
     */
    private ArrayList<String> getContactEmails() {
        ArrayList<String> emails = new ArrayList<>();
        ContentResolver contentResolver = getContentResolver();
        // Only the address column is projected, and with no selection every e-mail row of every
        // contact is returned in the provider's default order.
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DATA}, null, null, null);
        // A null cursor yields an empty list, and getContactsFriends still sends the request with
        // no addresses.
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                while (cursor.moveToNext()) {
                    String email = cursor.getString(column);
                    if (email != null && !emails.contains(email)) {
                        emails.add(email);
                    }
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        return emails;
    }

    private void getContactsFriends() {
        Intent intent = new Intent(getBaseContext(), NetworkService.class);
        intent.setAction(RECEIVER_CONTACTS);
        // The contacts are queried on the calling thread each time a request is built.
        intent.putExtra("emails", new EmailsRequestBean(getContactEmails()));
        intent.putExtra("offset", "0");
        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole adapter list is saved, which lets onCreate skip the network request after
        // recreation.
        outState.putParcelableArrayList("contacts", mListAdapter.getObjects());
        outState.putInt("mLoadingProgressBar", mLoadingProgressBar.getVisibility());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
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
        // The contacts are read again, so addresses added since the last request are sent too.
        getContactsFriends();
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (RECEIVER_CONTACTS.equals(action)) {
                // A null response marks a failure. Then the error extra, default 0, selects the
                // toast.
                ArrayList<UserBean> objects = intent.getParcelableArrayListExtra("response");
                int errorCode = intent.getIntExtra("error", 0);
                if (mSwipeLayout != null) {
                    // The refresh indicator is stopped on success and on failure alike.
                    mSwipeLayout.setRefreshing(false);
                }
                if (objects != null) {
                    // The full match set replaces the rows, since every reply holds all matches.
                    mListAdapter.setObjects(objects);
                } else {
                    ErrorCodes.showToast(context, errorCode);
                }
            } else if ("post_following".equals(action) || "delete_following".equals(action)) {
                // A missing error extra reads as ERROR_FOLLOW, not SUCCESS, so it still shows a toast.
                int errorCode = intent.getIntExtra("error", ErrorCodes.ERROR_FOLLOW);
                String tag = intent.getStringExtra("tag");
                // Only follow changes made on this screen (the adapter tags them with TAG) show a
                // toast here.
                if (errorCode != ServiceHelper.SUCCESS && TAG.equals(tag)) {
                    ErrorCodes.showToast(context, errorCode);
                }
            }

            // This runs for any broadcast with an action, including follow replies, so the first
            // one received hides the overlay.
            if (mLoadingProgressBar.getVisibility() == View.VISIBLE) {
                mLoadingProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
