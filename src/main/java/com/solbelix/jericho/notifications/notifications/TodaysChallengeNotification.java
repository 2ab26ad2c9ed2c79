/*
 * Posts the today's-challenge notification under the fixed id 7; tapping it opens the main
 * activity with a fragment extra naming TodayFragment. createNotification stores the bean id and
 * compares it with the last id kept in NotificationPrefs. It builds and posts only when the two
 * differ, so a repeated delivery shows nothing. The single shared instance keeps the context,
 * manager and id in fields that setSingleNotificationView reads.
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

public class TodaysChallengeNotification {

    public static final String TAG = "TodaysChallengeNotification";
    /**
     * Differs from SolvingNotification's 2, so both can show side by side; notify with 7 replaces
     * only an earlier today's-challenge entry.
     */
    public static final int TAG_NOTIFICATION_ID = 7;

    private static TodaysChallengeNotification INSTANCE = null;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context mContext;

    private String mNotificationId;

    private TodaysChallengeNotification() {
    }

    /**
     * Returns the lazily created shared instance; each createNotification call overwrites its
     * fields.
     */
    public static TodaysChallengeNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TodaysChallengeNotification();
        }
        return INSTANCE;
    }

    public void createNotification(Context context, NotificationBean notification) {
        mContext = context;
        mNotificationId = notification.id;
        // Fetched before the duplicate check, so it is set even when nothing is posted.
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationPrefs prefs = NotificationPrefs.getInstance(mContext);
        String prev = prefs.getTodaysChallengeId();
        // The id is saved before posting, so a second call with the same bean is skipped.
        if (!prev.equals(mNotificationId)) {
            prefs.saveTodaysChallengeId(mNotificationId);
            setSingleNotificationView();
        }
    }

    private void setSingleNotificationView() {
        // The action and the notification_server_id extra travel with the tap; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent.
        Intent notificationIntent = new Intent(mContext, JerichoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("notification_server_id", mNotificationId);
        notificationIntent.putExtra("fragment",
                "TodayFragment");
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        // The millisecond clock is cast to int, keeping only its low 32 bits, and is used as a
        // request code that varies between posts.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
                mContext, requestID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String bigText = mContext.getString(R.string.notification_todays_challenge);
        String smallText = mContext.getString(R.string.notification_todays_challenge_small_text);
        String subText = mContext.getString(R.string.st_pref_notification_7);

        // No action buttons are added, so tapping the body is the only route into the app from
        // this entry.
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(subText)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(pendingDeleteIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigText))
                .setSubText(subText)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        // Replaces the DEFAULT_ALL set above, leaving only the sound and vibration defaults.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());

    }
}
