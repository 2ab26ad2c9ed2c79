/*
 * Validates an email and a password typed twice, then sends a SignRequestBean to NetworkService
 * under the action "post_sign_up" and shows a progress dialog. The same action string is passed to
 * register in onCreate, and receive acts only on intents with that action, so the service's reply
 * comes back there. A reply with a user id saves the token and login session, registers the device
 * and finishes with RESULT_OK. A reply without a response bean shows a toast for its "error" code.
 */
package com.solbelix.jericho.activities.signin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.network.beans.request.SignRequestBean;
import com.solbelix.jericho.network.beans.response.SignInResponseBean;
import com.solbelix.jericho.notifications.registration.DeviceRegistration;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.Logger;
import com.solbelix.jericho.utils.ProgressDialogUtils;

/**
 * Creates an account from an email and a password typed twice. On success the session is built
 * as after sign-in and RESULT_OK goes back to SignInActivity, which opens the main screen.
 */
public class SignUpActivity extends BaseActivity {

    public static final String TAG = "SignUpActivity";
    /**
     * Used both as the service action and as the action receive matches, so the request and its
     * reply stay paired.
     */
    private final String RECEIVER_SIGN_UP = "post_sign_up";
    private EditText mEmail;
    private EditText mPassword;
    private EditText mRetypePassword;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        initUI();
        //hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //register receiver
        register(RECEIVER_SIGN_UP);
        // Created once here, shown by signUp and dismissed by receive, so one dialog instance
        // serves every attempt.
        mProgressDialog = ProgressDialogUtils.initProgressDialog(this);
    }

    private void initUI() {
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mRetypePassword = (EditText) findViewById(R.id.retype_password);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void signUp(View view) {
        // The fields are read as typed, with no trimming, so spaces count when the two passwords
        // are compared.
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        String retypePassword = mRetypePassword.getText().toString();

        // Only the first failing check shows a toast, in the same order as ResetPasswordActivity.
        if (!InputValidator.isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.error_validation_email), Toast.LENGTH_LONG).show();
        } else if (!InputValidator.isValidPassword(password)) {
            Toast.makeText(this, getString(R.string.error_validation_password), Toast.LENGTH_LONG).show();
        } else if (!InputValidator.isValidPassword(retypePassword)) {
            Toast.makeText(this, getString(R.string.error_validation_password_retype), Toast.LENGTH_LONG).show();
        } else if (!password.equals(retypePassword)) {
            Toast.makeText(this, getString(R.string.error_validation_password_not_match), Toast.LENGTH_LONG).show();
        } else {
            // Only email and password are sent; the retyped copy serves just the local match
            // check.
            SignRequestBean signRequestBean = new SignRequestBean(email, password);

            Intent signUpIntent = new Intent(this.getBaseContext(), NetworkService.class);
            signUpIntent.setAction(RECEIVER_SIGN_UP);
            signUpIntent.putExtra("data", signRequestBean);
            // The request runs in NetworkService, and the result reaches this screen only through
            // receive.
            this.startService(signUpIntent);

            //hide keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Shown after the service starts; it stays up until a reply with this action arrives.
            ProgressDialogUtils.showProgressDialog(mProgressDialog);
        }
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && RECEIVER_SIGN_UP.equals(action)) {
            // Dismissed before the reply is examined, so a success, a missing id and an error all
            // close it.
            ProgressDialogUtils.dismissProgressDialog(mProgressDialog);
            // Defaults to 0 when the extra is absent; it is read only when no response bean
            // arrived.
            int error = intent.getIntExtra("error", 0);
            SignInResponseBean signInResponseBean = intent.getParcelableExtra("response");
            if (signInResponseBean != null) {

                // As in SignInActivity, a response without an id only logs, and the user stays on
                // this screen.
                if (signInResponseBean.id != null) {
                    // The token is stored before the profile fields, and both happen before device
                    // registration starts.
                    SessionManager.getInstance(this.getBaseContext()).setUserToken(signInResponseBean.token);

                    SessionManager.getInstance(this.getBaseContext()).createLoginSession(
                            signInResponseBean.id, signInResponseBean.firstName,
                            signInResponseBean.lastName, signInResponseBean.email,
                            signInResponseBean.facebookToken, signInResponseBean.facebookId,
                            signInResponseBean.googleToken, signInResponseBean.googleId,
                            signInResponseBean.profilePicture);

                    //register device
                    DeviceRegistration deviceRegistration = new DeviceRegistration(getBaseContext());
                    deviceRegistration.registerDevice();

                    // SignInActivity starts the main screen when it gets RESULT_OK for
                    // REQUEST_EMAIL_SIGN_UP.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The progress dialog is already gone, so the user can simply try again.
                    Logger.debug(TAG, "onReceive: user id error");
                }
            } else {
                // Reached only when the reply carries no response bean; the error code picks the
                // message.
                ErrorCodes.showToast(context, error);
            }
        }
    }
}
