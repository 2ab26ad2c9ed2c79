/*
 * Settings screen that shows the app version and the autoplay flag, and offers view-bound actions:
 * finding friends, notification settings, cache clearing, the autoplay toggle and sign-out.
 * Notification settings make a round trip. The settings screen returns its choices, startService()
 * sends them to NetworkService under the action "post_notifications_settings", and the local
 * broadcast registered in onCreate brings the reply to receive(), which toasts any error. Cache
 * clearing and sign-out both ask for confirmation first.
 */
package com.solbelix.jericho.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.friends.SuggestedActivity;
import com.solbelix.jericho.activities.signin.SignInActivity;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.FileCache;
import com.solbelix.jericho.utils.font.CustomTextConstants;

public class SettingsActivity extends BaseActivity
{
    public static final String TAG = "SettingsActivity";
    /**
     * Request code that onActivityResult matches to forward notification settings; requests made
     * with code 1 fall through to super.
     */
    public static final int REQUEST_NOTIFICATIONS_SETTINGS = 2;

    private TextView mVersion;
    private TextView mVideosAutoPlayOn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // From API 23 the indicator drawable is resolved with the theme, and from API 18 it is set
        // by resource id; older devices keep the default indicator.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.home_button, getTheme()));
        }
        else
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                actionBar.setHomeAsUpIndicator(R.drawable.home_button);
            }
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mVersion = (TextView) findViewById(R.id.version);
        mVideosAutoPlayOn = (TextView) findViewById(R.id.video_auto_play_on);

        init();
        // Subscribes to the reply broadcast for posted settings; BaseActivity.onDestroy removes
        // the receiver.
        register("post_notifications_settings");
        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_settings)));
    }

    private void init()
    {
        // Stays empty if the package lookup fails, so the version label is blank.
        String version = "";
        try
        {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.getMessage());
        }
        mVersion.setText(version);

        // The label reflects the stored SessionManager flag, which autoPlay() flips.
        boolean isAutoPlay = SessionManager.getInstance(getBaseContext()).getIsAutoPlay();
        mVideosAutoPlayOn.setText(getString(isAutoPlay ? R.string.on : R.string.off));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // finish() must come before overridePendingTransition for the slide-right exit to
                // apply to this closing; the back-key path does the same.
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                result = true;
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK from the notifications screen posts anything; cancelling that screen
        // sends nothing to the service.
        if (requestCode == REQUEST_NOTIFICATIONS_SETTINGS && resultCode == RESULT_OK)
        {
            startService(data.getExtras());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startService(Bundle settings)
    {
        Intent intent = new Intent(getBaseContext(), NetworkService.class);
        intent.setAction("post_notifications_settings");
        // The settings that the notifications screen returned are posted as "data"; the same
        // action string filters the reply in receive().
        intent.putExtras(settings);
        getBaseContext().startService(intent);
    }

    /**
     * Called through BaseActivity's receiver for any registered action; only
     * "post_notifications_settings" is handled here.
     */
    @Override
    public void receive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && "post_notifications_settings".equals(action))
        {
            // SUCCESS is the only value that shows no toast. A missing "error" extra falls back to
            // ERROR_NOTIFICATION_SETTINGS, which still goes to ErrorCodes.
            int errId = intent.getIntExtra("error", ErrorCodes.ERROR_NOTIFICATION_SETTINGS);
            if (errId != ServiceHelper.SUCCESS)
            {
                ErrorCodes.showToast(context, errId);
            }
        }
    }

    /**
     * Uses request code 1, which onActivityResult passes to super without handling it.
     */
    public void findFriends(View view)
    {
        Intent intent = new Intent(getBaseContext(), SuggestedActivity.class);
        startActivityForResult(intent, 1);
    }

    public void notifications(View view)
    {
        // Its result arrives in onActivityResult under REQUEST_NOTIFICATIONS_SETTINGS.
        Intent intent = new Intent(getBaseContext(), NotificationsSettingsActivity.class);
        startActivityForResult(intent, REQUEST_NOTIFICATIONS_SETTINGS);
    }

    public void clearCache(View view)
    {
        showClearCacheDialog();
    }

    /**
     * Inverts the stored flag and writes it back before updating the label, so the label matches
     * what was stored.
     */
    public void autoPlay(View view)
    {
        SessionManager sessionManager = SessionManager.getInstance(getBaseContext());
        boolean isAutoPlay = !sessionManager.getIsAutoPlay();
        sessionManager.setIsAutoPlay(isAutoPlay);
        mVideosAutoPlayOn.setText(getString(isAutoPlay ? R.string.on : R.string.off));
    }

    public void changePassword(View view)
    {
        Log.d(TAG, "changePassword!");
    }

    public void signOut(View view)
    {
        showSignOutDialog();
    }

    /**
     * The dialog is built on the activity itself rather than the base context, because an
     * AlertDialog needs a context that owns a window.
     */
    private void showSignOutDialog()
    {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.conformation)
                .setMessage(R.string.sign_out_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Sign-out clears the file cache, then starts SignInActivity with the
                        // "sign_out" extra set, and ends this screen with RESULT_OK for whichever
                        // activity started it.
                        FileCache cache = FileCache.getInstance(getBaseContext());
                        cache.clear();

                        Intent intent = new Intent(getBaseContext(), SignInActivity.class);
                        intent.putExtra("sign_out", true);
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void showClearCacheDialog()
    {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.conformation)
                .setMessage(R.string.clear_cache_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FileCache cache = FileCache.getInstance(getBaseContext());
                        cache.clear();
                        Toast.makeText(SettingsActivity.this.getBaseContext(), getString(R.string.deleting_cache), Toast.LENGTH_LONG).show();
                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();

    }
}
