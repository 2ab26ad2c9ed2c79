/*
 * Posts one status-bar notification about new comments and picks one of three layouts. The choice
 * depends on how many new comments have arrived and whether they all concern the same solution.
 * createNotification skips a server id equal to the last stored one, then updates three values in
 * NotificationPrefs: the last id, a running count and the last solution id. The first comment gets
 * a view naming the commenter. Later comments on the same solution get a per-solution summary
 * while the stored group flag holds, and otherwise a general summary that opens the home screen.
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

public class CommentingNotification {
    public static final String TAG                  = "CommentingNotification";
    /**
     * Fixed id for all three layouts, so each post replaces the comment notification already
     * showing rather than stacking a new one.
     */
    public static final int    TAG_NOTIFICATION_ID  = 4;
    private static      CommentingNotification INSTANCE = null;
    private             NotificationCompat.Builder mBuilder;
    private             NotificationManager mNotificationManager;
    private             Context             mContext;
    /**
     * Working copy of the persisted comment count. It is reloaded from NotificationPrefs on each
     * new notification and then saved back.
     */
    private             int                 mSize    = 0;
    private             String              mNotificationId;
    private             String              mUserName;
    /**
     * Solution of the latest comment. It feeds the intent extras and is compared with the
     * previously stored solution id to decide grouping.
     */
    private             int                 mSolutionId;
    private             String              mChallengeName;

    private CommentingNotification() {
    }

    /**
     * Lazily creates the one shared instance. Each createNotification call overwrites all state
     * fields before any view method reads them.
     */
    public static CommentingNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CommentingNotification();
        }
        return INSTANCE;
    }

    /**
     * 创建通知栏
     */
    public void createNotification(Context context, NotificationBean notification) {
        mContext = context;
        mNotificationId = notification.id;
        // The commenter's display name; only the single view's text uses it.
        mUserName = BeanUtils.getName(notification.user);
        mSolutionId = notification.solutionId;
        mChallengeName = notification.challengeName;
        NotificationPrefs notificationPrefs = NotificationPrefs.getInstance(mContext);
        String commentId = notificationPrefs.getCommentingId();
        // Only the last id is kept. An id repeated immediately is dropped, but ids A, B, A count A
        // twice.
        if (!commentId.equals(mNotificationId)) {
            notificationPrefs.saveCommentingId(mNotificationId);
            mSize = notificationPrefs.getCommentingSize();
            // The count only grows in this class. Example: a stored 1 becomes 2, which sends
            // control past the single view to the grouping check.
            mSize++;
            notificationPrefs.saveCommentingSize(mSize);
            // The previous solution id has to be read before the new one is saved. If these two
            // lines were swapped, isGroup would always see equal ids.
            int previousSolutionId = notificationPrefs.getCommentingSolutionId();
            notificationPrefs.saveCommentingSolutionId(mSolutionId);
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first comment never reaches isGroup, so the flag is neither read nor cleared.
            // Example: count 2, flag true, previous solution 12 and new 12 give the group view; a
            // new solution 15 instead clears the flag and gives the multi view.
            if (mSize == 1) {
                setSingleNotificationView();
            } else if (isGroup(previousSolutionId, mSolutionId, notificationPrefs.getCommentingIsGroup())) {
                setGroupNotificationView();
            } else {
                setMultiGroupNotificationView();
            }
        }
    }

    /**
     * Still a group only while all comments belong to the same solution;
     * otherwise the stored group flag is cleared.
     */
    private boolean isGroup(int previousSolutionId, int newSolutionId, boolean isGroup) {
        // Checked first, so a flag that is already cleared returns without touching prefs.
        if (!isGroup) {
            return false;
        } else if (previousSolutionId != newSolutionId) {
            NotificationPrefs notificationPrefs = NotificationPrefs.getInstance(mContext);
            notificationPrefs.saveCommentingIsGroup(false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 设置当前的通知栏显示状态
     */
    private void setSingleNotificationView() {
        Intent notificationIntent = new Intent(mContext, CommentsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The component is explicit, so this action does not choose the activity. It does make
        // this intent differ from commentsIntent below under Intent.filterEquals. Both use request
        // code 0, so without the action FLAG_UPDATE_CURRENT would make the two share one
        // PendingIntent.
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("notification_server_id", mNotificationId);
        notificationIntent.putExtra("solution_id", mSolutionId);
        // The comment value 1 and comments_no value 0 are passed unchanged to CommentsActivity;
        // every comments intent in this class repeats the same pair.
        notificationIntent.putExtra("comment", 1);
        notificationIntent.putExtra("comments_no", 0);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent solutionIntent = new Intent(mContext, SolutionActivity.class);
        solutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        solutionIntent.putExtra("solution_id", mSolutionId);
        // Its component differs from the other two intents, so it gets its own PendingIntent
        // despite the shared request code 0. FLAG_UPDATE_CURRENT swaps in the newest solution_id
        // when any layout re-posts.
        PendingIntent solutionPendingIntent = PendingIntent.getActivity(mContext, 0, solutionIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
        commentsIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        commentsIntent.putExtra("solution_id", mSolutionId);
        commentsIntent.putExtra("comment", 1);
        commentsIntent.putExtra("comments_no", 0);
        PendingIntent commentsPendingIntent = PendingIntent.getActivity(mContext, 0, commentsIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        // A clock-derived request code gives each dismissal broadcast a fresh PendingIntent rather
        // than updating the previous one.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestID, deleteIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        // Only this layout names the commenter. mSize is 1 on this path, so smallText begins with
        // 1.
        String bigText = mUserName + " " + mContext.getString(R.string.commented) + " " + mChallengeName + " " +
                mContext.getString(R.string.solution);
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string
                .notification_commenting_small_text_1);
        String subText = mContext.getString(R.string.st_pref_notification_4);
        // Titled with the challenge name; the multi view uses the category text from subText
        // instead.
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mChallengeName)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSubText(subText)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string
                        .view_solution), solutionPendingIntent)
                .addAction(R.drawable.notification_comment_icon, mContext.getString(R.string
                        .view_comments), commentsPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        // Replaces the DEFAULT_ALL set in the chain, so only the sound and vibration defaults take
        // effect.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }


    /**
     * 设置通知为分组类型时的通知栏显示
     */
    private void setGroupNotificationView() {
        // Same tap target and action as the single view, but it carries no notification_server_id.
        // Because it matches that intent under filterEquals, the shared PendingIntent loses that
        // extra when this view posts.
        Intent notificationIntent = new Intent(mContext, CommentsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("solution_id", mSolutionId);
        notificationIntent.putExtra("comment", 1);
        notificationIntent.putExtra("comments_no", 0);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent solutionIntent = new Intent(mContext, SolutionActivity.class);
        solutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        solutionIntent.putExtra("solution_id", mSolutionId);
        PendingIntent solutionPendingIntent = PendingIntent.getActivity(mContext, 0, solutionIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
        commentsIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        commentsIntent.putExtra("solution_id", mSolutionId);
        commentsIntent.putExtra("comment", 1);
        commentsIntent.putExtra("comments_no", 0);
        PendingIntent commentsPendingIntent = PendingIntent.getActivity(mContext, 0, commentsIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestID, deleteIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        // With mSize 4 and a challenge named Maze, this reads you_have, 4, new_comments_on, Maze
        // and solution, separated by spaces.
        String bigText = mContext.getString(R.string.you_have) + " " + mSize + " " + mContext.getString(R.string
                .new_comments_on) + " " + mChallengeName + " " + mContext.getString(R.string.solution);
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string
                .notification_commenting_small_text_2);
        String subText = mContext.getString(R.string.st_pref_notification_4);
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mChallengeName)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSubText(subText)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string
                        .view_solution), solutionPendingIntent)
                .addAction(R.drawable.notification_comment_icon, mContext.getString(R.string
                        .view_comments), commentsPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * 设置通知为多类型时的通知栏显示
     */
    private void setMultiGroupNotificationView() {
        // Comments counted here may span solutions, so the tap opens the main activity with a
        // fragment extra of HomeFragment instead of one solution's comments.
        Intent notificationIntent = new Intent(mContext, JerichoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("fragment", "HomeFragment");
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent solutionIntent = new Intent(mContext, SolutionActivity.class);
        solutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The action buttons still point at mSolutionId, which is the solution of the newest
        // comment only.
        solutionIntent.putExtra("solution_id", mSolutionId);
        PendingIntent solutionPendingIntent = PendingIntent.getActivity(mContext, 0, solutionIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent commentsIntent = new Intent(mContext, CommentsActivity.class);
        commentsIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        commentsIntent.putExtra("solution_id", mSolutionId);
        commentsIntent.putExtra("comment", 1);
        commentsIntent.putExtra("comments_no", 0);
        PendingIntent commentsPendingIntent = PendingIntent.getActivity(mContext, 0, commentsIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestID, deleteIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        // Names no challenge, since the counted comments need not share one. With mSize 5 it reads
        // you_have, 5, new_comments.
        String bigText = mContext.getString(R.string.you_have) + " " + mSize + " " + mContext.getString(R.string
                .new_comments);
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string
                .notification_commenting_small_text_2);
        String subText = mContext.getString(R.string.st_pref_notification_4);
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(subText)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSubText(subText)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string
                        .view_solution), solutionPendingIntent)
                .addAction(R.drawable.notification_comment_icon, mContext.getString(R.string
                        .view_comments), commentsPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }
}
