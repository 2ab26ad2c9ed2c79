/*
 * Turns each incoming vote notification into one system notification, which is posted and later
 * replaced under a single fixed id. createNotification first drops a repeat of the last seen
 * server id. It then bumps a running count, records the challenge id in NotificationPrefs and
 * picks one of three builders: a single-vote view for the first vote, a grouped view while every
 * counted vote is on one challenge, and a summary view once votes span challenges. The builders
 * read fields that createNotification fills in, so it must run before any of them. The count and
 * the group flag persist across calls until NotificationPrefs.clearVoting or delete resets them.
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
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.challenge.SolvedByActivity;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.utils.BeanUtils;

public class VotingNotification {

    /**
     * Created lazily and then reused; its fields are rewritten on every createNotification call
     * rather than kept per notification.
     */
    private static VotingNotification INSTANCE = null;

    public static final String TAG = "VotingNotification";
    /**
     * Every view is posted under this id, so each new post replaces the one before instead of
     * stacking beside it.
     */
    public static final int TAG_NOTIFICATION_ID = 3;
    /**
     * Count of votes since the voting prefs were last cleared, loaded from and written back to
     * NotificationPrefs on each accepted notification.
     */
    private int mSize = 0;
    private String mNotificationId, mUserName, mChallengeName;
    private int mSolutionId, mChallengeId;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private VotingNotification() {
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards; no Context is
     * needed here because createNotification supplies it.
     */
    public static VotingNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VotingNotification();
            return INSTANCE;
        } else {
            return INSTANCE;
        }
    }

    private Context mContext;

    /**
     * Order matters here. The duplicate check must come before the count is bumped, and the
     * previous challenge id must be read before the new one is saved, or the grouping test would
     * always compare a challenge with itself.
     */
    public void createNotification(Context context, NotificationBean notification){
        mContext = context;

        mNotificationId = notification.id;
        mUserName = BeanUtils.getName(notification.user);
        mSolutionId = notification.solutionId;
        mChallengeId = notification.challengeId;
        mChallengeName = notification.challengeName;

        NotificationPrefs prefs = NotificationPrefs.getInstance(mContext);

        String previousId = prefs.getVotingId();
        // A notification whose id equals the last one stored is ignored entirely, so a redelivered
        // message is neither recounted nor re-posted.
        if (previousId.equals(mNotificationId)) {
            return;
        }
        prefs.saveVotingId(mNotificationId);
        mSize = prefs.getVotingSize();
        // The pre-increment stores the new total. With nothing saved, the getter yields 0, so the
        // first vote gives mSize 1.
        prefs.saveVotingSize(++ mSize);

        int previousChallengeId = prefs.getVotingChallengeId();
        prefs.saveVotingChallengeId(mChallengeId);

        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Example: votes on challenge 7 and then 7 again give sizes 1 and 2, showing the single
        // view and then the grouped view. A later vote on challenge 9 gives size 3 and the summary
        // view.
        if (mSize == 1) { // just 1 notification
            setSingleNotificationView();
        } else {
            if (isGroup(previousChallengeId, mChallengeId, prefs.getVotingIsGroup())) {
                // they're for the same challenge
                setGroupNotificationView();
            } else {
                setMultiGroupNotificationView();
            }
        }
    }

    /**
     * Returns the stored group flag, switching it to false and persisting that when the challenge
     * changes. Once false it stays false, even if later votes return to the earlier challenge,
     * until the voting prefs are cleared and the flag goes back to its default of true.
     */
    private boolean isGroup(int previousChallengeId, int newChallengeId, boolean isGroup) {
        if (isGroup) {
            if (previousChallengeId != newChallengeId) {
                isGroup = false;
                NotificationPrefs.getInstance(mContext).saveVotingIsGroup(isGroup);
            }
        }
        return isGroup;
    }

    private void setSingleNotificationView() {
        Intent intent = new Intent(mContext, SolutionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction("com.solbelix.jericho.DELETE_PREFS");
        // The content intent carries the same action and notification id extras as the delete
        // broadcast below, plus the data the target screen needs.
        intent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        intent.putExtra("notification_server_id", mNotificationId);
        intent.putExtra("solution_id", mSolutionId);

        // All three views share request code 0, but their intents name different activities, so
        // each gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same
        // view is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Broadcast that fires when the user dismisses the notification rather than tapping it.
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        // Casting the millisecond clock to int keeps only its low 32 bits, so the request code can
        // be negative; it differs between posts.
        int requestId = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                mContext,
                requestId,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String bigViewText = mUserName + " " + mContext.getString(R.string.voted_up) + " " +
                mChallengeName + " " + mContext.getString(R.string.solution);

        // For a single vote mSize is 1, so this reads as the count followed by the singular
        // small-text string.
        String smallViewText = Integer.toString(mSize) + " " +
                mContext.getString(R.string.notification_voting_small_text_1);

        String subText = mContext.getString(R.string.st_pref_notification_3);

        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mChallengeName)
                .setContentText(smallViewText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigViewText))
                .setSubText(subText)
                .setAutoCancel(true);
        // API 23 and later resolve the colour against the context theme; older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary,
                    mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setTicker(bigViewText);
        // Replaces the DEFAULT_ALL set in the builder chain, so the posted notification uses
        // default sound and vibration only.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    private void setGroupNotificationView() {

        // Grouped votes open the list for the challenge, keyed by its id and name, rather than a
        // single solution.
        Intent intent = new Intent(mContext, SolvedByActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction("com.solbelix.jericho.DELETE_PREFS");
        intent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        intent.putExtra("challenge_id", mChallengeId);
        intent.putExtra("challenge_name", mChallengeName);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestId = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                mContext,
                requestId,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String bigViewText = getBigViewText();

        String smallViewText = Integer.toString(mSize) + " " +
                mContext.getString(R.string.notification_voting_small_text_2);

        String subText = mContext.getString(R.string.st_pref_notification_3);

        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mChallengeName)
                .setContentText(smallViewText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigViewText))
                .setSubText(subText)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary,
                    mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setTicker(bigViewText);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    private void setMultiGroupNotificationView() {

        // The summary spans several challenges, so it opens the main activity and names a fragment
        // to show instead of a single item.
        Intent intent = new Intent(mContext, JerichoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction("com.solbelix.jericho.DELETE_PREFS");
        intent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        intent.putExtra("fragment", "HomeFragment");

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestId = (int) System.currentTimeMillis();
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                mContext,
                requestId,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Example: with mSize 4 this gives the "you have" string, then 4, then the "new votes"
        // string.
        String bigViewText = mContext.getString(R.string.you_have) + " " + mSize + " " +
                mContext.getString(R.string.new_votes);

        String smallViewText = Integer.toString(mSize) + " " +
                mContext.getString(R.string.notification_voting_small_text_2);

        String subText = mContext.getString(R.string.st_pref_notification_3);

        // No single challenge applies here, so the sub text doubles as the title.
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(subText)
                .setContentText(smallViewText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigViewText))
                .setSubText(subText)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary,
                    mContext.getTheme()));
        } else {
            //noinspection deprecation
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setTicker(bigViewText);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(TAG_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Builds the grouped expanded text from the latest voter and the count of the others. Example:
     * mSize 2 gives "name and 1" followed by the singular string; mSize 5 gives "name and 4"
     * followed by the plural string.
     */
    private String getBigViewText() {

        String mainText = mUserName + " " + mContext.getString(R.string.and) + " " + (mSize - 1) +
                " ";

        if (mSize == 2) {
            mainText += mContext.getString(R.string.other_voted_up);
        } else {
            mainText += mContext.getString(R.string.others_voted_up);
        }

        mainText += " " + mChallengeName + " " + mContext.getString(R.string.solution);

        return mainText;
    }
}
