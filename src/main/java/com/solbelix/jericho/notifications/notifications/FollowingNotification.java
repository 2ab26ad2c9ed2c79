/*
 * Turns each incoming follow notification from the server into one Android status-bar notification
 * that grows from a single follower to a summary of several. createNotification drops repeats by
 * comparing against the notification id and user id stored in NotificationPrefs. It then raises a
 * follower count that is also kept there, and that count chooses the single or group view. Both
 * views post under TAG_NOTIFICATION_ID, so each new post replaces the one already shown. The
 * shared instance keeps the context, manager and bean values in fields that the view methods read,
 * so those methods only work after createNotification has filled them.
 */
package com.solbelix.jericho.notifications.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.friends.FollowerActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.BeanUtils;

public class FollowingNotification {

    public static final String TAG = "FollowingNotification";

    /**
     * Notification id given to NotificationManager.notify and also put as the notification_app_id
     * extra on the content and delete intents.
     */
    public static final int TAG_NOTIFICATION_ID = 1;

    /**
     * Shared instance handed out by newInstance; values left in its fields by one
     * createNotification call stay there until the next call overwrites them.
     */
    private static FollowingNotification INSTANCE = null;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context mContext;

    /**
     * Per-call copy of the follower count persisted in NotificationPrefs; the view methods and
     * getBigViewText build their texts from it.
     */
    private int mSize = 0;
    private String mNotificationId;
    private String mUserId;
    private String mUserName;

    private FollowingNotification() {
    }

    /**
     * Returns the one shared instance and creates it on the first call, so every caller works on
     * the same fields.
     */
    public static FollowingNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FollowingNotification();
        }
        return INSTANCE;
    }

    public void createNotification(Context context, NotificationBean notificationBean) {
        mContext = context;
        mNotificationId = notificationBean.id;
        mUserId = notificationBean.user.id;
        mUserName = BeanUtils.getName(notificationBean.user);

        NotificationPrefs prefs = NotificationPrefs.getInstance(mContext);
        String sp_id = prefs.getFollowingId();
        String sp_userId = prefs.getFollowingUserId();


        // Only the latest id and user id are stored, so a second follow from the same user
        // straight after the first is dropped even when it carries a new id.
        if (sp_id.equals(mNotificationId) || sp_userId.equals(mUserId)) {
            // skip a notification that was already shown, or one from the same user as the last one
            return;
        }

        // save notification id and userId in preferences so that you avoid its replication
        prefs.saveFollowingId(mNotificationId);
        prefs.saveFollowingUserId(mUserId);

        // The count lives in preferences rather than only in mSize, so it carries over between
        // calls; for example, a stored 1 becomes 2 here and the group view is chosen.
        mSize = prefs.getFollowingSize();
        mSize++;
        prefs.saveFollowingSize(mSize);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only the first follower in a run gets the single view; any count above one switches to
        // the summary.
        if (mSize == 1) {
            setSingleNotificationView();
        } else {
            setGroupNotificationView();
        }
    }

    private void setSingleNotificationView() {
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(mContext, ProfileActivity.class);
        // The DELETE_PREFS action and notification_app_id extra go on the content intent as well
        // as the delete intent, so both tapping and dismissing carry the same markers.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        resultIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        resultIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        resultIntent.putExtra("notification_server_id", mNotificationId);
        resultIntent.putExtra("id", mUserId);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras with these, so a tap opens the newest follower's profile.
        @SuppressWarnings("ResourceType") PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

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

        String longText = mUserName + " " + mContext.getString(R.string.notification_following_started);
        // With mSize 1 this reads "1 " followed by the first small-text string.
        String shortText = Integer.toString(mSize) + " " + mContext.getString(R.string.notification_following_small_text_1);
        String appName = mContext.getString(R.string.st_pref_notification_1);

        // build notification
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mUserName)
                .setContentText(shortText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(longText))
                .setSubText(appName)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(longText);
        // Replaces the DEFAULT_ALL set in the chain above, so only the sound and vibration
        // defaults apply.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Sets an ID for the notification
        // you can update the notification later on.
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    private void setGroupNotificationView() {

        // The group view opens the signed-in user's own follower list, using the id from
        // SessionManager rather than the id of the latest follower.
        String notificationUserId = SessionManager.getInstance(mContext).getUserID();

        Intent notificationIntent = new Intent(mContext, FollowerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("action", "get_users_followers");
        notificationIntent.putExtra("id", notificationUserId);

        @SuppressWarnings("ResourceType") PendingIntent notificationPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // delete intent
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);

        Long tsLong = System.currentTimeMillis();
        int requestId = tsLong.intValue();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String longText = getBigViewText();
        // With mSize 3 this gives "3 " followed by the second small-text string.
        String shortText = Integer.toString(mSize) + " " + mContext.getString(R.string.notification_following_small_text_2);
        String appName = mContext.getString(R.string.st_pref_notification_1);

        // build notification
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(appName)
                .setContentText(shortText)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(longText))
                .setSubText(appName)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(notificationPendingIntent);
        mBuilder.setTicker(longText);
        // The group builder sets no defaults in its chain, so this line alone gives it sound and
        // vibration.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Sets an ID for the notification, so it can be updated
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Names the latest follower and counts the rest. With mSize 2 the text is the name, the "and"
     * string, "1" and the singular "other" string; with mSize 4 it uses "3" and the plural string.
     * It is called only from the group view, so mSize is at least 2 here.
     */
    private String getBigViewText() {
        String bigViewText = mUserName + " " + mContext.getString(R.string.and) + " " + (mSize-1) + " ";
        if (mSize == 2) {
            bigViewText += mContext.getString(R.string.other);
        } else {
            bigViewText += mContext.getString(R.string.others);
        }

        bigViewText += " " + mContext.getString(R.string.notification_following_started);

        return bigViewText;
    }
}
