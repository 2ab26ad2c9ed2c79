/*
 * Loads eight stored notification switches into checkboxes, writes each later toggle straight back
 * to preferences and refreshes the activity result. CHECK_BOX_IDS and PREFERENCE_KEYS pair up by
 * index: initUI wires each pair, and setSettingsResult reads all boxes in that same order.
 * mChanged is the only state kept across recreation. onCreate uses it to set the result again,
 * which works only because initUI has already filled the boxes.
 */
package com.solbelix.jericho.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.beans.request.NotificationSettingsRequestBean;
import com.solbelix.jericho.utils.font.CustomTextConstants;

/**
 * One switch per notification type. Each switch is stored at once in the default
 * SharedPreferences under getString(R.string.st_pref_notification_N), the key GcmIntentService
 * reads (default true). Once anything changed, SettingsActivity gets RESULT_OK with the whole set
 * as a NotificationSettingsRequestBean under "data", ready to be posted; otherwise RESULT_CANCELED,
 * and nothing is posted.
 */
public class NotificationsSettingsActivity extends AppCompatActivity
{
    public static final String TAG = "NotificationsSettingsActivity";
    public static final String KEY_DATA = "data";

    /**
     * Entry i is paired with PREFERENCE_KEYS[i]. setSettingsResult reads indices 0 to 7 directly,
     * so both arrays need exactly eight entries in matching order.
     */
    private static final int[] CHECK_BOX_IDS = {
            R.id.notification_1,
            R.id.notification_2,
            R.id.notification_3,
            R.id.notification_4,
            R.id.notification_5,
            R.id.notification_6,
            R.id.notification_7,
            R.id.notification_8};

    /**
     * These are string resource ids, not the keys themselves. initUI resolves each one with
     * getString.
     */
    private static final int[] PREFERENCE_KEYS = {
            R.string.st_pref_notification_1,
            R.string.st_pref_notification_2,
            R.string.st_pref_notification_3,
            R.string.st_pref_notification_4,
            R.string.st_pref_notification_5,
            R.string.st_pref_notification_6,
            R.string.st_pref_notification_7,
            R.string.st_pref_notification_8};

    /**
     * Sized from CHECK_BOX_IDS but filled only in initUI. Until then every slot is null, so
     * setSettingsResult must not run before initUI.
     */
    private CheckBox[] mCheckBoxes = new CheckBox[CHECK_BOX_IDS.length];
    /**
     * Becomes true on the first toggle and never goes back. Turning a switch on and then off again
     * still ends in RESULT_OK.
     */
    private boolean mChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar tool_bar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tool_bar);
        ActionBar actionBar = getSupportActionBar();
        // On M and later the theme-aware getDrawable is used. From JELLY_BEAN_MR2 to L the
        // resource id overload is used. Older versions keep the default indicator.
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
        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_notifications_settings)));

        if (savedInstanceState != null)
        {
            // A missing key reads as false, so a screen with no toggles still ends in
            // RESULT_CANCELED.
            mChanged = savedInstanceState.getBoolean("mChanged", false);
        }

        initUI();
        // The result does not survive recreation, so it is set again from the saved flag.
        if (mChanged)
        {
            setSettingsResult();
        }
    }

    private void initUI()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < CHECK_BOX_IDS.length; i++)
        {
            // The key is captured per iteration, so each listener writes only its own preference.
            final String key = getString(PREFERENCE_KEYS[i]);
            mCheckBoxes[i] = (CheckBox) findViewById(CHECK_BOX_IDS[i]);
            // The listener is set after the stored value, so loading does not count as a change.
            mCheckBoxes[i].setChecked(preferences.getBoolean(key, true));
            mCheckBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(key, isChecked);
                    // commit writes before returning, so the stored value is in place before the
                    // result is rebuilt.
                    editor.commit();
                    mChanged = true;
                    // Rebuilding the result on each toggle means the caller sees the state of
                    // every switch at the moment the screen closes.
                    setSettingsResult();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("mChanged", mChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // No setResult here, so leaving by the home button returns whatever
                // setSettingsResult last set, or RESULT_CANCELED if nothing changed.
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

    /**
     * Sets RESULT_OK with the current state of all switches, so the caller gets the latest set
     * however this screen is left.
     */
    private void setSettingsResult()
    {
        // Arguments follow array order, so notification_1 is the first constructor argument and
        // notification_8 the last.
        NotificationSettingsRequestBean settings = new NotificationSettingsRequestBean(
                mCheckBoxes[0].isChecked(),
                mCheckBoxes[1].isChecked(),
                mCheckBoxes[2].isChecked(),
                mCheckBoxes[3].isChecked(),
                mCheckBoxes[4].isChecked(),
                mCheckBoxes[5].isChecked(),
                mCheckBoxes[6].isChecked(),
                mCheckBoxes[7].isChecked());
        Intent intent = new Intent();
        intent.putExtra(KEY_DATA, settings);
        setResult(RESULT_OK, intent);
    }
}
