/*
 * Handles the DELETE_PREFS broadcast that notifications attach as their delete intent. It reads
 * the type id from the extra and resets the matching counters in NotificationPrefs. clearPrefs
 * maps ids 1 to 8 (the GcmIntentService types) and 9 (VideoNotification) to the matching clear
 * call and can also be called directly. readNotification asks NetworkService to mark a server-side
 * notification as read by starting it with the "get_notification_read" action.
 */
package com.solbelix.jericho.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.service.NetworkService;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String TAG = "NotificationReceiver";
    /**
     * Holds the type constant (1 to 9) of the notification being dismissed, which is not the
     * server's notification id.
     */
    public static final String TAG_NOTIFICATION_APP_ID = "notification_app_id";  // application notification id
    public static final String TAG_NOTIFICATION_SERVER_ID = "notification_server_id";  // server notification id
    public static final String TAG_DELETE_PREFS = "com.solbelix.jericho.DELETE_PREFS";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // No type uses 0, so a missing extra is read as nothing to clear.
        int notificationId = intent.getIntExtra(TAG_NOTIFICATION_APP_ID, 0);  // 0 is the default value if no field is found

        // Both the action and a non-zero id must match; any other broadcast reaching this receiver
        // is ignored.
        if (action.equals(TAG_DELETE_PREFS) && notificationId != 0) {
            clearPrefs(context, notificationId);
        }
    }

    /**
     * Any id outside 1 to 9 matches no branch and clears nothing.
     */
    public static void clearPrefs(Context context, int type) {
        if (GcmIntentService.TYPE_1_FOLLOWING == type)
            NotificationPrefs.getInstance(context).clearFollowing();
        else if (GcmIntentService.TYPE_2_SOLVING_A_CHALLENGE == type)
            NotificationPrefs.getInstance(context).clearSolving();
        else if (GcmIntentService.TYPE_3_VOTING == type)
            NotificationPrefs.getInstance(context).clearVoting();
        else if (GcmIntentService.TYPE_4_COMMENTING == type)
            NotificationPrefs.getInstance(context).clearCommenting();
        else if (GcmIntentService.TYPE_5_BADGES == type)
            NotificationPrefs.getInstance(context).clearBadges();
        else if (GcmIntentService.TYPE_6_MENTIONS == type)
            NotificationPrefs.getInstance(context).clearMentions();
        else if (GcmIntentService.TYPE_7_TODAYS_CHALLENGE == type)
            NotificationPrefs.getInstance(context).clearTodaysChallenge();
        else if (GcmIntentService.TYPE_8_DARE_ZONE == type)
            NotificationPrefs.getInstance(context).clearDareZone();
        else if (VideoNotification.TAG_NOTIFICATION_ID == type)
            NotificationPrefs.getInstance(context).clearVideo();
    }

    /**
     * Only builds and starts the service intent; the network request and its result are handled
     * inside NetworkService, off this call.
     */
    public static void readNotification(Context context, String id) {
        Intent intent = new Intent(context, NetworkService.class);
        intent.setAction("get_notification_read");
        intent.putExtra("id", id);
        context.startService(intent);
    }
}
