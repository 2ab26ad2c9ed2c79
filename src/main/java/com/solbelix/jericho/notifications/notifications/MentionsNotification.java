/*
 * Posts an Android notification for mentions received from the server, keeping one status-bar
 * entry that switches from a single mention to a count once more arrive. createNotification copies
 * the bean's id, user name, solution id, challenge name and model into fields. It skips an id
 * equal to the last one stored in NotificationPrefs, then stores the new id and raises the
 * persisted mention count. A count of one builds the single view, whose tap target and text depend
 * on whether the mention was in a comment or a solution; higher counts build the group view. Both
 * views post under TAG_NOTIFICATION_ID, so each post replaces the one before, and both rely on
 * fields that createNotification has set.
 */
package com.solbelix.jericho.notifications.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.CommentsActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.utils.BeanUtils;

public class MentionsNotification {

    public static final String TAG = "MentionsNotification";

    /**
     * Also the notification_app_id extra put on every intent below.
     */
    public static final int TAG_NOTIFICATION_ID = 6;
    /**
     * Values of the bean's model field that the single view and getBigViewText compare against.
     * Any other value sends the tap to the solution and leaves the expanded text empty.
     */
    public static final int MODEL_SOLUTION = 2;
    public static final int MODEL_COMMENT = 4;

    /**
     * Shared instance handed out by newInstance; values left in its fields by one
     * createNotification call stay there until the next call overwrites them.
     */
    private static MentionsNotification INSTANCE = null;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context mContext;

    /**
     * Per-call copy of the mention count persisted in NotificationPrefs; the view methods build
     * their texts from it.
     */
    private int mSize = 0;
    private String mNotificationId;
    private String mUserName;
    private int mSolutionId;
    private String mChallengeName;
    private int mModel;

    private MentionsNotification() {
    }

    /**
     * Returns the one shared instance and creates it on the first call, so every caller works on
     * the same fields.
     */
    public static MentionsNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MentionsNotification();
        }
        return INSTANCE;
    }

    public void createNotification(Context context, NotificationBean notificationBean) {
        mContext = context;
        mNotificationId = notificationBean.id;
        mUserName = BeanUtils.getName(notificationBean.user);
        mSolutionId = notificationBean.solutionId;
        mChallengeName = notificationBean.challengeName;
        mModel = notificationBean.model;

        NotificationPrefs prefs = NotificationPrefs.getInstance(mContext);
        String sp_id = prefs.getMentionsId();

        // Only the last id is kept, so a repeat is caught only when it directly follows itself; an
        // id seen two notifications earlier counts again.
        if (sp_id.equals(mNotificationId)) {
            // avoid replication of the notification in case the server returns multiple times the same one
            return;
        }

        // save notification id in preferences so that you avoid its replication
        prefs.saveMentionsId(mNotificationId);

        // A stored 0 becomes 1 and picks the single view; a stored 1 becomes 2 and picks the group
        // view.
        mSize = prefs.getMentionsSize();
        mSize++;
        prefs.saveMentionsSize(mSize);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mSize == 1) {
            setSingleNotificationView();
        } else {
            setGroupNotificationView();
        }
    }

    private void setSingleNotificationView() {
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent;

        // if user was mentioned in a comment, then go directly to the comments
        if (MODEL_COMMENT == mModel) {
            resultIntent = new Intent(mContext, CommentsActivity.class);
            resultIntent.putExtra("solution_id", mSolutionId);
            resultIntent.putExtra("comment", 1);
            resultIntent.putExtra("comments_no", 0);
        } else { // otherwise go directly to the solution
            resultIntent = new Intent(mContext, SolutionActivity.class);
            resultIntent.putExtra("solution_id", mSolutionId);
        }
        // Set after the branch so that either target gets the same flags, action and notification
        // ids.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        resultIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        resultIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        resultIntent.putExtra("notification_server_id", mNotificationId);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras. Intents are matched on component and action but not on extras, so this one,
        // which carries the DELETE_PREFS action, stays separate from the plain solution and
        // comment intents below.
        @SuppressWarnings("ResourceType") PendingIntent commentPendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // go to solution
        Intent viewSolutionIntent = new Intent(mContext, SolutionActivity.class);
        viewSolutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        viewSolutionIntent.putExtra("solution_id", mSolutionId);
        // Both action buttons are added whatever the model is, so a comment mention still offers
        // the solution, and a solution mention still offers its comments.
        @SuppressWarnings("ResourceType") PendingIntent viewSolutionPendingIntent = PendingIntent.getActivity(mContext, 0, viewSolutionIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // view comments
        Intent viewCommentsIntent = new Intent(mContext, CommentsActivity.class);
        viewCommentsIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        viewCommentsIntent.putExtra("solution_id", mSolutionId);
        viewCommentsIntent.putExtra("comment", 1);
        viewCommentsIntent.putExtra("comments_no", 0);
        @SuppressWarnings("ResourceType") PendingIntent viewCommentsPendingIntent = PendingIntent.getActivity(mContext, 0, viewCommentsIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // delete intent
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);

        // The current time cut to an int gives the delete PendingIntent a new request code on each
        // post, so it is created fresh instead of being matched to an earlier one.
        Long tsLong = System.currentTimeMillis();
        int requestId = tsLong.intValue();
        // Sent as a broadcast when the user clears the notification.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // For a model that is neither comment nor solution this is empty, so the expanded text and
        // the ticker are blank.
        String longText = getBigViewText();
        // With mSize 1 this reads "1 " followed by the first small-text string.
        String shortText = Integer.toString(mSize) + " " + mContext.getString(R.string.notification_mentioned_small_text_1);
        String appName = mContext.getString(R.string.st_pref_notification_6);

        // build notification
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appName)
                .setContentText(shortText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(longText))
                .setSubText(appName)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string.view_solution), viewSolutionPendingIntent)
                .addAction(R.drawable.notification_comment_icon, mContext.getString(R.string.view_comments), viewCommentsPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(commentPendingIntent);
        mBuilder.setTicker(longText);
        // Replaces the DEFAULT_ALL set in the chain above, so only the sound and vibration
        // defaults apply.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Sets an ID for the notification, so it can be updated
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    private void setGroupNotificationView() {

        // The group tap opens the main activity with a fragment extra instead of a single
        // solution.
        Intent notificationIntent = new Intent(mContext, JerichoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("fragment", "HomeFragment");

        @SuppressWarnings("ResourceType") PendingIntent notificationPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // view challenge
        Intent viewSolutionIntent = new Intent(mContext, SolutionActivity.class);
        viewSolutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        viewSolutionIntent.putExtra("solution_id", mSolutionId);
        // The buttons still use mSolutionId, the solution of the mention that caused this update.
        PendingIntent viewSolutionPendingIntent = PendingIntent.getActivity(mContext, 0, viewSolutionIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // view comments
        Intent viewCommentsIntent = new Intent(mContext, CommentsActivity.class);
        viewCommentsIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        viewCommentsIntent.putExtra("solution_id", mSolutionId);
        viewCommentsIntent.putExtra("comment", 1);
        viewCommentsIntent.putExtra("comments_no", 0);
        PendingIntent viewCommentsPendingIntent = PendingIntent.getActivity(mContext, 0, viewCommentsIntent,PendingIntent.FLAG_UPDATE_CURRENT);


        // delete intent
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);

        Long tsLong = System.currentTimeMillis();
        int requestId = tsLong.intValue();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // With mSize 5 this gives the "you have" string, then "5", then the mentions string.
        String longText = mContext.getString(R.string.you_have) + " " + mSize + " " + mContext.getString(R.string.notification_mentions);
        String shortText = Integer.toString(mSize) + " " + mContext.getString(R.string.notification_mentioned_small_text_2);
        String appName = mContext.getString(R.string.st_pref_notification_6);

        // build notification
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appName)
                .setContentText(shortText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(longText))
                .setSubText(appName)
                .addAction(R.drawable.notification_challenge_icon, mContext.getString(R.string.view_challenge), viewSolutionPendingIntent)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string.view_solutions), viewCommentsPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(notificationPendingIntent);
        mBuilder.setTicker(longText);
        // Replaces the DEFAULT_ALL set in the chain above, so only the sound and vibration
        // defaults apply.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Sets an ID for the notification, so it can be updated
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Builds the expanded text from the model. A comment mention gives the name followed by the
     * comment-mention string. A solution mention gives the name, the solution-mention string, the
     * challenge name and the solution string. Any other model returns the empty start value.
     */
    private String getBigViewText() {
        String bigViewText = "";

        if (MODEL_COMMENT == mModel) {
            bigViewText = mUserName + " " + mContext.getString(R.string.notification_mentioned_comment);
        } else if (MODEL_SOLUTION == mModel) {
            bigViewText = mUserName + " " + mContext.getString(R.string.notification_mentioned_solution) + " " + mChallengeName + " " + mContext.getString(R.string.solution);
        }

        return bigViewText;
    }
}
