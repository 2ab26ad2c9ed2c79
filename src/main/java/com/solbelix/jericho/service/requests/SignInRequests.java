/*
 * Sends sign-up, sign-in, account-connect, PIN and password-reset requests. Each method serializes
 * the "data" Parcelable from the Bundle to JSON and POSTs or PUTs it to a URL from URLs, logging
 * both request and response. In finally it reports through ServiceHelper with a fixed key, the raw
 * response (null if the call threw) and an error code. That code stays 0 unless an encoding or IO
 * exception occurs. Sign-up and both sign-in calls report through sendResponseSignIn, the others
 * through sendResponseString. The sign-in, sign-up, PIN and reset calls give RequestUtils null
 * instead of the Context, while the two connect calls pass it.
 */
package com.solbelix.jericho.service.requests;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.solbelix.jericho.network.utils.RequestUtils;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SignInRequests {

    /**
     * Log tag for this class's Logger calls. It reads "SignRequests", not the class name, so log
     * filters must use that string.
     */
    public static final String TAG = "SignRequests";

    /**
     * POSTs to the same URLs.SignInURL() as signIn, and only the response key differs:
     * "post_fb_sign_in" rather than "post_sign_in".
     */
    public static void signInFacebook(Bundle operation, Context c) {
        int error = 0;
        String url;
        String response = null;

        try{
            // Only @Expose-annotated fields of the Parcelable are written to the body. A missing
            // "data" key serializes as the text "null".
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.SignInURL();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, null);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            // Must precede the IOException catch, since UnsupportedEncodingException is a subclass
            // of it and the reverse order would not compile.
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            // Runtime exceptions are not caught: the finally block still reports with error 0 and
            // a null response, and then the exception propagates.
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseSignIn(c, response, "post_fb_sign_in",
                    error);
        }
    }

    /**
     * PUTs the "data" Parcelable to UserConnectFacebookURL(), passing the Context, and reports the
     * raw string with a null tag under "post_connected_facebook".
     */
    public static void connectFacebook(Bundle operation, Context c) {
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.UserConnectFacebookURL();

            Logger.debugRequest(TAG, url, body);
            /* make the put */
            response = RequestUtils.httpPutRequest(url, body, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response, "post_connected_facebook",
                    null, error);
        }
    }

    /**
     * Same flow as connectFacebook, but to UserConnectGoogleURL(), reporting under
     * "post_connected_google".
     */
    public static void connectGoogle(Bundle operation, Context c) {
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.UserConnectGoogleURL();

            Logger.debugRequest(TAG, url, body);
            /* make the put */
            response = RequestUtils.httpPutRequest(url, body, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response, "post_connected_google",
                    null, error);
        }
    }

    /**
     * POSTs the "data" Parcelable to SignUpURL() without the Context. It reports through
     * sendResponseSignIn, the same helper as the sign-in calls, under "post_sign_up".
     */
    public static void signUp(Bundle operation, Context c) {
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.SignUpURL();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, null);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseSignIn(c, response, "post_sign_up",
                    error);
        }
    }

    /**
     * POSTs the "data" Parcelable to SignInURL() without the Context and reports through
     * sendResponseSignIn under "post_sign_in".
     */
    public static void signIn(Bundle operation, Context c) {
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.SignInURL();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, null);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseSignIn(c, response, "post_sign_in",
                    error);
        }
    }

    /**
     * POSTs the "data" Parcelable to UserRequestPin() without the Context and reports the raw
     * string with a null tag under "post_request_pin".
     */
    public static void requestPin(Bundle operation, Context c) {
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.UserRequestPin();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, null);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response, "post_request_pin",
                    null, error);
        }
    }

    /**
     * POSTs the "data" Parcelable to UserResetPassword() without the Context and reports the raw
     * string with a null tag under "post_reset_password".
     */
    public static void resetPassword(Bundle operation, Context c) {
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.UserResetPassword();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, null);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response, "post_reset_password",
                    null, error);
        }
    }
}
