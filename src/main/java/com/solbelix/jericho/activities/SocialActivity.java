/*
 * Adds sharing through the Facebook SDK to the activities that extend it. onCreate creates one
 * CallbackManager and a ShareDialog bound to it, and onActivityResult forwards every result to
 * that manager so the dialog's callback runs. show() opens the dialog after checkPermission(),
 * while share() posts directly through ShareApi. Every share outcome is only logged, and
 * subclasses still implement receive() from BaseActivity.
 */
package com.solbelix.jericho.activities;

import android.content.Intent;
import android.os.Bundle;

import com.solbelix.jericho.utils.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

public abstract class SocialActivity extends BaseActivity {

    public static final String TAG = "SocialActivity";

    ShareDialog mShareDialog;
    /**
     * Must exist before any dialog or login result arrives, since onActivityResult passes every
     * result to it.
     */
    CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        mCallbackManager = CallbackManager.Factory.create();

        mShareDialog = new ShareDialog(this);
        mShareDialog.registerCallback(
                mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Logger.debug(TAG, "onSuccess: " + result);
                    }

                    @Override
                    public void onCancel() {
                        Logger.debug(TAG,  "onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Logger.debug(TAG,  "onError: " + error);
                    }
                });
    }

    public void show(ShareContent content){
        // The dialog opens whenever checkPermission returns true, which includes the case where a
        // login request has only just been started.
        if (checkPermission()) {
            mShareDialog.show(content);
        }
    }

    public void share(ShareContent content){
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.debug(TAG, "onSuccess: " + result);
            }

            @Override
            public void onCancel() {
                Logger.debug(TAG, "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.debug(TAG, "onError: " + error);
            }
        });
    }

    public boolean checkPermission(){
        boolean result;
        // Returns true at once when the current token already lists publish_actions. Otherwise it
        // starts a login asking for that permission and returns true if starting it threw nothing,
        // false if it threw. The outcome of the login itself is not awaited.
        if(AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")){
            result = true;
        } else {
            try {
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
                result = true;
            } catch (Exception e){
                Logger.debug(TAG, "Exception: " + e);
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // super runs first, then the SDK manager sees the same request code, result code and data.
       super.onActivityResult(requestCode, resultCode, data);
       mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
