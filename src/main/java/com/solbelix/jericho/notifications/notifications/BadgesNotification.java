/*
 * Posts one status-bar notification for newly earned badges and skips a server notification id
 * equal to the last one stored in NotificationPrefs. createNotification stores the incoming fields
 * on the shared instance and bumps a persisted counter. It then hands off to one of two private
 * view builders, which read those fields to build the tap action, the dismiss action and the text.
 * The first badge in a run gets a view that opens that badge. Any later badge replaces it, under
 * the same notification id, with a count summary that opens the badge list.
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
import com.solbelix.jericho.activities.profile.BadgeActivity;
import com.solbelix.jericho.activities.profile.BadgesActivity;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.preferences.SessionManager;

public class BadgesNotification {
    public static final String TAG                  = "BadgesNotification";
    /**
     * Every post from this class uses this id, so NotificationManager.notify replaces the current
     * badge notification instead of adding a second one. The same value also travels as the
     * notification_app_id extra.
     */
    public static final int    TAG_NOTIFICATION_ID  = 5;
    private static      BadgesNotification INSTANCE = null;
    private             NotificationCompat.Builder mBuilder;
    private             NotificationManager mNotificationManager;
    private             Context             mContext;
    /**
     * Working copy of the persisted badge count. It is reloaded from NotificationPrefs for each
     * new notification, so the stored value, not this field, carries the count from one call to
     * the next.
     */
    private             int                 mSize    = 0;
    private             String              mNotificationId;
    private             BadgeBean           mBadge;

    private BadgesNotification() {
    }

    /**
     * Lazily creates the one shared instance. Each createNotification call overwrites every state
     * field, so the view methods read the values from the latest call.
     */
    public static BadgesNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BadgesNotification();
        }
        return INSTANCE;
    }

    /**
     * Shows the notification unless it was already shown for this server id.
     */
    public void createNotification(Context context, NotificationBean notification) {
        mContext = context;
        mNotificationId = notification.id;
        mBadge = notification.badge;
        NotificationPrefs notificationPrefs = NotificationPrefs.getInstance(mContext);
        String badgeId = notificationPrefs.getBadgesId();
        // Only the most recent id is remembered. The same id arriving twice in a row is ignored,
        // but for ids A, B, A the second A passes this check and is counted again.
        if (!badgeId.equals(mNotificationId)) {
            notificationPrefs.saveBadgesId(mNotificationId);
            mSize = notificationPrefs.getBadgesSize();
            // The count only grows here; nothing in this class lowers it. Example: a stored 0
            // becomes 1 and the single view is shown; the next new id gives 2 and the group view.
            mSize++;
            notificationPrefs.saveBadgesSize(mSize);
            // Must be set before either view method runs, since both post through this field.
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
        Intent notificationIntent = new Intent(mContext, BadgeActivity.class);
        // setFlags replaces any flags already on the intent rather than adding to them.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("notification_server_id", mNotificationId);
        String id = SessionManager.getInstance(mContext).getUserID();
        notificationIntent.putExtra("userId", id);
        notificationIntent.putExtra(BadgeActivity.KEY_BADGE, mBadge);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later PendingIntent whose intent matches
        // this one is reused with its extras replaced. Matching compares action and component, not
        // extras, so re-posting the single view updates the badge the tap opens.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        // The cast keeps only the low 32 bits of the millisecond clock. This gives a request code
        // that differs from post to post, so each dismissal broadcast gets its own PendingIntent
        // instead of updating an earlier one.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestID, deleteIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        // Names the one badge; the group view shows only the count instead.
        String bigText = mContext.getString(R.string.notification_badges_1) + " " + mBadge.name + " " + mContext
                .getString(R.string.notification_badge);
        String smallText = mBadge.name + " " + mContext.getString(R.string.notification_badge_small_text_1);
        String subText = mContext.getString(R.string.st_pref_notification_5);
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(subText)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSubText(subText)
                .setAutoCancel(true);

        // The getColor overload that takes a Theme exists only from API 23 (M); older releases
        // need the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        // Replaces the defaults set in the builder chain, so only the sound and vibration defaults
        // apply to the posted notification.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * 设置通知为分组类型时的通知栏显示
     */
    private void setGroupNotificationView() {
        String id = SessionManager.getInstance(mContext).getUserID();
        // For two or more badges the tap opens the badge list rather than one badge. No badge
        // object is attached, and the user id goes under the key id instead of userId.
        Intent notificationIntent = new Intent(mContext, BadgesActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("id", id);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, requestID, deleteIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        // Built from the count alone. With mSize 3 it reads notification_badges_1, then 3, then
        // notification_badges_2, separated by spaces.
        String bigText = mContext.getString(R.string.notification_badges_1) + " " + mSize + " " +
                mContext.getString(R.string.notification_badges_2);
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string
                .notification_badge_small_text_2);
        String subText = mContext.getString(R.string.st_pref_notification_5);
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
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }
}
