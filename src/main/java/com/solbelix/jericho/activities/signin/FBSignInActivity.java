/*
 * Runs a Facebook login without showing a layout of its own, then returns the outcome to the
 * activity that started it for a result. onCreate initializes the SDK, registers a callback on the
 * shared LoginManager and starts the login at once. The SDK's answer arrives through
 * onActivityResult, which must pass it to the CallbackManager before the callback runs. Each
 * callback path ends in finish(), which reads the fields the callback set and packs either the
 * token and user id or the error message into the result intent.
 */
package com.solbelix.jericho.activities.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FBSignInActivity extends Activity {

    public static final String TAG = "FBSignInActivity";
    public static final String FACEBOOK_TOKEN = "facebook_token";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String FACEBOOK_LOGIN_ERROR = "facebook_login_error";

    private CallbackManager mCallbackManager;
    private String mToken;
    private String mId;
    private String mExceptionMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the CallbackManager and LoginManager are used further
        // down.
        FacebookSdk.sdkInitialize(getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (loginResult != null) {
                            // Id and token are stored only for a non-null result; a null result
                            // reaches no finish() call, so the activity stays open.
                            mId = loginResult.getAccessToken().getUserId();
                            mToken = loginResult.getAccessToken().getToken();
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancel sets no field, so finish() sees null token and id and reports
                        // RESULT_CANCELED with a null error extra.
                        finish();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        mExceptionMessage = e.getMessage();
                        finish();
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("email", "public_profile", "user_friends"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the registered callback never fires, and the activity never
        // finishes on its own.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // RESULT_OK needs both token and id to be non-null and non-empty; any other state gives
        // RESULT_CANCELED carrying mExceptionMessage, which stays null unless onError ran.
        if (mToken != null && !mToken.equalsIgnoreCase("")
                && mId != null && !mId.equalsIgnoreCase("")) {
            final Intent intent = new Intent();
            intent.putExtra(FACEBOOK_TOKEN, mToken);
            intent.putExtra(FACEBOOK_ID, mId);
            setResult(RESULT_OK, intent);
        } else {
            final Intent intent = new Intent();
            intent.putExtra(FACEBOOK_LOGIN_ERROR, mExceptionMessage);
            setResult(RESULT_CANCELED, intent);
        }
        super.finish();
    }
}
