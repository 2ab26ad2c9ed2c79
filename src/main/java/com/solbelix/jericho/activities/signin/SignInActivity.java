/*
 * Sign-in screen covering email/password sign-in, Facebook sign-in, sign-up, password recovery,
 * and sign-out when started with the "sign_out" extra. Requests go to NetworkService as intents
 * whose action is one of three strings registered in onCreate, and receive dispatches the replies
 * by that action. Facebook sign-in and sign-up first need a license acceptance flag from shared
 * preferences. If it is unset, LicenseActivity runs for a result, and its "Request caller" extra
 * decides which flow resumes. A successful sign-in stores the token and profile in SessionManager,
 * registers the device and replaces this screen with JerichoActivity.
 */
package com.solbelix.jericho.activities.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.BaseActivity;
import com.solbelix.jericho.activities.LicenseActivity;
import com.solbelix.jericho.network.beans.request.FBSignRequestBean;
import com.solbelix.jericho.network.beans.request.SignRequestBean;
import com.solbelix.jericho.network.beans.response.SignInResponseBean;
import com.solbelix.jericho.notifications.registration.DeviceRegistration;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.NetworkService;
import com.solbelix.jericho.utils.InputValidator;
import com.solbelix.jericho.utils.Logger;
import com.solbelix.jericho.utils.ProgressDialogUtils;

public class SignInActivity extends BaseActivity {

    public static final String TAG = "SignInActivity";
    /**
     * The three action strings are both the NetworkService intent actions and the names receive
     * dispatches on.
     */
    private final String RECEIVER_SIGN_IN_FB = "post_fb_sign_in";
    private final String RECEIVER_SIGN_IN = "post_sign_in";
    private final String RECEIVER_SIGN_OUT = "delete_device_id";
    /**
     * The request codes 2, 4 and 8 are distinct, and onActivityResult branches on them.
     */
    public static final int REQUEST_FACEBOOK_SIGN_IN = 2;
    public static final int REQUEST_EMAIL_SIGN_UP = 4;
    public static final int CHECK_LICENSE_STATUS = 8;
    private EditText mEmail;
    private EditText mPassword;
    private ProgressDialog mProgressDialog;
    private Account[] accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // Sign-out runs before the rest of setup. With a stored registration id, the device is
        // unregistered and the session is cleared later, when receive gets a RECEIVER_SIGN_OUT
        // reply; with an empty id the session is cleared at once.
        if (this.getIntent().getBooleanExtra("sign_out", false)) {
            signOut();
        }

        AccountManager manager = AccountManager.get(getBaseContext());
        accounts = manager.getAccounts();

        initUI();
        //hide keyboard
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //register receiver
        register(RECEIVER_SIGN_IN_FB, RECEIVER_SIGN_IN, RECEIVER_SIGN_OUT);
        mProgressDialog = ProgressDialogUtils.initProgressDialog(this);

    }


    private void signOut() {
        String regId = SessionManager.getInstance(getBaseContext()).getRegistrationId();

        if (!("").equals(regId)) {
            DeviceRegistration deviceRegistration = new DeviceRegistration(getBaseContext());
            deviceRegistration.unregisterDevice(regId);
        } else {
            SessionManager.getInstance(getBaseContext()).signOutUser();
        }
    }

    private void initUI() {
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);

        // An "email" extra, as sent by ResetPasswordActivity, takes priority; the device-account
        // lookup is used only when the extra is null or empty.
        String possibleEmail = getIntent().getStringExtra("email");
        if (possibleEmail == null || possibleEmail.isEmpty()) {
            possibleEmail = getEmail();
        }
        if (!"".equals(possibleEmail)) {
            mEmail.setText(possibleEmail);
        }
    }


    private String getEmail() {
        String possibleEmail = "";
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
            }
        }

        return possibleEmail;
    }

    public void facebookSignIn(View view) {
        // Mode 0 is private mode, and "Accepted" defaults to false, so until the flag is stored
        // every tap goes through LicenseActivity.
        boolean isLicenseAccepted = getSharedPreferences("LicenseActivity_Preferences", 0).getBoolean("Accepted", false);

        if (!isLicenseAccepted) {
            Intent checkLicenseIntent = new Intent(getBaseContext(), LicenseActivity.class);
            // This TAG is the marker onActivityResult compares against to resume the Facebook flow
            // once the license is accepted.
            checkLicenseIntent.putExtra("Request caller", FBSignInActivity.TAG);
            startActivityForResult(checkLicenseIntent, CHECK_LICENSE_STATUS);
        } else {
            startFBSignInActivity();
        }
    }

    public void googleSignIn(View view) {
        //TODO: check license
        //TODO: implement
    }

    public void signIn(View view) {
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        // Email is checked before password; each failure shows its own toast and nothing is sent.
        if (!InputValidator.isValidEmail(email)) {
            Toast.makeText(this, getString(R.string.error_validation_email), Toast.LENGTH_LONG).show();
        } else if (!InputValidator.isValidPassword(password)) {
            Toast.makeText(this, getString(R.string.error_validation_password), Toast.LENGTH_LONG).show();
        } else {
            SignRequestBean signRequestBean = new SignRequestBean(email, password);

            Intent signInIntent = new Intent(this.getBaseContext(), NetworkService.class);
            signInIntent.setAction(RECEIVER_SIGN_IN);
            signInIntent.putExtra("data", signRequestBean);
            this.startService(signInIntent);

            //hide keyboard
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ProgressDialogUtils.showProgressDialog(mProgressDialog);
        }
    }

    public void signUp(View view) {
        boolean isLicenseAccepted = getSharedPreferences("LicenseActivity_Preferences", 0).getBoolean("Accepted", false);

        if (!isLicenseAccepted) {
            Intent checkLicenseIntent = new Intent(getBaseContext(), LicenseActivity.class);
            // The "SignUpActivity" string must match the literal onActivityResult compares
            // against, or acceptance resumes nothing.
            checkLicenseIntent.putExtra("Request caller", "SignUpActivity");
            startActivityForResult(checkLicenseIntent, CHECK_LICENSE_STATUS);
        } else {
            startSignUpActivity();
        }
    }

    public void forgotPassword(View view) {
        Intent intent = new Intent(SignInActivity.this, RequestPinActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_FACEBOOK_SIGN_IN == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Both values stay null when no data came back. If either is missing, the branch
                // below is skipped and no request or toast follows.
                String facebookToken = null;
                String facebookId = null;
                if (data != null) {
                    facebookToken = data.getStringExtra(FBSignInActivity.FACEBOOK_TOKEN);
                    facebookId = data.getStringExtra(FBSignInActivity.FACEBOOK_ID);
                }

                if ((facebookToken != null) && (facebookId != null)) {
                    // The session is pre-filled with only the Facebook token and id and marked as
                    // not signed in. receive later compares this stored id with the one in the
                    // server response.
                    SessionManager.getInstance(getBaseContext()).createLoginSession(null, null,
                            null, null, facebookToken, facebookId, null, null, null);
                    SessionManager.getInstance(getBaseContext()).setIsSignedIn(false);

                    FBSignRequestBean fbSignRequestBean = new FBSignRequestBean(facebookId,facebookToken);

                    Intent fbSignInIntent = new Intent(this.getBaseContext(),NetworkService.class);
                    fbSignInIntent.setAction(RECEIVER_SIGN_IN_FB);
                    fbSignInIntent.putExtra("data", fbSignRequestBean);
                    this.startService(fbSignInIntent);

                    ProgressDialogUtils.showProgressDialog(mProgressDialog);

                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                String facebookLoginError = null;
                if (data != null) {
                    facebookLoginError = data.getStringExtra(FBSignInActivity.FACEBOOK_LOGIN_ERROR);
                }

                if (facebookLoginError != null) {
                    Logger.debug(TAG, facebookLoginError);
                } else {
                    Logger.debug(TAG, "onActivityResult: fb id or token is null");
                }
                // Both cancel and login error show the same ErrorCodes entry, ERROR_FACEBOOK.
                ErrorCodes.showToast(this.getBaseContext(), ErrorCodes.ERROR_FACEBOOK);
            }
        } else if (REQUEST_EMAIL_SIGN_UP == requestCode) {
            // Only RESULT_OK from sign-up moves on; any other result leaves the user on this
            // screen.
            if (Activity.RESULT_OK == resultCode) {
                startMainActivity();
            }
        } else if (CHECK_LICENSE_STATUS == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The requester name picks which flow resumes; an unrecognized name does nothing.
                String requesterName = data.getStringExtra("Request caller");

                if (FBSignInActivity.TAG.equals(requesterName)) {
                    startFBSignInActivity();
                } else if ("SignUpActivity".equals(requesterName)) {
                    startSignUpActivity();
                }
            }
        }
    }

    @Override
    public void receive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (RECEIVER_SIGN_IN_FB.equals(action)) {
                ProgressDialogUtils.dismissProgressDialog(mProgressDialog);
                // The error code matters only when no response bean came back; with a bean
                // present, the id checks decide the outcome.
                int error = intent.getIntExtra("error", 0);
                SignInResponseBean signInResponseBean = intent.getParcelableExtra("response");

                if (signInResponseBean != null) {

                    // A mismatch between the id stored in onActivityResult and the returned one
                    // only writes a debug log. The dialog is already dismissed and the user stays
                    // here.
                    String sentFbId = (String) SessionManager.getInstance(getBaseContext()).getUserDetails().get("user_facebook_id");
                    String receivedFbId = signInResponseBean.facebookId;

                    if (sentFbId.equals(receivedFbId)) {
                        // The token is saved first; then the session is rebuilt from the server's
                        // full profile, overwriting the partial Facebook-only one.
                        SessionManager.getInstance(getBaseContext()).setUserToken(signInResponseBean.token);

                        SessionManager.getInstance(this.getBaseContext()).createLoginSession(
                                signInResponseBean.id, signInResponseBean.firstName,
                                signInResponseBean.lastName, signInResponseBean.email,
                                signInResponseBean.facebookToken, signInResponseBean.facebookId,
                                signInResponseBean.googleToken, signInResponseBean.googleId,
                                signInResponseBean.profilePicture);

                        //register device
                        DeviceRegistration deviceRegistration = new DeviceRegistration(getBaseContext());
                        deviceRegistration.registerDevice();

                        startMainActivity();

                    } else {
                        Logger.debug(TAG, "onReceive: facebook id error");
                    }
                } else {
                    ErrorCodes.showToast(context, error);
                }
            } else if (RECEIVER_SIGN_IN.equals(action)) {
                ProgressDialogUtils.dismissProgressDialog(mProgressDialog);
                int error = intent.getIntExtra("error", 0);
                SignInResponseBean signInResponseBean = intent.getParcelableExtra("response");
                if (signInResponseBean != null) {

                    // A response without a user id counts as failure but only logs; no toast is
                    // shown.
                    if (signInResponseBean.id != null) {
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

                        startMainActivity();
                    } else {
                        Logger.debug(TAG, "onReceive: user id error");
                    }
                } else {
                    ErrorCodes.showToast(context, error);
                }
            } else if (RECEIVER_SIGN_OUT.equals(action)) {
                // Any error value other than -1, including a missing extra read as 0, shows the
                // unsuccessful sign-out toast; the session is cleared in every case.
                if (intent.getIntExtra("error", 0) != -1) {
                    Toast.makeText(context, getString(R.string.unsuccessful_sign_out), Toast.LENGTH_LONG).show();
                }
                SessionManager.getInstance(context).signOutUser();
            }
        }
    }

    /**
     * finish removes this screen from the back stack, so Back from the main screen does not return
     * to sign-in.
     */
    private void startMainActivity() {
        Intent mainIntent = new Intent(SignInActivity.this, JerichoActivity.class);
        startActivity(mainIntent);
        finish();
    }

    private void startFBSignInActivity() {
        Intent checkFBSignInIntent = new Intent(SignInActivity.this, FBSignInActivity.class);
        // Started for a result so the token and id come back through the REQUEST_FACEBOOK_SIGN_IN
        // branch of onActivityResult.
        startActivityForResult(checkFBSignInIntent, REQUEST_FACEBOOK_SIGN_IN);
    }

    private void startSignUpActivity() {
        Intent signUpActivity = new Intent(getBaseContext(), SignUpActivity.class);
        // Its result is routed through REQUEST_EMAIL_SIGN_UP, where RESULT_OK opens the main
        // screen.
        startActivityForResult(signUpActivity, REQUEST_EMAIL_SIGN_UP);
    }

}
