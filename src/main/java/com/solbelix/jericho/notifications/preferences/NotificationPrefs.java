/*
 * Stores per-category notification bookkeeping in one private SharedPreferences file, so
 * notification builders can spot repeats, keep running counts and track grouping between
 * deliveries. Each category has its own keys, usually the last seen server id, a count, a related
 * challenge, solution or user id, and sometimes a group flag. Its getters supply defaults when
 * nothing is stored. Every save and clear goes through one shared editor and commits straight
 * away. Each clear method writes back the values its getters default to, so reads after clearing
 * match a fresh install.
 */
package com.solbelix.jericho.notifications.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationPrefs {

    private static final String TAG = "NotificationPrefs";
    /**
     * Name of the preferences file. Renaming it starts from empty storage and leaves old values
     * behind.
     */
    private static final String PREF_NAME = "ChallengerNotificationPrefs";

    /**
     * The key strings are what gets persisted, so changing any of them orphans values already
     * saved under the old key.
     */
    private static final String TAG_ERROR_NOTIFICATION_ID = "error_notification_id";

    private static final String TAG_VIDEO_DARE_ZONE = "video_dare_zone";
    private static final String TAG_VIDEO_SOLUTION = "video_solution";

    private static final String TAG_FOLLOWING_ID = "following_id";
    private static final String TAG_FOLLOWING_SIZE = "following_size";
    private static final String TAG_FOLLOWING_USER_ID = "following_user_id";

    private static final String TAG_SOLVING_ID = "solving_id";
    private static final String TAG_SOLVING_SIZE = "solving_size";
    private static final String TAG_SOLVING_CHALLENGE_ID = "solving_challenge_id";
    private static final String TAG_SOLVING_IS_GROUP = "solving_is_group";

    private static final String TAG_VOTING_ID = "voting_id";
    private static final String TAG_VOTING_SIZE = "voting_size";
    private static final String TAG_VOTING_CHALLENGE_ID = "voting_challenge_id";
    private static final String TAG_VOTING_IS_GROUP = "voting_is_group";

    private static final String TAG_COMMENTING_ID = "commenting_id";
    private static final String TAG_COMMENTING_SIZE = "commenting_size";
    private static final String TAG_COMMENTING_SOLUTION_ID = "commenting_solution_id";
    private static final String TAG_COMMENTING_IS_GROUP = "commenting_is_group";

    private static final String TAG_BADGES_ID = "badges_id";
    private static final String TAG_BADGES_SIZE = "badges_size";

    private static final String TAG_MENTIONS_ID = "mentions_id";
    private static final String TAG_MENTIONS_SIZE = "mentions_size";

    private static final String TAG_TODAYS_CHALLENGE_ID = "tadays_challenge_id";

    private static final String TAG_DARE_ZONE_ID = "dare_zone_id";
    private static final String TAG_DARE_ZONE_SIZE = "dare_zone_size";

    /**
     * MODE_PRIVATE makes the file readable and writable only by this app.
     */
    private static int PRIVATE_MODE = Context.MODE_PRIVATE;
    /**
     * Created by the first getInstance call and shared by every caller afterwards.
     */
    protected static NotificationPrefs instance = null;
    private SharedPreferences mPreferences;
    /**
     * One editor is reused by every write. Each method commits its own puts, so no pending change
     * is left for another method to commit.
     */
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    /**
     * Keeps the context from the first caller, since later getInstance calls return the existing
     * object.
     */
    private NotificationPrefs(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        mEditor = mPreferences.edit();
    }

    /**
     * A context passed by a later call is ignored once the instance exists.
     */
    public static NotificationPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationPrefs(context);
        }
        return instance;
    }

    public int getVideoDareZone() {
        return mPreferences.getInt(TAG_VIDEO_DARE_ZONE, 0);
    }

    public int getVideoSolution() {
        return mPreferences.getInt(TAG_VIDEO_SOLUTION, 0);
    }

    public int getLastErrorNotificationId() {
        // With nothing saved this returns 10 rather than 0.
        return mPreferences.getInt(TAG_ERROR_NOTIFICATION_ID, 10);
    }

    public void saveErrorNotificationId(int notificationId) {
        mEditor.putInt(TAG_ERROR_NOTIFICATION_ID, notificationId);
        // commit writes synchronously and returns only after the value is stored, so a read
        // straight afterwards sees it.
        mEditor.commit();
    }

    public void saveVideoDareZone(int size) {
        mEditor.putInt(TAG_VIDEO_DARE_ZONE, size);
        mEditor.commit();
    }

    public void saveVideoSolution(int size) {
        mEditor.putInt(TAG_VIDEO_SOLUTION, size);
        mEditor.commit();
    }

    /**
     * Resets both video counters to 0, the getters' default, in one commit.
     */
    public void clearVideo() {
        mEditor.putInt(TAG_VIDEO_DARE_ZONE, 0);
        mEditor.putInt(TAG_VIDEO_SOLUTION, 0);
        mEditor.commit();
    }

    // FOLLOWING
    public String getFollowingId() {
        // Last seen following-notification id, which a builder compares against a new id to drop
        // repeats.
        return mPreferences.getString(TAG_FOLLOWING_ID, "");
    }

    public void saveFollowingId(String id) {
        mEditor.putString(TAG_FOLLOWING_ID, id);
        mEditor.commit();
    }

    public int getFollowingSize() {
        return mPreferences.getInt(TAG_FOLLOWING_SIZE, 0);
    }

    public void saveFollowingSize(int size) {
        mEditor.putInt(TAG_FOLLOWING_SIZE, size);
        mEditor.commit();
    }

    public String getFollowingUserId() {
        return mPreferences.getString(TAG_FOLLOWING_USER_ID, "");
    }

    public void saveFollowingUserId(String userId) {
        mEditor.putString(TAG_FOLLOWING_USER_ID, userId);
        mEditor.commit();
    }

    /**
     * Resets all three following keys to their getter defaults in one commit.
     */
    public void clearFollowing() {
        mEditor.putString(TAG_FOLLOWING_ID, "");
        mEditor.putInt(TAG_FOLLOWING_SIZE, 0);
        mEditor.putString(TAG_FOLLOWING_USER_ID, "");
        mEditor.commit();
    }

    // SOLVING
    public String getSolvingId() {
        return mPreferences.getString(TAG_SOLVING_ID, "");
    }

    public void saveSolvingId(String id) {
        mEditor.putString(TAG_SOLVING_ID, id);
        mEditor.commit();
    }

    public int getSolvingSize() {
        return mPreferences.getInt(TAG_SOLVING_SIZE, 0);
    }

    public void saveSolvingSize(int size) {
        mEditor.putInt(TAG_SOLVING_SIZE, size);
        mEditor.commit();
    }

    public int getSolvingChallengeId() {
        return mPreferences.getInt(TAG_SOLVING_CHALLENGE_ID, 0);
    }

    public void saveSolvingChallengeId(int challengeId) {
        mEditor.putInt(TAG_SOLVING_CHALLENGE_ID, challengeId);
        mEditor.commit();
    }

    public boolean getSolvingIsGroup() {
        // Defaults to true, so a category is assumed grouped until a builder records a change of
        // challenge.
        return mPreferences.getBoolean(TAG_SOLVING_IS_GROUP, true);
    }

    public void saveSolvingIsGroup(boolean isGroup) {
        mEditor.putBoolean(TAG_SOLVING_IS_GROUP, isGroup);
        mEditor.commit();
    }

    /**
     * Writes all four solving keys in one commit; the group flag goes back to true.
     */
    public void clearSolving() {
        mEditor.putString(TAG_SOLVING_ID, "");
        mEditor.putInt(TAG_SOLVING_SIZE, 0);
        mEditor.putInt(TAG_SOLVING_CHALLENGE_ID, 0);
        mEditor.putBoolean(TAG_SOLVING_IS_GROUP, true);
        mEditor.commit();
    }

    // VOTING
    public String getVotingId() {
        return mPreferences.getString(TAG_VOTING_ID, "");
    }

    public void saveVotingId(String id) {
        mEditor.putString(TAG_VOTING_ID, id);
        mEditor.commit();
    }

    public int getVotingSize() {
        // Running total that VotingNotification raises by one for each accepted notification.
        return mPreferences.getInt(TAG_VOTING_SIZE, 0);
    }

    public void saveVotingSize(int size) {
        mEditor.putInt(TAG_VOTING_SIZE, size);
        mEditor.commit();
    }

    public int getVotingChallengeId() {
        // Challenge of the most recent vote, compared with the next vote's challenge to decide
        // grouping.
        return mPreferences.getInt(TAG_VOTING_CHALLENGE_ID, 0);
    }

    public void saveVotingChallengeId(int challengeId) {
        mEditor.putInt(TAG_VOTING_CHALLENGE_ID, challengeId);
        mEditor.commit();
    }

    public boolean getVotingIsGroup() {
        // Read by VotingNotification before its grouping test; a stored false stays until
        // clearVoting or delete runs.
        return mPreferences.getBoolean(TAG_VOTING_IS_GROUP, true);
    }

    public void saveVotingIsGroup(boolean isGroup) {
        mEditor.putBoolean(TAG_VOTING_IS_GROUP, isGroup);
        mEditor.commit();
    }

    /**
     * Returns the voting count to 0 and the group flag to true, so the next vote gives mSize 1 and
     * is shown as a single notification again.
     */
    public void clearVoting() {
        mEditor.putString(TAG_VOTING_ID, "");
        mEditor.putInt(TAG_VOTING_SIZE, 0);
        mEditor.putInt(TAG_VOTING_CHALLENGE_ID, 0);
        mEditor.putBoolean(TAG_VOTING_IS_GROUP, true);
        mEditor.commit();
    }

    // COMMENTING
    public String getCommentingId() {
        return mPreferences.getString(TAG_COMMENTING_ID, "");
    }

    public void saveCommentingId(String id) {
        mEditor.putString(TAG_COMMENTING_ID, id);
        mEditor.commit();
    }

    public int getCommentingSize() {
        return mPreferences.getInt(TAG_COMMENTING_SIZE, 0);
    }

    public void saveCommentingSize(int size) {
        mEditor.putInt(TAG_COMMENTING_SIZE, size);
        mEditor.commit();
    }

    public int getCommentingSolutionId() {
        // Commenting tracks a solution id, where the solving and voting categories track a
        // challenge id.
        return mPreferences.getInt(TAG_COMMENTING_SOLUTION_ID, 0);
    }

    public void saveCommentingSolutionId(int solutionId) {
        mEditor.putInt(TAG_COMMENTING_SOLUTION_ID, solutionId);
        mEditor.commit();
    }

    public boolean getCommentingIsGroup() {
        return mPreferences.getBoolean(TAG_COMMENTING_IS_GROUP, true);
    }

    public void saveCommentingIsGroup(boolean isGroup) {
        mEditor.putBoolean(TAG_COMMENTING_IS_GROUP, isGroup);
        mEditor.commit();
    }

    public void clearCommenting() {
        mEditor.putString(TAG_COMMENTING_ID, "");
        mEditor.putInt(TAG_COMMENTING_SIZE, 0);
        mEditor.putInt(TAG_COMMENTING_SOLUTION_ID, 0);
        mEditor.putBoolean(TAG_COMMENTING_IS_GROUP, true);
        mEditor.commit();
    }

    // BADGES
    public String getBadgesId() {
        return mPreferences.getString(TAG_BADGES_ID, "");
    }

    public void saveBadgesId(String id) {
        mEditor.putString(TAG_BADGES_ID, id);
        mEditor.commit();
    }

    public int getBadgesSize() {
        return mPreferences.getInt(TAG_BADGES_SIZE, 0);
    }

    public void saveBadgesSize(int size) {
        mEditor.putInt(TAG_BADGES_SIZE, size);
        mEditor.commit();
    }

    /**
     * Badges, mentions and dare zone keep only an id and a count, with no related id or group
     * flag.
     */
    public void clearBadges() {
        mEditor.putString(TAG_BADGES_ID, "");
        mEditor.putInt(TAG_BADGES_SIZE, 0);
        mEditor.commit();
    }

    // MENTIONS
    public String getMentionsId() {
        return mPreferences.getString(TAG_MENTIONS_ID, "");
    }

    public void saveMentionsId(String id) {
        mEditor.putString(TAG_MENTIONS_ID, id);
        mEditor.commit();
    }

    public int getMentionsSize() {
        return mPreferences.getInt(TAG_MENTIONS_SIZE, 0);
    }

    public void saveMentionsSize(int size) {
        mEditor.putInt(TAG_MENTIONS_SIZE, size);
        mEditor.commit();
    }

    public void clearMentions() {
        mEditor.putString(TAG_MENTIONS_ID, "");
        mEditor.putInt(TAG_MENTIONS_SIZE, 0);
        mEditor.commit();
    }

    // TODAY'S CHALLENGE
    public String getTodaysChallengeId() {
        // Today's challenge keeps only the last id, with no count.
        return mPreferences.getString(TAG_TODAYS_CHALLENGE_ID, "");
    }

    public void saveTodaysChallengeId(String id) {
        mEditor.putString(TAG_TODAYS_CHALLENGE_ID, id);
        mEditor.commit();
    }
    public void clearTodaysChallenge() {
        mEditor.putString(TAG_TODAYS_CHALLENGE_ID, "");
        mEditor.commit();
    }

    //DARE ZONE
    public String getDareZoneId() {
        return mPreferences.getString(TAG_DARE_ZONE_ID, "");
    }

    public void saveDareZoneId(String id) {
        mEditor.putString(TAG_DARE_ZONE_ID, id);
        mEditor.commit();
    }
    public int getDareZoneSize() {
        return mPreferences.getInt(TAG_DARE_ZONE_SIZE, 0);
    }

    public void saveDareZoneSize(int size) {
        mEditor.putInt(TAG_DARE_ZONE_SIZE, size);
        mEditor.commit();
    }

    public void clearDareZone() {
        mEditor.putString(TAG_DARE_ZONE_ID, "");
        mEditor.putInt(TAG_DARE_ZONE_SIZE, 0);
        mEditor.commit();
    }

    /**
     * Removes every key in the file, including the video and error-id values, so all getters fall
     * back to their defaults, which is 10 for the error id.
     */
    public void delete() {
        mEditor.clear();
        mEditor.commit();
    }

}
