/*
 * Turns profile, follow, friend-list, notification, badge and device operations into HTTP calls
 * and hands each result back through ServiceHelper. Every method reads its inputs from the
 * operation Bundle and builds the URL from a URLs helper plus those values. Some methods also
 * serialize a Parcelable from the Bundle to JSON as the body. Each then logs the request, sends it
 * with RequestUtils and logs the response. The finally block then reports to a ServiceHelper
 * sendResponse variant with a fixed string key, the raw response (null if the call threw) and an
 * int error code. No state is shared between calls: each method builds its own Gson and locals.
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

public class ProfileRequests {

    /**
     * Log tag passed to every Logger.debugRequest and Logger.debugResponse call in this class.
     */
    public static final String TAG = "ProfileRequests";

    /**
     * Serializes the Parcelable under "follower_id" to JSON and POSTs it to the user URL plus
     * "/following". The caller's "tag" string goes to the helper with the response under the key
     * "post_following".
     */
    public static void followUser(Bundle operation, Context c){
        // Starts at ERROR_FOLLOW rather than 0, and only the two catch blocks change it, so
        // ERROR_FOLLOW is what the helper receives whenever no exception is thrown.
        int error = ErrorCodes.ERROR_FOLLOW;
        String url;
        // Stays null unless the request call returns, so the finally block reports null after any
        // exception.
        String response = null;

        String tag = operation.getString("tag");

        try{
            // Only fields marked with Gson's @Expose annotation reach the JSON body; other fields
            // of the Parcelable are left out. A new Gson is built on every call.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // The cast pins getParcelable's generic result to Parcelable so the Object overload of
            // toJson runs, and Gson still serializes by the object's runtime class. If the key is
            // absent, the value is null and toJson yields the text "null" as the body.
            String body = gson.toJson((Parcelable) operation.getParcelable("follower_id"));
            url = URLs.UserURL() + "/following";

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            // This catch has to come before the IOException one because
            // UnsupportedEncodingException is its subclass; in the other order Java rejects the
            // later catch as unreachable.
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            // Other exceptions, such as a RuntimeException from the cast or from serialization,
            // are not caught here: the finally block still reports with the current error value,
            // and then the exception propagates to the caller.
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response, "post_following",
                    tag, error);
        }
    }

    /**
     * Sends a DELETE to the user URL plus "/following/" and the "follower_id" value, then reports
     * under "delete_following" with the caller's tag. Here follower_id is read as a String, while
     * followUser reads a Parcelable under the same key.
     */
    public static void unfollowUser(Bundle operation, Context c){
        int error = ErrorCodes.ERROR_FOLLOW;
        String url;
        String response = null;

        String tag = operation.getString("tag");

        try{
            // Bundle.getString returns null for a missing key, and string concatenation turns that
            // into the literal "null", so the DELETE would go to a path ending in
            // "/following/null".
            url = URLs.UserURL() + "/following/" + operation.getString("follower_id");

            Logger.debugRequest(TAG, url);
            /* make the delete */
            response = RequestUtils.httpDeleteRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response, "delete_following",
                    tag, error);
        }
    }

    /**
     * GETs one page of the users that user "id" follows, with the page chosen by "offset". Both
     * values are also passed to sendResponseArrayListUser along with the response.
     */
    public static void allFollowing(Bundle operation, Context c){
        // Starts at 0 here; only the catch blocks replace it.
        int error = 0;
        String url;
        String response = null;

        final String u_id = operation.getString("id");
        final String offset = operation.getString("offset");

        try{
            // The offset is appended straight after whatever URLs.Limit30AndOffset() returns, with
            // no encoding, so it must already be URL-ready. Example: id "42" and offset "30" give
            // UserURL() + "/42/following" + Limit30AndOffset() + "30".
            url = URLs.UserURL() + "/" + u_id + "/following" + URLs.Limit30AndOffset() + offset;

            Logger.debugRequest(TAG, url);
            /* make the get */
           response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListUser(c, response,
                    "get_users_following",
                    u_id, offset, error);
        }
    }

    /**
     * Same flow as allFollowing, but for the "/followers" path and the "get_users_followers" key.
     */
    public static void allFollowers(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String u_id = operation.getString("id");
        final String offset = operation.getString("offset");

        try{
            url = URLs.UserURL() + "/" + u_id + "/followers" + URLs.Limit30AndOffset() + offset;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListUser(c, response,
                    "get_users_followers",
                    u_id, offset, error);
        }
    }

    /**
     * GETs a page from "/facebook_friends" using only the offset. No user id is read from the
     * Bundle, so null is passed in the helper's id position.
     */
    public static void findFriendsFacebook(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String offset = operation.getString("offset");

        try{
            url = URLs.UserURL() + "/facebook_friends" + URLs.Limit30AndOffset() + offset;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListUser(c, response,
                    "get_users_friends_facebook", null, offset,
                    error);
        }
    }

    /**
     * Same flow as findFriendsFacebook, for "/google_friends", reporting under
     * "get_users_friends_google".
     */
    public static void findFriendsGoogle(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String offset = operation.getString("offset");

        try{
            url = URLs.UserURL() + "/google_friends" + URLs.Limit30AndOffset() + offset;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListUser(c, response,
                    "get_users_friends_google", null, offset,
                    error);
        }
    }

    /**
     * POSTs the Parcelable under "emails" as JSON to "/contacts_friends". The "offset" value is
     * read but is not part of the URL or body; it is only passed on to the helper with the
     * response.
     */
    public static void findFriendsContacts(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String offset = operation.getString("offset");

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("emails"));
            url = URLs.UserURL() + "/contacts_friends";

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListUser(c, response,
                    "get_users_friends_contacts", null, offset,
                    error);
        }
    }

    /**
     * Unlike the other list calls, this builds its own limit and offset query from the Bundle's
     * "limit" and "offset" strings. It also takes the response key from the tag parameter instead
     * of a fixed string.
     */
    public static void findFriendsSuggested(Bundle operation, String tag, Context c){
        int error = 0;
        String url;
        String response = null;

        final String offset = operation.getString("offset");
        final String limit = operation.getString("limit");

        try{
            // Example: limit "10" and offset "20" give UserURL() +
            // "/suggested_friends/?limit=10&offset=20". A missing limit shows up as "limit=null".
            url = URLs.UserURL() + "/suggested_friends/?limit=" + limit + "&offset=" + offset;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListUser(c, response,
                    tag, null, offset,
                    error);
        }
    }

    /**
     * GETs a single user at UserURL() + "/" + id and reports it through sendResponseUser under
     * "get_users_info" together with that id.
     */
    public static void getUsersInfo(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String u_id = operation.getString("id");

        try{
            url = URLs.UserURL() + "/" + u_id;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseUser(c, response,
                    "get_users_info",
                    u_id, error);
        }
    }

    /**
     * PUTs the "data" Parcelable as JSON to UserURL() itself, with no path suffix, and reports the
     * raw string under "post_users_info_data" with a null tag.
     */
    public static void editUsersInfo(Bundle operation,final Context c){
        // As in followUser, ERROR_EDIT_PROFILE is what the helper receives unless a catch block
        // replaces it.
        int error = ErrorCodes.ERROR_EDIT_PROFILE;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.UserURL();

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
            ServiceHelper.sendResponseString(c, response,
                    "post_users_info_data",
                    null, error);
        }
    }

    /**
     * PUTs the "data" Parcelable as JSON to "/picture". It calls the sendResponseString overload
     * that takes no tag argument, while the other string reports in this class pass a tag or null.
     */
    public static void addNewPicture(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.UserURL() + "/picture";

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
            ServiceHelper.sendResponseString(c, response,
                    "post_profile_picture",
                    error);
        }
    }

    /**
     * POSTs the "data" Parcelable as JSON to URLs.TimezoneURL() and reports the raw string under
     * "post_timezone".
     */
    public static void setTimezone(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.TimezoneURL();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response,
                    "post_timezone",
                    null, error);
        }
    }

    /**
     * POSTs the "data" Parcelable to URLs.NotificationSettingsURL(). The error code starts at
     * ERROR_NOTIFICATION_SETTINGS and only the catch blocks replace it.
     */
    public static void setNotificationSettings(Bundle operation, Context c){
        int error = ErrorCodes.ERROR_NOTIFICATION_SETTINGS;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.NotificationSettingsURL();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response,
                    "post_notifications_settings",
                    null, error);
        }
    }

    /**
     * GETs a page from NotificationURL() with the same Limit30AndOffset-plus-offset suffix as the
     * user lists, and reports it as a notification list together with the offset.
     */
    public static void getNotifications(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String offset = operation.getString("offset");

        try{
            url = URLs.NotificationURL() + URLs.Limit30AndOffset() + offset;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListNotification(c, response,
                    "get_notifications",
                    offset, error);
        }
    }

    /**
     * Sends the id as an "?id=" query on NotificationURL() rather than as a path segment, then
     * reports the raw string under "get_notification_read". Example: id "7" gives
     * NotificationURL() + "/?id=7".
     */
    public static void readNotification(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String n_id = operation.getString("id");

        try{
            url = URLs.NotificationURL() + "/?id=" + n_id;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response,
                    "get_notification_read",
                    null, error);
        }
    }

    /**
     * GETs a page of badges for user "id" from "/<id>/badge" using the Limit30AndOffset suffix.
     */
    public static void getAllBadges(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String u_id = operation.getString("id");
        final String offset = operation.getString("offset");

        try{
            url = URLs.UserURL() + "/" + u_id + "/badge" + URLs.Limit30AndOffset() + offset;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseArrayListBadge(c, response,
                    "get_badges",
                    offset, u_id, error);
        }
    }

    /**
     * GETs one badge at UserURL() + "/" + id + "/badge/" + badge_id and reports both ids with it.
     * If either key is missing, "null" ends up in the path.
     */
    public static void getBadge(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        final String u_id = operation.getString("id");
        final String b_id = operation.getString("badge_id");

        try{
            url = URLs.UserURL() + "/" + u_id + "/badge/" + b_id;

            Logger.debugRequest(TAG, url);
            /* make the get */
            response = RequestUtils.httpGetRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseBadge(c, response,
                    "get_badge",
                    u_id, b_id, error);
        }

    }

    /**
     * POSTs the "data" Parcelable as JSON to URLs.UserDeviceURL() and reports the raw string under
     * "post_device_id".
     */
    public static void setDeviceId(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) operation.getParcelable("data"));
            url = URLs.UserDeviceURL();

            Logger.debugRequest(TAG, url, body);
            /* make the post */
            response = RequestUtils.httpPostRequest(url, body, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response,
                    "post_device_id",
                    null, error);
        }
    }

    /**
     * DELETEs UserDeviceURL() + "/" + the "id" string and reports under "delete_device_id". A
     * missing id yields a path ending in "/null".
     */
    public static void deleteDeviceId(Bundle operation, Context c){
        int error = 0;
        String url;
        String response = null;

        try{
            url =  URLs.UserDeviceURL() + "/" + operation.getString("id");

            Logger.debugRequest(TAG, url);
            /* make the delete */
            response = RequestUtils.httpDeleteRequest(url, c);
            Logger.debugResponse(TAG, response);
        } catch (UnsupportedEncodingException u) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e){
            error = ErrorCodes.ERROR_IO;
        } finally {
            // send the response back, also on failure
            ServiceHelper.sendResponseString(c, response,
                    "delete_device_id",
                    null, error);
        }
    }
}
