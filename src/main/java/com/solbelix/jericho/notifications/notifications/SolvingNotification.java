/*
 * Posts a single status-bar entry telling the user that others solved a challenge, and grows it
 * from a one-solution view to a same-challenge group view or a mixed summary as more arrive.
 * createNotification copies the incoming bean into fields and uses NotificationPrefs to skip an id
 * it has already shown. It then bumps a stored counter, remembers the challenge id and picks one
 * of three builders. Each builder reads those fields, wires the content, action and delete
 * PendingIntents, and posts under the fixed id 2, so every call replaces the previous entry
 * instead of stacking. The counter, last id, last challenge and group flag are kept in
 * NotificationPrefs, not in this object.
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
import com.solbelix.jericho.activities.challenge.ChallengeActivity;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.challenge.SolvedByActivity;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;
import com.solbelix.jericho.utils.BeanUtils;

public class SolvingNotification {

    public static final String TAG = "SolvingNotification";
    /**
     * Fixed id passed to notify and put in the intents as notification_app_id; reusing it is what
     * makes each post replace the prior solving notification.
     */
    public static final int TAG_NOTIFICATION_ID = 2;

    /**
     * Shared instance whose fields are overwritten by every createNotification call, so the
     * builders always see the latest bean.
     */
    private static SolvingNotification INSTANCE = null;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Context mContext;
    /**
     * Count of solutions announced, reloaded from prefs and incremented for each new notification
     * id; 1 selects the single view, and higher values select the group or multi view.
     */
    private int mSize = 0;

    private String mNotificationId;
    private int mSolutionId;
    private String mUserName;
    private String mChallengeName;
    private int mChallengeId;

    private SolvingNotification() {
    }

    /**
     * Lazily creates the one instance on the first call and returns it afterwards; the constructor
     * is private, so this is the only way to get one.
     */
    public static SolvingNotification newInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SolvingNotification();
        }
        return INSTANCE;
    }

    /**
     * All fields must be set before any view method runs, since those methods take every value
     * they show from them.
     */
    public void createNotification(Context context, NotificationBean notification) {
        mContext = context;
        mNotificationId = notification.id;
        mUserName = BeanUtils.getName(notification.user);
        mSolutionId = notification.solutionId;
        mChallengeId = notification.challengeId;
        mChallengeName = notification.challengeName;

        // Compares against the last solving id stored in prefs, so a repeated delivery of the same
        // bean posts nothing and leaves the count unchanged.
        NotificationPrefs prefs = NotificationPrefs.getInstance(mContext);
        String prev = prefs.getSolvingId();
        if (!prev.equals(mNotificationId)) {
            prefs.saveSolvingId(mNotificationId);
            // Example: a stored size of 2 and a new id give mSize 3, which is saved back before
            // the view is chosen.
            mSize = prefs.getSolvingSize();
            mSize++;
            prefs.saveSolvingSize(mSize);

            // The previous challenge id must be read before the new one overwrites it, or isGroup
            // would always compare the challenge with itself.
            int prevChallengeId = prefs.getSolvingChallengeId();
            prefs.saveSolvingChallengeId(mChallengeId);
            // Fetched only on this path, and every view method needs it set before it calls
            // notify.
            mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mSize == 1) {
                setSingleNotificationView();
            } else {
                // Example: previous challenge 5, new challenge 5 and a stored flag of true give
                // the group view; a new challenge 6 instead clears the flag and falls to the multi
                // view.
                boolean isGroup = isGroup(prevChallengeId, mChallengeId,
                        prefs.getSolvingIsGroup());

                if (isGroup) {
                    setGroupNotificationView();
                } else {
                    setMultiGroupNotificationView();
                }
            }
        }
    }

    // Stays a group only while every solution belongs to the same challenge
    private boolean isGroup(int prevChallengeId, int newChallengeId, boolean prefsIsGroup) {
        boolean isGroup = false;
        if (prefsIsGroup) {
            if (prevChallengeId == newChallengeId) {
                isGroup = true;
            } else {
                // This class writes only false to the flag, so within this file nothing turns
                // grouping back on after a mismatch.
                NotificationPrefs.getInstance(mContext).saveSolvingIsGroup(false);
            }
        }
        return isGroup;
    }

    private void setSingleNotificationView() {
        // Tapping the body opens the one solution; the action string keeps this intent distinct
        // from solutionIntent, which targets the same activity without an action, so the two
        // PendingIntents with request code 0 are not merged.
        Intent notificationIntent = new Intent(mContext, SolutionActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("notification_server_id", mNotificationId);
        notificationIntent.putExtra("solution_id", mSolutionId);

        // FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent, so a newer
        // solution id reaches one that already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
        challengeIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        challengeIntent.putExtra("challenge_id", mChallengeId);
        PendingIntent challengePendingIntent = PendingIntent.getActivity(mContext, 0, challengeIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent solutionIntent = new Intent(mContext, SolutionActivity.class);
        solutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        solutionIntent.putExtra("solution_id", mSolutionId);
        PendingIntent solutionPendingIntent = PendingIntent.getActivity(mContext, 0, solutionIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        // No component is set, so this is a broadcast carrying only the action and
        // notification_app_id 2, fired when the user dismisses the entry.
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        // The millisecond clock is cast to int, keeping only its low 32 bits, so the value can be
        // negative; it only serves as a request code that differs between posts.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
                mContext, requestID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The expanded text is the user name, the solved phrase, the challenge name and the
        // challenge word, joined by single spaces.
        String bigText = mUserName + " " + mContext.getString(R.string.notification_solving_solved) + " "
                + mChallengeName + " " + mContext.getString(R.string.challenge);

        // The collapsed text starts with the count, which is always 1 on this path.
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string.notification_solving_small_text_1);
        String subText = mContext.getString(R.string.st_pref_notification_2);

        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mChallengeName)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(pendingDeleteIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigText))
                .setSubText(subText)
                .addAction(R.drawable.notification_challenge_icon, mContext.getString(R.string.view_challenge), challengePendingIntent)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string.view_solution), solutionPendingIntent)
                .setAutoCancel(true);

        // getColor with a Theme argument exists from API 23; older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        // setDefaults replaces the earlier DEFAULT_ALL, so only the sound and vibration defaults
        // apply, not the default light.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // The same id is used every time, so this overwrites whatever solving notification is
        // showing.
        mNotificationManager.notify(SolvingNotification.TAG_NOTIFICATION_ID, mBuilder.build());
    }

    private void setGroupNotificationView() {
        // The body tap and the second action both open SolvedByActivity for the challenge; only
        // this intent has the action set, which keeps the two PendingIntents apart.
        Intent notificationIntent = new Intent(mContext, SolvedByActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("challenge_id", mChallengeId);
        notificationIntent.putExtra("challenge_name", mChallengeName);
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
        challengeIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        challengeIntent.putExtra("challenge_id", mChallengeId);
        PendingIntent challengePendingIntent = PendingIntent.getActivity(mContext, 0, challengeIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent solutionIntent = new Intent(mContext, SolvedByActivity.class);
        solutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        solutionIntent.putExtra("challenge_id", mChallengeId);
        solutionIntent.putExtra("challenge_name", mChallengeName);
        PendingIntent solutionPendingIntent = PendingIntent.getActivity(mContext, 0, solutionIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);


        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
                mContext, requestID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Built from mUserName and mSize, so both must already hold the current values.
        String bigText = getBigViewText();

        // Example: mSize 3 shows 3 followed by the small_text_2 string.
        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string.notification_solving_small_text_2);
        String subText = mContext.getString(R.string.st_pref_notification_2);

        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mChallengeName)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(pendingDeleteIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigText))
                .setSubText(subText)
                .addAction(R.drawable.notification_challenge_icon, mContext.getString(R.string.view_challenge), challengePendingIntent)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string.view_solutions), solutionPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(SolvingNotification.TAG_NOTIFICATION_ID, mBuilder.build());
    }

    private void setMultiGroupNotificationView() {
        // The challenges differ here, so the body and the second action fall back to
        // JerichoActivity with a fragment extra naming HomeFragment instead of one challenge.
        Intent notificationIntent = new Intent(mContext, JerichoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        notificationIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        notificationIntent.putExtra("fragment",
                "HomeFragment");
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The challenge action still points only at the newest challenge, since mChallengeId holds
        // just the latest bean's id.
        Intent challengeIntent = new Intent(mContext, ChallengeActivity.class);
        challengeIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        challengeIntent.putExtra("challenge_id", mChallengeId);
        PendingIntent challengePendingIntent = PendingIntent.getActivity(mContext, 0, challengeIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent solutionIntent = new Intent(mContext, JerichoActivity.class);
        solutionIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        solutionIntent.putExtra("fragment",
                "HomeFragment");
        PendingIntent solutionPendingIntent = PendingIntent.getActivity(mContext, 0, solutionIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.solbelix.jericho.DELETE_PREFS");
        deleteIntent.putExtra("notification_app_id", TAG_NOTIFICATION_ID);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(
                mContext, requestID, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Example: mSize 4 gives the checkout string, then 4, then the new_solutions string.
        String bigText = mContext.getString(R.string.checkout) + " " + mSize + " " + mContext.getString(R.string.new_solutions);

        String smallText = Integer.toString(mSize) + " " + mContext.getString(R.string.notification_solving_small_text_2);
        String subText = mContext.getString(R.string.st_pref_notification_2);

        // The title is the preference label text rather than a challenge name, as several
        // challenges are involved.
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(subText)
                .setContentText(smallText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setDeleteIntent(pendingDeleteIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigText))
                .setSubText(subText)
                .addAction(R.drawable.notification_challenge_icon, mContext.getString(R.string.view_challenge), challengePendingIntent)
                .addAction(R.drawable.notification_solution_icon, mContext.getString(R.string.view_solutions), solutionPendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary, mContext.getTheme()));
        } else {
            mBuilder.setColor(mContext.getResources().getColor(R.color.ColorPrimary));
        }

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(bigText);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(SolvingNotification.TAG_NOTIFICATION_ID, mBuilder.build());
    }

    private String getBigViewText() {

        // Counts every solver except the named user: mSize 3 yields the name, the and string, then
        // 2.
        String bigText = mUserName + " " + mContext.getString(R.string.and) + " " + (mSize - 1) + " ";
        // mSize 2 means exactly one other solver and takes the singular other_solved string; any
        // higher count takes others_solved.
        if (mSize == 2) {
            bigText += mContext.getString(R.string.other_solved);
        } else {
            bigText += mContext.getString(R.string.others_solved);
        }
        bigText += " " + mChallengeName + " " + mContext.getString(R.string.challenge);
        return bigText;
    }
}
