/*
 * Posts one status-bar notification that reports a user and a challenge, and skips a server id
 * equal to the last one stored in NotificationPrefs. createNotification fills the shared
 * instance's fields, increments a persisted count and picks a view. The first event names the user
 * and the challenge; later ones show only the count. Both views open the main activity with a
 * DareZoneFragment extra and post under one fixed id, so a later post replaces the earlier one.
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
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.utils.BeanUtils;

public class DareZoneNotification {
    public static final String            TAG                 = "DareZoneNotification";
    /**
     * Shared by both views, so the group view replaces the single view in the status bar instead
     * of appearing beside it.
     */
    public static final int               TAG_NOTIFICATION_ID = 8;
    private static      DareZoneNotification INSTANCE            = null;
    private             NotificationCompat.Builder mBuilder;
    private             NotificationManager mNotificationManager;
    private             Context             mContext;
    /**
     * Working copy of the persisted count; the value saved in NotificationPrefs is what carries it
     * from call to call.
     */
    private             int                 mSize               = 0;
    private             String              mNotificationId;
    private             String              mUserName;
    private             String              mChallengeName;

    private DareZoneNotification() {
    }

    /**
     * Lazily creates the one shared instance. createNotification overwrites its fields on every
     * call before either view reads them.
     */
    public static DareZoneNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DareZoneNotification();
        }
        return INSTANCE;
    }

    /**
     * Shows the notification unless it was already shown for this server id.
     */
    public void createNotification(Context context, NotificationBean notification) {
        mContext = context;
        mNotificationId = notification.id;
        // Only the single view's text uses the user name and challenge name.
        mUserName = BeanUtils.getName(notification.user);
        mChallengeName = notification.challengeName;
        NotificationPrefs notificationPrefs = NotificationPrefs.getInstance(mContext);
        String dareZoneId = notificationPrefs.getDareZoneId();
        // Only the last id is stored. An id repeated immediately is ignored, but ids A, B, A count
        // A twice.
        if (!dareZoneId.equals(mNotificationId)) {
            notificationPrefs.saveDareZoneId(mNotificationId);
            mSize = notificationPrefs.getDareZoneSize();
            // Never reset in this class. Example: a stored 2 becomes 3, which is saved and then
            // selects the group view.
            mSize++;
            notificationPrefs.saveDareZoneSize(mSize);
            // Must be set before either view method runs, since both post through it.
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mSize == 1) {
                setSingleNotificationView();
            } else {
                setGroupNotificationView();
            }
        }
    }

    /**
     * 设置当前的通知栏显示状态
     */
    private void setSingleNotificationView() {
        Intent notificationIntent = new Intent(mContext, JerichoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        // Only the single view attaches the server id; the group view leaves it out.
        notificationIntent.putExtra("notification_server_id", mNotificationId);
        notificationIntent.putExtra("fragment", "DareZoneFragment");
        // Both views build an intent with the same component and action and use request code 0, so
        // they share one PendingIntent. Each post under FLAG_UPDATE_CURRENT replaces its extras,
        // which is why the group view's tap no longer carries notification_server_id.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        // The low 32 bits of the clock give a request code that changes between posts, so each
        // dismissal broadcast gets a new PendingIntent rather than updating the previous one.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestID, deleteIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        String bigText = mUserName + " " + mContext.getString(R.string.notification_dare_zone_nominated) + " " +
                mChallengeName + " " + mContext.getString(R.string.challenge);
        // mSize is 1 on this path, so the text starts with 1.
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string
                .notification_dare_zone_small_text_1);
        String subText = mContext.getString(R.string.st_pref_notification_8);
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(subText)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSubText(subText)
                .setAutoCancel(true);

        // The Theme overload of getColor needs API 23 (M); older releases use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        // Replaces the DEFAULT_ALL from the chain, so only the sound and vibration defaults apply.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * 设置通知为分组类型时的通知栏显示
     */
    private void setGroupNotificationView() {
        Intent notificationIntent = new Intent(mContext, JerichoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("fragment", "DareZoneFragment");
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestID, deleteIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        // No names, only the count. With mSize 3 it reads you_have, 3,
        // notification_dare_zone_nominations, separated by spaces.
        String bigText = mContext.getString(R.string.you_have) + " " + mSize + " " + mContext.getString(R.string
                .notification_dare_zone_nominations);
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string
                .notification_dare_zone_small_text_2);
        String subText = mContext.getString(R.string.st_pref_notification_8);
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(subText)
                .setContentText(smallText)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSubText(subText)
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
        // Sets the defaults here even though this builder chain sets none, so both views end with
        // the same sound and vibration.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

}
