/*
 * Shares content to Facebook through a ShareDialog and logs whether each share succeeded, was
 * cancelled or failed. show opens the dialog when checkPermission returns true. That happens when
 * the current access token has publish_actions, or when starting a login that asks for
 * publish_actions does not throw. Results from the login and share activities return through
 * onActivityResult, which passes them to the CallbackManager so the registered callbacks run.
 */
package com.solbelix.jericho.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solbelix.jericho.utils.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

/**
 * Fragment for sharing content on facebook
 */
public class SocialFragment extends Fragment {
    public static final String TAG = "SocialFragment";

    ShareDialog mShareDialog;

    CallbackManager mCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the CallbackManager and ShareDialog are created, since
        // they depend on it.
        FacebookSdk.sdkInitialize(getActivity());
        mCallbackManager = CallbackManager.Factory.create();
        // Passing the fragment makes the share activity report back to this fragment's
        // onActivityResult.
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
                        Logger.debug(TAG, "onCancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Logger.debug(TAG, "onError: " + error);
                    }
                });
    }

    public void show(ShareContent content) {
        if (checkPermission()) {
            mShareDialog.show(content);
        }
    }

    private boolean checkPermission() {
        boolean hasPermission = false;

        // The token is read twice; if it is null, the permission check is skipped and the login
        // branch runs instead.
        if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions")) {
            hasPermission = true;
        } else {
            try {
                // Starts the login from this fragment and returns at once, so hasPermission
                // becomes true before the user has answered, and show opens the dialog straight
                // away.
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
                hasPermission = true;
            } catch (Exception e) {
                Logger.debug(TAG, "Exception: " + e);
            }
        }
        return hasPermission;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, neither the share callbacks nor the login result would be
        // delivered.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
