/*
 * Lets the user ask for a password-reset PIN by email, then moves on to ResetPasswordActivity. The
 * email field is prefilled from the first device account whose name matches the email pattern.
 * requestPin validates the address, sends a ResetPasswordRequestBean to NetworkService under the
 * action registered in onCreate, and shows a progress dialog. receive dismisses the dialog, then
 * opens the reset screen on SUCCESS or shows an error toast otherwise. enterPin opens the reset
 * screen directly, with no request sent.
 */
package com.solbelix.jericho.activities.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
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

public class RequestPinActivity extends BaseActivity {

    public static final String TAG = "RequestPinActivity";
    /**
     * The same string is the action set on the service intent, the name passed to register, and
     * the action receive matches on. Changing one without the others drops the reply.
     */
    private final String RECEIVER_REQUEST_PIN = "post_request_pin";
    private EditText mEmail;
    private Account[] accounts;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_pin);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        AccountManager manager = AccountManager.get(getBaseContext());
        // The account list is read before initUI runs, because getEmail iterates this array.
        accounts = manager.getAccounts();

        initUI();
        //hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //register receiver
        register(RECEIVER_REQUEST_PIN);
        mProgressDialog = ProgressDialogUtils.initProgressDialog(this);
    }

    private void initUI(){
        mEmail = (EditText) findViewById(R.id.email);

        String possibleEmail = getEmail();
        if (!"".equals(possibleEmail)) {
            mEmail.setText(possibleEmail);
        }
    }

    private String getEmail(){
        String possibleEmail = "";
        for (Account account : accounts) {
            // The first matching account wins and the loop stops. If no name matches, the empty
            // string is returned and initUI leaves the field as the layout set it.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
            }
        }

        return possibleEmail;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void requestPin(View view) {
        String email = mEmail.getText().toString();

        // An invalid address only shows a toast; no request goes out and no dialog appears.
        if (!InputValidator.isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.error_validation_email), Toast.LENGTH_LONG).show();
        } else {
            ResetPasswordRequestBean requestPinBean = new ResetPasswordRequestBean(email);

            Intent requestPinIntent = new Intent(this.getBaseContext(),NetworkService.class);
            requestPinIntent.setAction(RECEIVER_REQUEST_PIN);
            requestPinIntent.putExtra("data", requestPinBean);
            this.startService(requestPinIntent);

            //hide keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // The dialog stays up until receive handles a reply carrying RECEIVER_REQUEST_PIN.
            ProgressDialogUtils.showProgressDialog(mProgressDialog);
        }
    }

    /**
     * Opens the reset screen with whatever the email field holds, without contacting the server.
     */
    public void enterPin(View view){
        resetPassword();
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && RECEIVER_REQUEST_PIN.equals(action)) {
            ProgressDialogUtils.dismissProgressDialog(mProgressDialog);
            // A reply without "error" reads as 0, which is not SUCCESS, so it goes to
            // ErrorCodes as a failure.
            int error = intent.getIntExtra("error", 0);
            if (ServiceHelper.SUCCESS == error) {
                resetPassword();
            } else {
                ErrorCodes.showToast(context, error);
            }
        }
    }

    private void resetPassword(){
        Intent resetPasswordActivity = new Intent(this, ResetPasswordActivity.class);
        // The email is read from the field at call time, so the reset screen gets the current
        // text, not the value sent with the request.
        resetPasswordActivity.putExtra("email", mEmail.getText().toString());
        startActivity(resetPasswordActivity);
    }
}
