/*
 * Collects the PIN, email and new password, sends them to NetworkService, and returns to
 * SignInActivity once the service reports success. initUI prefills the email from the "email"
 * extra that RequestPinActivity passes. resetPassword runs its checks in a fixed order and stops
 * at the first failure with its own toast, so one tap shows at most one message. receive matches
 * replies by the action registered in onCreate and dismisses the progress dialog. On SUCCESS it
 * starts sign-in with the email prefilled and closes this screen; other codes go to ErrorCodes.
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
import com.solbelix.jericho.network.beans.request.ResetPasswordRequestBean;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.ProgressDialogUtils;

public class ResetPasswordActivity extends BaseActivity {

    public static final String TAG = "ResetPasswordActivity";
    /**
     * Used as the service intent's action, as the registered receiver name, and as the action
     * receive compares against.
     */
    private final String RECEIVER_RESET_PASSWORD = "post_reset_password";
    private EditText mPinCode;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mRetypePassword;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        initUI();
        //hide keyboard
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //register receiver
        register(RECEIVER_RESET_PASSWORD);
        mProgressDialog = ProgressDialogUtils.initProgressDialog(this);
    }

    private void initUI() {
        mPinCode = (EditText) findViewById(R.id.pin_code);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mRetypePassword = (EditText) findViewById(R.id.retype_password);

        // The screen can be started with no extras; a null or empty email leaves the field
        // untouched.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String email;
            email = b.getString("email");
            if (email != null && !email.isEmpty()) {
                mEmail.setText(email);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void resetPassword(View view) {
        String pinCode = mPinCode.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        String retypePassword = mRetypePassword.getText().toString();

        // Checks run in this order: PIN, email, password, retyped password, then equality. A valid
        // password with an invalid retype therefore gets the retype message rather than the
        // mismatch message.
        if (!InputValidator.isValidText(pinCode)) {
            Toast.makeText(this, getString(R.string.error_validation_pin_code), Toast.LENGTH_LONG).show();
        } else if (!InputValidator.isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.error_validation_email), Toast.LENGTH_LONG).show();
        } else if (!InputValidator.isValidPassword(password)) {
            Toast.makeText(this, getString(R.string.error_validation_password), Toast.LENGTH_LONG).show();
        } else if (!InputValidator.isValidPassword(retypePassword)) {
            Toast.makeText(this, getString(R.string.error_validation_password_retype), Toast.LENGTH_LONG).show();
        } else if (!password.equals(retypePassword)) {
            Toast.makeText(this, getString(R.string.error_validation_password_not_match), Toast.LENGTH_LONG).show();
        } else {
            ResetPasswordRequestBean resetPasswordRequestBean =
                    new ResetPasswordRequestBean(pinCode, email, password);

            Intent resetPasswordIntent = new Intent(this.getBaseContext(),NetworkService.class);
            resetPasswordIntent.setAction(RECEIVER_RESET_PASSWORD);
            resetPasswordIntent.putExtra("data", resetPasswordRequestBean);
            this.startService(resetPasswordIntent);

            //hide keyboard
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // The dialog is dismissed only in receive, when a reply with RECEIVER_RESET_PASSWORD
            // arrives.
            ProgressDialogUtils.showProgressDialog(mProgressDialog);
        }
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && RECEIVER_RESET_PASSWORD.equals(action)) {
            ProgressDialogUtils.dismissProgressDialog(mProgressDialog);
            // A missing "error" defaults to 0, which counts as failure; only SUCCESS is success.
            int error = intent.getIntExtra("error", 0);

            if (ServiceHelper.SUCCESS == error) {
                Intent signIn = new Intent(ResetPasswordActivity.this, SignInActivity.class);
                signIn.putExtra("email", mEmail.getText().toString());
                // With CLEAR_TOP, if a SignInActivity is already in the task, the activities above
                // it are cleared. Without SINGLE_TOP that instance is recreated, so its onCreate
                // reads the new email extra.
                signIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(signIn);
                // This screen also finishes itself for the case where no earlier SignInActivity
                // was in the task.
                finish();
            } else {
                ErrorCodes.showToast(context, error);
            }
        }
    }
}
