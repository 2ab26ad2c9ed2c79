/*
 * Uploads challenge videos off the main thread. The intent's action picks between posting a
 * solution and creating a challenge, and the extras supply a parcelable body and a challenge name.
 * The video file named in the body is sent to the server. Both upload paths call
 * sendResponseString from a finally block, so a report goes to ServiceHelper or a
 * VideoNotification whether or not the upload finished. sendNotification maps the action to a
 * notification type and passes the name and code on to VideoNotification.
 */
package com.solbelix.jericho.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.solbelix.jericho.network.beans.response.CreateChallengeBean;
import com.solbelix.jericho.network.beans.response.Response;
import com.solbelix.jericho.network.beans.response.SubmitBean;
import com.solbelix.jericho.network.utils.RequestUtils;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.notifications.VideoNotification;
import com.solbelix.jericho.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so two uploads
 * from this service never overlap.
 */
public class VideoService extends IntentService {
    public static final String TAG = "VideoService";

    /**
     * The platform creates the service through this no-argument constructor; TAG becomes the name
     * of the worker thread.
     */
    public VideoService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // An intent without an action or extras is dropped with no report, and so is any action
        // other than the two below.
        if ((action == null) || (bundle == null)) return;

        if (TextUtils.equals("post_solution", action)) {
            solveChallenge(bundle, getBaseContext());
        } else if (TextUtils.equals("post_challenge", action)) {
            createChallenge(bundle, getBaseContext());
        }
    }

    /**
     * The error code starts as ERROR_SUBMIT_CHALLENGE so that a throw inside the try still leads
     * the finally block to report that code before the exception propagates. For example, a bundle
     * without "data" leaves body null and fails on body.video. The code becomes
     * ERROR_FILE_NOT_FOUND only when the video path is missing on disk.
     */
    private void solveChallenge(Bundle bundle, Context context) {
        String jsonResponse = null;
        String url = null;
        int error = ErrorCodes.ERROR_SUBMIT_CHALLENGE;
        String tag = null;

        try {
            SubmitBean body = bundle.getParcelable("data");
            tag = bundle.getString("challenge_name");

            String pathToVideo = body.video;
            url = URLs.UserSolvedChallengesURL();

            Logger.debugRequest(TAG, url);

            File file = new File(pathToVideo);
            if (file.exists()) {
                // The solution bean goes in the first body slot with null in the second;
                // createChallenge uses the opposite order.
                jsonResponse = RequestUtils.sendFileToServer(url, file, context, body, null);
                Logger.debugResponse(TAG, jsonResponse);
            } else {
                // video file no longer exists
                error = ErrorCodes.ERROR_FILE_NOT_FOUND;
            }
        } finally {
            sendResponseString(context, jsonResponse, "post_solution", error, tag);
        }
    }

    /**
     * Follows the same flow as solveChallenge, but posts a CreateChallengeBean to the challenge
     * URL and reports under "post_challenge".
     */
    private void createChallenge(Bundle bundle, Context context) {
        String jsonResponse = null;
        String url = null;
        int error = ErrorCodes.ERROR_SUBMIT_CHALLENGE;
        String tag = null;

        try {
            CreateChallengeBean body = bundle.getParcelable("data");
            tag = bundle.getString("challenge_name");

            String pathToVideo = body.video;
            url = URLs.ChallengeURL();

            Logger.debugRequest(TAG, url);

            File file = new File(pathToVideo);
            if (file.exists()) {
                jsonResponse = RequestUtils.sendFileToServer(url, file, context, null, body);
                Logger.debugResponse(TAG, jsonResponse);
            } else {
                // video file no longer exists
                error = ErrorCodes.ERROR_FILE_NOT_FOUND;
            }
        } finally {
            sendResponseString(context, jsonResponse, "post_challenge", error, tag);
        }
    }

    /**
     * A non-null body always ends in a notification: code -1 when status is "ok", otherwise the
     * server's errorCode. JSON that fails to parse goes to an error intent with code 0. A null
     * body sends the caller's error code instead, in an error intent and a notification.
     */
    public static void sendResponseString(Context context, String jsonResponse, String action, int error, String tag) {
        if (jsonResponse != null) {
            try {
                // Only the fields of Response marked @Expose are read from the JSON.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                Type type = new TypeToken<Response>() {
                }.getType();
                // Input that parses to null, such as the text "null", makes the next line throw a
                // NullPointerException, and the catch below turns that into the code-0 error
                // intent.
                Response response = gson.fromJson(jsonResponse, type);

                Logger.debug(TAG, response.status, response.errorCode, response.message);

                if (TextUtils.equals(response.status, "ok")) {
                    sendNotification(context, action, ServiceHelper.SUCCESS, tag);
                } else {
                    sendNotification(context, action, response.errorCode, tag);
                }
            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                ServiceHelper.errorIntentTag(context, action, 0, tag);
            }
        } else {
            // With no body, both the error intent and the notification carry the caller's code,
            // e.g. ERROR_FILE_NOT_FOUND for a missing video.
            ServiceHelper.errorIntentTag(context, action, error, tag);
            sendNotification(context, action, error, tag);
        }
    }


    private static void sendNotification(Context context, String action, int code, String tag) {
        Bundle bundle = new Bundle();
        // Any other action leaves "type" unset in the notification bundle.
        if (TextUtils.equals("post_solution", action)) {
            bundle.putString("type", "solution");
        } else if (TextUtils.equals("post_challenge", action)) {
            bundle.putString("type", "dare_zone");
        }
        bundle.putString("challenge_name", tag);
        bundle.putInt("error_code", code);

        VideoNotification notification = VideoNotification.newInstance();
        notification.createVideoNotification(context, bundle);
    }
}
