/*
 * Shows one badge's name, description, points and image, taken from a BadgeBean passed in the
 * intent, from saved state, or, when only a badge id is known, from a "get_badge" request to
 * NetworkService whose reply comes back through receive. onCreate picks the source and setBadge
 * fills the views from mBadge. onSaveInstanceState stores the same four values that onCreate reads
 * back. When opened from a notification, it also passes the notification ids to
 * NotificationReceiver.
 */
package com.solbelix.jericho.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.SocialActivity;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.notifications.NotificationReceiver;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.ShareUtils;
import com.solbelix.jericho.utils.font.CustomTextConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BadgeActivity extends SocialActivity {

    public static final String TAG = BadgeActivity.class.getSimpleName();

    /**
     * Extra and saved-state key for the BadgeBean; the "userId" and "badgeId" keys used beside it
     * are plain literals shared by onCreate and onSaveInstanceState.
     */
    public static final String KEY_BADGE = "key_badge";
    /**
     * When true, setBadge also shows the background image and the congratulation layout.
     */
    public static final String KEY_PROMOTED = "key_promoted";

    private String mBadgeId;
    private String mUserId;

    private ImageView mBackgroundLayout;
    private LinearLayout mCongratulationLayout;
    private LinearLayout mDataLayout;
    private LinearLayout mShare;
    private ImageView mBadgeImage;
    private TextView mBadgeName;
    private TextView mBadgeDescription;
    private TextView mBadgePoints;

    private BadgeBean mBadge;
    private boolean mPromoted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_badge);


        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // From API 23 the drawable is loaded with the activity theme, and API 18 to 22 pass the
        // resource id; below API 18 the indicator is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(R.drawable.home_button);
        }

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        initUI();
        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_badge)));

        String action = getIntent().getAction();
        int id = getIntent().getIntExtra("notification_app_id", 0);

        // Clearing needs both the DELETE_PREFS action and a nonzero id, since 0 is the default
        // returned when the extra is missing.
        if (action != null && action.equals("com.solbelix.jericho.DELETE_PREFS") && id != 0)
            NotificationReceiver.clearPrefs(getBaseContext(), id);

        String serverID = getIntent().getStringExtra("notification_server_id");
        if (serverID != null)
            NotificationReceiver.readNotification(getBaseContext(), serverID);

        // Registered before getBadge can run, so the reply to that request reaches receive.
        register("get_badge");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBadge = extras.getParcelable(KEY_BADGE);
            mPromoted = extras.getBoolean(KEY_PROMOTED, false);
            mUserId = extras.getString("userId");
            mBadgeId = extras.getString("badgeId");
        }

        // Saved state is read after the extras and overwrites them, and setBadge is then called
        // even if the saved badge is null. Without saved state, a passed badge is shown at once,
        // and only a bare badge id leads to a network request.
        if (savedInstanceState != null) {
            mBadge = savedInstanceState.getParcelable(KEY_BADGE);
            mPromoted = savedInstanceState.getBoolean(KEY_PROMOTED, false);
            mUserId = savedInstanceState.getString("userId");
            mBadgeId = savedInstanceState.getString("badgeId");
            setBadge();
        } else if (mBadge != null) {
            setBadge();
        } else if (mBadgeId != null) {
            getBadge();
        }
    }

    private void initUI() {
        mBackgroundLayout = (ImageView) findViewById(R.id.badge_background);
        mCongratulationLayout = (LinearLayout) findViewById(R.id.congratulation);
        mDataLayout = (LinearLayout) findViewById(R.id.data);
        mShare = (LinearLayout) findViewById(R.id.share);
        mBadgeImage = (ImageView) findViewById(R.id.badge_image);
        mBadgeName = (TextView) findViewById(R.id.badge_name);
        mBadgeDescription = (TextView) findViewById(R.id.badge_description);
        mBadgePoints = (TextView) findViewById(R.id.badge_points);
    }

    public void setBadge() {
        // String.equals returns false for a null mUserId, so in that case the share row is hidden.
        boolean isCurrent = SessionManager.getInstance(getBaseContext()).getUserID().equals(mUserId);
        mShare.setVisibility(isCurrent && mBadge != null && mBadge.has ? LinearLayout.VISIBLE : LinearLayout.GONE);

        // There is no else branch, so once shown the promotion views stay visible for the life of
        // the activity.
        if (mPromoted) {
            mBackgroundLayout.setVisibility(View.VISIBLE);
            mCongratulationLayout.setVisibility(View.VISIBLE);
        }

        Resources res = getResources();

        if (mBadge != null) {
            // Data stays hidden until the badge image has loaded
            mDataLayout.setVisibility(LinearLayout.INVISIBLE);
            // Name and points are formatted into string resources and parsed as HTML, so markup in
            // those resources styles the text.
            mBadgeName.setText(Html.fromHtml(String.format(res.getString(R.string.badge_name), mBadge.name)));
            mBadgeDescription.setText(mBadge.description);
            mBadgePoints.setText(Html.fromHtml(String.format(res.getString(R.string.badge_points), mBadge.points)));

            ImageViewAware imageViewAware = new ImageViewAware(mBadgeImage, false);
            // Only onLoadingComplete is overridden; it makes the data layout visible once the
            // image has loaded, and the other callbacks keep the default behaviour.
            ImageLoader.getInstance().displayImage(mBadge.image, imageViewAware, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mDataLayout.setVisibility(LinearLayout.VISIBLE);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });
        }
    }

    /**
     * Both ids are sent so that receive can match the reply, which echoes them back as "id" and
     * "badge_id".
     */
    private void getBadge() {
        Intent service = new Intent(getBaseContext(), NetworkService.class);
        service.setAction("get_badge");
        service.putExtra("id", mUserId);
        service.putExtra("badge_id", mBadgeId);
        startService(service);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the reads in onCreate, so a restored activity needs no network
        // request.
        outState.putParcelable(KEY_BADGE, mBadge);
        outState.putBoolean(KEY_PROMOTED, mPromoted);
        outState.putString("userId", mUserId);
        outState.putString("badgeId", mBadgeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the share content from the current user id and badge and hands it to show.
     */
    public void share(View view) {
        show(ShareUtils.getBadge(mUserId, mBadge));
    }

    @Override
    public void receive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null) {
            if ("get_badge".equals(action)) {
                BadgeBean response = intent.getParcelableExtra("response");
                int error = intent.getIntExtra("error", 0);
                String id = intent.getStringExtra("id");
                String badge_id = intent.getStringExtra("badge_id");

                // A reply is applied only when it carries a badge and both echoed ids match this
                // screen's ids. Any other reply shows a toast for its error code, which is 0 when
                // the extra is absent.
                if (mUserId.equals(id) && mBadgeId.equals(badge_id) && (response != null)) {
                    mBadge = response;
                    setBadge();
                } else {
                    ErrorCodes.showToast(context, error);
                }
            }
        }
    }
}
