/*
 * Shows the license page in a WebView and reports the user's decision. agree() marks it accepted,
 * and both buttons end in the overridden finish(). That finish() stores acceptance in private
 * preferences and returns RESULT_OK or RESULT_CANCELED, with the caller tag echoed back.
 */
package com.solbelix.jericho.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.utils.font.CustomTextConstants;

public class LicenseActivity extends Activity
{
    public static final String TAG = "LicenseActivity";
    public static final String LICENSE_PREFS = "LicenseActivity_Preferences";
    public static final String LICENSE_ACCEPTED = "Accepted";
    public static final String REQUEST_CALLER = "Request caller";
    private WebView mLicenseView;
    /**
     * Defaults to empty so the result extra is still set when the activity was started without
     * extras.
     */
    private String requestedFrom = "";
    private boolean accepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lincense);
        setTitle(CustomTextConstants.getActionBarSpannableString(getBaseContext(), getString(R.string.activity_license)));
        initUI();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            requestedFrom = bundle.getString(REQUEST_CALLER);
        }
    }

    private void initUI()
    {
        mLicenseView = (WebView) findViewById(R.id.license_view);
        mLicenseView.loadUrl(URLs.URL_LICENSE);
    }

    public void agree(View view)
    {
        accepted = true;
        finish();
    }


    public void disagree(View view)
    {
        finish();
    }

    /**
     * Every exit goes through here, including the back key, since Activity's back handling calls
     * finish(), so the stored flag and the result are set in one place. commit() writes the
     * preference before the result is returned.
     */
    @Override
    public void finish()
    {
        if (accepted)
        {
            SharedPreferences sharedPreferences = getSharedPreferences(LICENSE_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(LICENSE_ACCEPTED, true);
            editor.commit();
        }
        Intent intent = new Intent();
        intent.putExtra(REQUEST_CALLER, requestedFrom);

        setResult(accepted ? RESULT_OK : RESULT_CANCELED, intent);
        super.finish();
    }
}
