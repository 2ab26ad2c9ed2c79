/*
 * Posts notifications for finished video uploads. createVideoNotification reads the kind
 * ("solution" or "dare_zone"), the challenge name and the error code from the Bundle and stores
 * them in fields of one shared instance; the view methods read those fields, so it must run before
 * any of them. On success it adds one to the stored counter for that kind in NotificationPrefs
 * and, from the running totals, posts a single, same-kind group, or mixed summary view. All
 * success views reuse id 9, so each replaces the last, and their delete intent broadcasts
 * DELETE_PREFS with id 9, the pair NotificationReceiver matches to clear the video counters. Each
 * failure instead gets a new id from a stored counter starting at 10, so errors pile up
 * separately.
 */
package com.solbelix.jericho.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.CreateChallengeActivity;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.ServiceHelper;

public class VideoNotification {
    public static final String TAG = "VideoNotification";
    /**
     * Used both as the notification id for every success view and as the type id
     * NotificationReceiver.clearPrefs maps to clearVideo.
     */
    public static final int TAG_NOTIFICATION_ID = 9;
    /**
     * One instance is shared by all callers, so its fields carry over from one upload to the next
     * until overwritten.
     */
    private static VideoNotification INSTANCE;
    public static final String KEY_TYPE = "type";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_SOLUTION = "solution";
    public static final String KEY_DARE_ZONE = "dare_zone";
    public static final String KEY_CHALLENGE_NAME = "challenge_name";


    private VideoNotification() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static VideoNotification newInstance() {
        if (INSTANCE == null)
            INSTANCE = new VideoNotification();

        return INSTANCE;
    }

    private Context mContext;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    // detecting changes in the notification while saving in prefs
    private int mSize = 0;
    private String mChallengeName;
    private String mType;
    /**
     * Set only in the error branch and read by getErrorMessage to pick the message.
     */
    private int mErrorCode;

    /**
     * Every call overwrites mContext, mType and mChallengeName before any view method reads them.
     */
    public void createVideoNotification(Context context, Bundle data) {
        mContext = context;
        mType = data.getString(KEY_TYPE);
        mChallengeName = data.getString(KEY_CHALLENGE_NAME);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // SUCCESS marks a successful upload. Bundle.getInt returns 0 for a missing key, so a bundle
        // without error_code takes the error branch.
        if (ServiceHelper.SUCCESS == data.getInt(KEY_ERROR_CODE)) {
            NotificationPrefs preferences = NotificationPrefs.getInstance(mContext);

            // The total is read before the increment below, so adding 1 afterwards gives the new
            // total. Example: stored solution 2, dare zone 0, new "solution" upload: mSize = 2 + 0
            // + 1 = 3, the solution counter is saved as 3, and isGroup(3, 0) is true, so the group
            // view shows 3.
            mSize = preferences.getVideoDareZone() + preferences.getVideoSolution();

            if (KEY_SOLUTION.equals(mType))
                preferences.saveVideoSolution(preferences.getVideoSolution() + 1);  // increase count
            else if (KEY_DARE_ZONE.equals(mType))
                preferences.saveVideoDareZone(preferences.getVideoDareZone() + 1);  // increase count

            // mSize goes up by one even when mType matches neither kind and no counter was saved.
            mSize = mSize + 1;

            // A total of 1 means this is the only upload since the counters were last cleared.
            if (1 == mSize) {

                setSingleNotificationView();

            } else if (isGroup(preferences.getVideoSolution(), preferences.getVideoDareZone())) {

                setGroupNotificationView();

            } else {

                setMultiGroupNotificationView();
            }
        } else {
            // Any code other than SUCCESS, including 0 from a missing key, lands here.
            mErrorCode = data.getInt(KEY_ERROR_CODE);
            setErrorNotificationView();
        }
    }

    // if all of the videos are for solutions or all of the videos are for dare zone challenges
    private boolean isGroup(int videoSolution, int videoDareZone) {
        // Counts how many of the two kinds are non-zero; at most one kind means a group. Example:
        // (2, 0) gives count 1 and true; (2, 1) gives count 2 and false, so the mixed view is
        // used.
        int count = 0;
        if (videoSolution != 0)
            count++;

        if (videoDareZone != 0)
            count++;

        if (count > 1)
            return false;
        else
            return true;
    }

    private void setSingleNotificationView() {
        // The tap target is the main activity; the DELETE_PREFS action and id 9 travel with it as
        // extras.
        Intent intent = new Intent(mContext, JerichoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(NotificationReceiver.TAG_DELETE_PREFS);
        intent.putExtra(NotificationReceiver.TAG_NOTIFICATION_APP_ID, VideoNotification.TAG_NOTIFICATION_ID);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the matching PendingIntent and updates
        // its extras, rather than making a new one.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i = new Intent();
        i.setAction(NotificationReceiver.TAG_DELETE_PREFS);
        i.putExtra(NotificationReceiver.TAG_NOTIFICATION_APP_ID, VideoNotification.TAG_NOTIFICATION_ID);
        // Casting the millisecond clock to int wraps it into int range; it serves as a request
        // code so each delete PendingIntent is distinct.
        int id = (int) System.currentTimeMillis();
        // Broadcast when the user swipes the notification away.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        String bigDescription = mContext.getString(R.string.video_uploaded);
        // The subtitle names the kind of this upload; it defaults to solution unless mType is dare
        // zone.
        String subText = mContext.getString(R.string.solution_challenge);
        if (KEY_DARE_ZONE.equals(mType))
            subText = mContext.getString(R.string.dare_zone_challenge);

        mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(mChallengeName)
                        .setContentText(bigDescription)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setDeleteIntent(deleteIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(bigDescription))
                        .setSubText(subText)
                        .setAutoCancel(true);

        // getColor(int, Theme) exists only from API 23 (M); older devices take the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        else
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));

        mBuilder.setContentIntent(pIntent);

        mBuilder.setTicker(mContext.getString(R.string.video_upload));
        // This replaces the DEFAULT_ALL set in the chain above, leaving sound and vibration as the
        // defaults.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Id 9 replaces any earlier success notification from this class.
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Used when every counted upload is of one kind. The text is the total plus a plural string;
     * for example, mSize 3 gives "3 " followed by R.string.videos_uploaded.
     */
    private void setGroupNotificationView() {
        Intent intent = new Intent(mContext, JerichoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(NotificationReceiver.TAG_DELETE_PREFS);
        intent.putExtra(NotificationReceiver.TAG_NOTIFICATION_APP_ID, VideoNotification.TAG_NOTIFICATION_ID);

        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i = new Intent();
        i.setAction(NotificationReceiver.TAG_DELETE_PREFS);
        i.putExtra(NotificationReceiver.TAG_NOTIFICATION_APP_ID, VideoNotification.TAG_NOTIFICATION_ID);
        int id = (int) System.currentTimeMillis();
        PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        String bigDescription = Integer.toString(mSize) + " " + mContext.getString(R.string.videos_uploaded);
        // The subtitle follows the kind of the newest upload, which in a group is the only kind
        // counted.
        String subText = mContext.getString(R.string.solution_challenge);
        if (KEY_DARE_ZONE.equals(mType))
            subText = mContext.getString(R.string.dare_zone_challenge);

        mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(mChallengeName)
                        .setContentText(bigDescription)
                        .setDeleteIntent(deleteIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(bigDescription))
                        .setSubText(subText)
                        .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        else
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));


        mBuilder.setContentIntent(pIntent);

        mBuilder.setTicker(mContext.getString(R.string.video_upload));
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Used when both kinds are present. The title carries the total, and getBigViewText gives the
     * per-kind breakdown in the expanded view.
     */
    private void setMultiGroupNotificationView() {
        Intent intent = new Intent(mContext, JerichoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(NotificationReceiver.TAG_DELETE_PREFS);
        intent.putExtra(NotificationReceiver.TAG_NOTIFICATION_APP_ID, VideoNotification.TAG_NOTIFICATION_ID);

        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i = new Intent();
        i.setAction(NotificationReceiver.TAG_DELETE_PREFS);
        i.putExtra(NotificationReceiver.TAG_NOTIFICATION_APP_ID, VideoNotification.TAG_NOTIFICATION_ID);
        int id = (int) System.currentTimeMillis();
        PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(Integer.toString(mSize) + " " + mContext.getString(R.string.videos_uploaded))
                        .setContentText(mContext.getString(R.string.video_upload))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setDeleteIntent(deleteIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(getBigViewText()))
                        .setSubText(mContext.getString(R.string.app_name))
                        .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        else
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));


        mBuilder.setContentIntent(pIntent);

        mBuilder.setTicker(mContext.getString(R.string.video_upload));
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Does not touch the success counters, so a failed upload never changes the summary views.
     */
    private void setErrorNotificationView() {
        NotificationPrefs prefs = NotificationPrefs.getInstance(mContext);
        int errorNotificationId = prefs.getLastErrorNotificationId();

        // A stored value of 0 becomes 1 and is moved to 10 below; later calls give 11, 12, and so
        // on.
        ++errorNotificationId;

        if (errorNotificationId == 1) {  // ids 1 to 9 are used by the other notifications
            errorNotificationId = 10;
        }

        // The id is saved before posting, so the next error gets the next id.
        prefs.saveErrorNotificationId(errorNotificationId);

        String subText = mContext.getString(R.string.solution_challenge);
        if (KEY_DARE_ZONE.equals(mType))
            subText = mContext.getString(R.string.dare_zone_challenge);

        Intent intent;
        // Dare-zone failures open the challenge-creation screen; all others open the main
        // activity.
        if (KEY_DARE_ZONE.equals(mType))
            intent = new Intent(mContext, CreateChallengeActivity.class);
        else
            intent = new Intent(mContext, JerichoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(NotificationReceiver.TAG_DELETE_PREFS);
        intent.putExtra(NotificationReceiver.TAG_NOTIFICATION_APP_ID, VideoNotification.TAG_NOTIFICATION_ID);

        // This builder sets no delete intent, so dismissing an error sends no clear broadcast.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(mContext.getString(R.string.error_video_not_uploaded))
                        .setContentText(getErrorMessage())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(mChallengeName + "\n" + getErrorMessage()))
                        .setSubText(subText)
                        .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        else
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));


        mBuilder.setContentIntent(pIntent);

        mBuilder.setTicker(mContext.getString(R.string.error_video_not_uploaded));
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // A fresh id per error keeps earlier error notifications from being replaced.
        mNotificationManager.notify(errorNotificationId, mBuilder.build());
    }

    /**
     * Reads both counters from NotificationPrefs after this upload's increment. Each count gets a
     * singular string when it is 1 and a plural one otherwise. The kind of the newest upload is
     * listed first. Example: solution 2, dare zone 1, mType "solution" gives "2 " plus the plural
     * solution string, a newline, then "1 " plus the singular dare-zone string. Returns null when
     * mType is neither kind.
     */
    private String getBigViewText() {
        NotificationPrefs preferences = NotificationPrefs.getInstance(mContext);
        String dareZone = Integer.toString(preferences.getVideoDareZone()) + " ";
        String solution = Integer.toString(preferences.getVideoSolution()) + " ";

        if (preferences.getVideoDareZone() == 1)
            dareZone += mContext.getString(R.string.video_uploaded_dare_zone);
        else
            dareZone += mContext.getString(R.string.videos_uploaded_dare_zone);

        if (preferences.getVideoSolution() == 1)
            solution += mContext.getString(R.string.video_uploaded_solution);
        else
            solution += mContext.getString(R.string.videos_uploaded_solution);

        if (KEY_SOLUTION.equals(mType))
            return solution + "\n" + dareZone;
        else if (KEY_DARE_ZONE.equals(mType))
            return dareZone + "\n" + solution;
        else
            return null;
    }

    /**
     * Maps mErrorCode to a string resource; a code not listed returns "", leaving the content text
     * empty.
     */
    private String getErrorMessage() {

        if (ErrorCodes.ERROR_CHALLENGE_ALREADY_SOLVED == mErrorCode) return mContext.getString(R.string.error_challenge_already_solved);
        else if (ErrorCodes.ERROR_CHALLENGE_NOT_ENOUGH_CHALLENGES_SOLVED == mErrorCode) return mContext.getString(R.string.error_challenge_no_solved);
        else if (ErrorCodes.ERROR_CHALLENGE_NO_DARE_USERS == mErrorCode) return mContext.getString(R.string.error_challenge_no_dare_users);
        else if (ErrorCodes.ERROR_CHALLENGE_DARE_USER_NUMBER == mErrorCode) return mContext.getString(R.string.error_challenge_dare_user_number);
        else if (ErrorCodes.ERROR_CHALLENGE_DARE_ONE_PER_DAY == mErrorCode) return mContext.getString(R.string.error_challenge_dare_one_per_day);
        else if (ErrorCodes.ERROR_CHALLENGE_USER_NOT_EXISTS == mErrorCode) return mContext.getString(R.string.error_challenge_user_not_exist);
        else if (ErrorCodes.ERROR_CHALLENGE_USER_MUST_FOLLOW == mErrorCode) return mContext.getString(R.string.error_challenge_user_must_follow);
        else if (ErrorCodes.ERROR_CHALLENGE_CANNOT_YOURSELF == mErrorCode) return mContext.getString(R.string.error_challenge_cannot_yourself);
        else if (ErrorCodes.ERROR_SOLUTION_MAX_TEXT == mErrorCode) return mContext.getString(R.string.error_challenge_max_text);
        else if (ErrorCodes.ERROR_CHALLENGE_NOT_OFFERED_TODAY == mErrorCode) return mContext.getString(R.string.error_challenge_not_offered_today);
        else if (ErrorCodes.ERROR_SOLUTION_IMAGE_REQUIRED == mErrorCode) return mContext.getString(R.string.error_solution_image_required);
        else if (ErrorCodes.ERROR_SOLUTION_VIDEO_REQUIRED == mErrorCode) return mContext.getString(R.string.error_solution_video_required);
        else if (ErrorCodes.ERROR_CHALLENGE_INVALID_VIDEO == mErrorCode) return mContext.getString(R.string.error_challenge_invalid_video);
        else if (ErrorCodes.ERROR_CHALLENGE_CANNOT_SOLVE_TODAY == mErrorCode) return mContext.getString(R.string.error_challenge_cannot_solve_today);
        else if (ErrorCodes.ERROR_USER_NOT_ACTIVE == mErrorCode) return mContext.getString(R.string.error_user_not_active);

        return "";
    }
}
