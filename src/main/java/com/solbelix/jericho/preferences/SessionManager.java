/*
 * Keeps the signed-in user's profile, sign-in and social-connection flags, friend counts, a
 * challenge draft and the push registration in one SharedPreferences file. getInstance hands out
 * one shared object, so every caller reads and writes through the same preferences and the same
 * editor. Each setter stages values on that editor and then calls commit, which writes
 * synchronously before returning. Each getter reads straight from the preferences with a fixed
 * default when the key is missing. signOutUser wipes the whole file, then logs out of the Facebook
 * login manager and deletes the separate notification preferences.
 */
package com.solbelix.jericho.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.facebook.login.LoginManager;

import java.util.HashMap;

/**
 * Every key below lives in the single file named by PREF_NAME, so clearing the editor in
 * signOutUser removes all of them together.
 */
public class SessionManager {
    // Shared preferences file name
    private static final String PREF_NAME = "JerichoPref";

    /**
     * Set to true by createLoginSession and read by getIsSignIn, which falls back to false when
     * the key is absent.
     */
    private static final String KEY_IS_SIGNED_IN = "is_signed_in";

    /**
     * Connection flags are booleans that read as false until a setter stores them.
     */
    private static final String KEY_CONNECTED_FACEBOOK = "connected_facebook";
    private static final String KEY_CONNECTED_CONTACTS = "connected_contacts";
    private static final String KEY_CONNECTED_GOOGLE = "connected_google";

    /**
     * Friend counts are ints that read as 0 until stored.
     */
    private static final String KEY_FRIENDS_FACEBOOK = "friends_facebook";
    private static final String KEY_FRIENDS_CONTACTS = "friends_contacts";
    private static final String KEY_FRIENDS_GOOGLE = "friends_google";

    /**
     * Public keys let callers look up entries in the map returned by getUserDetails, which is
     * keyed by these same constants.
     */
    public static final String KEY_FACEBOOK_TOKEN = "user_facebook_token";
    public static final String KEY_FACEBOOK_ID = "user_facebook_id";
    private static final String KEY_GOOGLE_TOKEN = "user_google_token";
    private static final String KEY_GOOGLE_ID = "user_google_id";
    private static final String KEY_ID = "user_id";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_PROFILE_PICTURE = "profile_picture";
    public static final String KEY_EMAIL = "email";
    /**
     * The auth token is not part of getUserDetails; it is only reachable through getUserToken.
     */
    public static final String KEY_TOKEN = "user_token";
    private static final String KEY_TIME_ZONE = "time_zone";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_FLASH_MODE = "flash_mode";
    private static final String KEY_CHALLENGE_NAME = "challenge_name";
    private static final String KEY_CHALLENGE_DESCRIPTION = "challenge_description";
    private static final String KEY_CHALLENGE_IMAGE_PATH = "challenge_image_path";
    private static final String KEY_CHALLENGE_VIDEO_PATH = "challenge_video_path";
    private static final String KEY_CHALLENGE_IS_PUBLIC = "challenge_is_public";
    /**
     * Holds the solved flag for today's challenge as a boolean; the challenge's numeric id is kept
     * separately under KEY_TODAYS_CHALLENGE_ID.
     */
    private static final String KEY_TODAYS_CHALLENGE = "todays_challenge";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_TODAYS_CHALLENGE_ID = "todays_challenge_id";

    /**
     * The registration id and the app version below form a pair: saveRegistration writes both in
     * one commit, and DeviceRegistration discards the id when the stored version differs from the
     * running one.
     */
    public static final String KEY_NOTIFICATIONS_REG_ID = "notifications_registration_id";
    private static final String KEY_NOTIFICATIONS_APP_VERSION = "notifications_app_version";

    // Shared Preferences
    private SharedPreferences mPreferences;
    // Editor for Shared preferences
    private SharedPreferences.Editor mEditor;
    // Context
    private Context mContext;
    // Private mode
    private int PRIVATE_MODE = 0;

    /**
     * Shared instance created on the first getInstance call and reused for the process.
     */
    private static SessionManager instance = null;

    /**
     * Private so that instances only come from getInstance; mode 0 is Context.MODE_PRIVATE, and
     * the editor is created once here and reused by every setter, so staged changes accumulate in
     * it until the next commit.
     */
    private SessionManager(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        mEditor = mPreferences.edit();
    }

    /**
     * The context passed on the first call is the one kept for the life of the instance; contexts
     * passed on later calls are ignored.
     */
    public static SessionManager getInstance(Context context){
        if(instance == null){
            instance = new SessionManager(context);
        }
        return instance;
    }

    /**
     * Create login session
     */
    public void createLoginSession(String id, String firstName, String lastName, String email,
                                   String facebookToken, String facebookId, String googleToken,
                                   String googleId, String profilePicture){
        // Storing login value as TRUE
        mEditor.putBoolean(KEY_IS_SIGNED_IN, true);

        // Storing id in pref
        mEditor.putString(KEY_ID, id);

        // Storing name in pref
        mEditor.putString(KEY_FIRST_NAME, firstName);

        // Storing name in pref
        mEditor.putString(KEY_LAST_NAME, lastName);

        // Storing email in pref
        mEditor.putString(KEY_EMAIL, email);

        // Storing Facebook token in pref
        mEditor.putString(KEY_FACEBOOK_TOKEN, facebookToken);

        // Storing Facebook id in pref
        mEditor.putString(KEY_FACEBOOK_ID, facebookId);

        // Storing Google token in pref
        mEditor.putString(KEY_GOOGLE_TOKEN, googleToken);

        // Storing Google id in pref
        mEditor.putString(KEY_GOOGLE_ID, googleId);

        // Storing profile picture in pref
        mEditor.putString(KEY_PROFILE_PICTURE, profilePicture);

        // commit changes
        mEditor.commit();
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails(){
        //Use hashmap to store user credentials
        HashMap<String, String> user = new HashMap<String, String>();

        // Missing keys are read with a null default, so the returned map can hold null values;
        // callers such as getUserID then return null.
        user.put(KEY_ID, mPreferences.getString(KEY_ID, null));
        user.put(KEY_FIRST_NAME, mPreferences.getString(KEY_FIRST_NAME, null));
        user.put(KEY_LAST_NAME, mPreferences.getString(KEY_LAST_NAME, null));
        // user email id
        user.put(KEY_EMAIL, mPreferences.getString(KEY_EMAIL, null));

        user.put(KEY_FACEBOOK_TOKEN, mPreferences.getString(KEY_FACEBOOK_TOKEN, null));
        user.put(KEY_FACEBOOK_ID, mPreferences.getString(KEY_FACEBOOK_ID, null));

        user.put(KEY_GOOGLE_TOKEN, mPreferences.getString(KEY_GOOGLE_TOKEN, null));
        user.put(KEY_GOOGLE_ID, mPreferences.getString(KEY_GOOGLE_ID, null));

        user.put(KEY_PROFILE_PICTURE, mPreferences.getString(KEY_PROFILE_PICTURE, null));


        // return user
        return user;
    }

    /**
     * Clear the preferences to logout.
     * */
    public void signOutUser(){
        // Clearing all user data from Shared Preferences
        mEditor.clear();
        // Committing the cleared editor removes every key in this file, including the registration
        // pair, so afterwards getRegistrationId returns an empty string and
        // getRegistrationAppVersion returns Integer.MIN_VALUE.
        mEditor.commit();

        // Ends the Facebook SDK login as well, so that sign-out covers both the stored session and
        // the SDK's own state.
        LoginManager.getInstance().logOut();

        // Notification settings live in a separate store and are not touched by the clear above,
        // so they are deleted explicitly here.
        NotificationPrefs.getInstance(mContext).delete();
    }

    public void setUserID(String ID){
        // Storing id in pref
        mEditor.putString(KEY_ID, ID);
        // commit changes
        mEditor.commit();
    }

    /**
     * Builds the whole user map just to read one entry; the result is null when no id has been
     * stored.
     */
    public String getUserID() {
        return getUserDetails().get(KEY_ID);
    }

    public void setUserToken(String userToken){
        // Storing token in pref
        mEditor.putString(KEY_TOKEN, userToken);
        // commit changes
        mEditor.commit();
    }

    /**
     * Defaults to an empty string rather than null, unlike the name and id getters that go through
     * getUserDetails.
     */
    public String getUserToken() {
        // user Token
        return mPreferences.getString(KEY_TOKEN, "");
    }

    public void setUserFirstName(String firstName){
        // Storing name in pref
        mEditor.putString(KEY_FIRST_NAME, firstName);
        // commit changes
        mEditor.commit();
    }

    public String getUserFirstName() {
        return getUserDetails().get(KEY_FIRST_NAME);
    }

    public void setUserLastName(String lastName){
        // Storing name in pref
        mEditor.putString(KEY_LAST_NAME, lastName);
        // commit changes
        mEditor.commit();
    }

    public String getUserLastName() {
        return getUserDetails().get(KEY_LAST_NAME);
    }

    /**
     * Each lookup can be null, and string concatenation turns null into the text "null"; for
     * example, a first name of "A" with no last name stored yields "A null".
     */
    public String getUserName() {
        return getUserDetails().get(KEY_FIRST_NAME) + " " + getUserDetails().get(KEY_LAST_NAME);
    }

    public void setFlashMode(int flashMode){
        // Storing flash mode in pref
        mEditor.putInt(KEY_FLASH_MODE, flashMode);
        // commit changes
        mEditor.commit();
    }

    /**
     * Returns 0 when no flash mode has been saved.
     */
    public int getFlashMode() {
        return mPreferences.getInt(KEY_FLASH_MODE, 0);
    }

    public void setTimeZone(String timeZone){
        // Storing time zone in pref
        mEditor.putString(KEY_TIME_ZONE, timeZone);
        // commit changes
        mEditor.commit();
    }

    /**
     * Time zone and language both default to an empty string when unset.
     */
    public String getUserTimeZone() {
        return mPreferences.getString(KEY_TIME_ZONE, "");
    }

    public void setLanguage(String language){
        // Storing language in pref
        mEditor.putString(KEY_LANGUAGE, language);
        // commit changes
        mEditor.commit();
    }

    public String getUserLanguage() {
        return mPreferences.getString(KEY_LANGUAGE, "");
    }

    public void setProfilePicture(String name){
        // Storing profile picture in pref
        mEditor.putString(KEY_PROFILE_PICTURE, name);
        // commit changes
        mEditor.commit();
    }

    public String getProfilePicture() {
        return mPreferences.getString(KEY_PROFILE_PICTURE, "");
    }

    public void setIsSignedIn(boolean signedIn){
        // Storing login value
        mEditor.putBoolean(KEY_IS_SIGNED_IN, signedIn);

        // commit changes
        mEditor.commit();
    }

    /**
     * Reads false when the key is absent, for instance after signOutUser has cleared the file.
     */
    public boolean getIsSignIn() {
        return mPreferences.getBoolean(KEY_IS_SIGNED_IN, false);
    }

    public boolean getIsFacebookConnected() {
        return mPreferences.getBoolean(KEY_CONNECTED_FACEBOOK, false);
    }

    public void setIsFacebookConnected(boolean connected) {
        mEditor.putBoolean(KEY_CONNECTED_FACEBOOK, connected);
        // commit changes
        mEditor.commit();
    }

    public boolean getIsContactsConnected() {
        return mPreferences.getBoolean(KEY_CONNECTED_CONTACTS, false);
    }

    public void setIsContactsConnected(boolean connected) {
        mEditor.putBoolean(KEY_CONNECTED_CONTACTS, connected);
        // commit changes
        mEditor.commit();
    }

    public boolean getIsGoogleConnected() {
        return mPreferences.getBoolean(KEY_CONNECTED_GOOGLE, false);
    }

    public void setIsGoogleConnected(boolean connected) {
        mEditor.putBoolean(KEY_CONNECTED_GOOGLE, connected);
        // commit changes
        mEditor.commit();
    }

    /**
     * Counts default to 0, so "never set" and "zero friends" look the same to callers.
     */
    public int getFacebookFriends() {
        return mPreferences.getInt(KEY_FRIENDS_FACEBOOK, 0);
    }

    public void setFacebookFriends(int friendsFacebook) {
        mEditor.putInt(KEY_FRIENDS_FACEBOOK, friendsFacebook);
        // commit changes
        mEditor.commit();
    }

    public int getContacts() {
        return mPreferences.getInt(KEY_FRIENDS_CONTACTS, 0);
    }

    public void setContacts(int contacts) {
        mEditor.putInt(KEY_FRIENDS_CONTACTS, contacts);
        // commit changes
        mEditor.commit();
    }

    public int getGoogleFriends() {
        return mPreferences.getInt(KEY_FRIENDS_GOOGLE, 0);
    }

    public void setGoogleFriends(int friendsGoogle) {
        mEditor.putInt(KEY_FRIENDS_GOOGLE, friendsGoogle);
        // commit changes
        mEditor.commit();
    }

    /**
     * All five draft fields are written in one commit, so they are saved together.
     */
    public void createChallenge(String name, String description, String imagePath, String videoPath, boolean isPublic){
        // Storing name in pref
        mEditor.putString(KEY_CHALLENGE_NAME, name);

        // Storing description in pref
        mEditor.putString(KEY_CHALLENGE_DESCRIPTION, description);

        // Storing image path in pref
        mEditor.putString(KEY_CHALLENGE_IMAGE_PATH, imagePath);

        // Storing video path in pref
        mEditor.putString(KEY_CHALLENGE_VIDEO_PATH, videoPath);

        // Storing visibility in pref
        mEditor.putBoolean(KEY_CHALLENGE_IS_PUBLIC, isPublic);

        // commit changes
        mEditor.commit();
    }

    public String getChallengeName() {
        return mPreferences.getString(KEY_CHALLENGE_NAME, "");
    }

    public String getChallengeDescription() {
        return mPreferences.getString(KEY_CHALLENGE_DESCRIPTION, "");
    }

    /**
     * The image and video paths default to null, while the name and description default to an
     * empty string.
     */
    public String getChallengeImagePath() {
        return mPreferences.getString(KEY_CHALLENGE_IMAGE_PATH, null);
    }

    public String getChallengeVideoPath() {
        return mPreferences.getString(KEY_CHALLENGE_VIDEO_PATH, null);
    }

    public boolean getChallengeIsPublic() {
        return mPreferences.getBoolean(KEY_CHALLENGE_IS_PUBLIC, false);
    }

    /**
     * Reads the boolean solved flag, not the challenge id.
     */
    public boolean getTodaysChallengeIsSolved() {
        return mPreferences.getBoolean(KEY_TODAYS_CHALLENGE, false);
    }

    public void setTodaysChallengeIsSolved(boolean solved) {
        mEditor.putBoolean(KEY_TODAYS_CHALLENGE, solved);

        // commit changes
        mEditor.commit();
    }

    public boolean getIsAutoPlay() {
        return mPreferences.getBoolean(KEY_AUTO_PLAY, false);
    }

    public void setIsAutoPlay(boolean auto) {
        mEditor.putBoolean(KEY_AUTO_PLAY, auto);

        // commit changes
        mEditor.commit();
    }

    /**
     * Returns 0 when no id is stored, including after deleteTodaysChallengeId.
     */
    public int getTodaysChallengeId() {
        return mPreferences.getInt(KEY_TODAYS_CHALLENGE_ID, 0);
    }

    public void setTodaysChallengeId(int id) {
        mEditor.putInt(KEY_TODAYS_CHALLENGE_ID, id);

        // commit changes
        mEditor.commit();
    }

    /**
     * Removing the key, rather than writing a value, lets getTodaysChallengeId fall back to its
     * default of 0.
     */
    public void deleteTodaysChallengeId() {
        // delete id
        mEditor.remove(KEY_TODAYS_CHALLENGE_ID);

        // commit changes
        mEditor.commit();
    }

    /**
     * Resets the name and description to empty strings and the image path to null, which
     * SharedPreferences treats as removing that key; the video path and the visibility flag are
     * left as they were.
     */
    public void deleteChallenge() {

        // Clearing name in pref
        mEditor.putString(KEY_CHALLENGE_NAME, "");

        // Clearing description in pref
        mEditor.putString(KEY_CHALLENGE_DESCRIPTION, "");

        // Clearing image path in pref
        mEditor.putString(KEY_CHALLENGE_IMAGE_PATH, null);

        // commit changes
        mEditor.commit();
    }

    /**
     * An empty string here is what DeviceRegistration reads as "not registered", and it then
     * starts a new GCM registration.
     */
    public String getRegistrationId() {
        return mPreferences.getString(KEY_NOTIFICATIONS_REG_ID, "");
    }

    /**
     * Integer.MIN_VALUE is the fallback when no version has been stored; DeviceRegistration
     * compares this value with the current versionCode and drops the id when they differ.
     */
    public int getRegistrationAppVersion() {
        return mPreferences.getInt(KEY_NOTIFICATIONS_APP_VERSION, Integer.MIN_VALUE);
    }

    /**
     * Writing the id and the version code in a single commit keeps the pair consistent for
     * getRegistrationId and getRegistrationAppVersion.
     */
    public void saveRegistration(String regId, int versionCode) {
        // Storing reg id on pref
        mEditor.putString(KEY_NOTIFICATIONS_REG_ID, regId);

        //Storing version code on pref
        mEditor.putInt(KEY_NOTIFICATIONS_APP_VERSION, versionCode);

        // commit changes
        mEditor.commit();
    }
}
