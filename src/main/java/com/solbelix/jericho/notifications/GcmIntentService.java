/*
 * Turns a push message into a status-bar notification. The JSON under the "data" extra is parsed
 * with Gson into a NotificationBean, filling only fields marked @Expose. This happens only while
 * the user is signed in. The bean's numeric type picks one of eight branches. Each branch first
 * checks the fields its builder needs, then the user's on/off preference for that type, and only
 * then hands the bean to that type's notification builder. onHandleIntent wraps all of this in
 * try/finally, so the wake lock taken by GcmBroadcastReceiver is released on every return path and
 * on exceptions too. The TYPE values 1 to 8 are also read by NotificationReceiver.clearPrefs.
 */
package com.solbelix.jericho.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.solbelix.jericho.R;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.notifications.notifications.BadgesNotification;
import com.solbelix.jericho.notifications.notifications.CommentingNotification;
import com.solbelix.jericho.notifications.notifications.DareZoneNotification;
import com.solbelix.jericho.notifications.notifications.FollowingNotification;
import com.solbelix.jericho.notifications.notifications.MentionsNotification;
import com.solbelix.jericho.notifications.notifications.SolvingNotification;
import com.solbelix.jericho.notifications.notifications.TodaysChallengeNotification;
import com.solbelix.jericho.notifications.notifications.VotingNotification;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * This {@code IntentService} does the app's actual work.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Log tag passed to Logger.debug when the JSON payload fails to parse.
     */
    public static final String TAG = "GcmIntentService";

    // NOTIFICATION 1 is for FOLLOWING A USER
    public static final int TYPE_1_FOLLOWING = 1;

    // NOTIFICATION 2 when a user is solving a challenge
    public static final int TYPE_2_SOLVING_A_CHALLENGE = 2;

    // NOTIFICATION 3 voting on your solution
    public static final int TYPE_3_VOTING = 3;

    // NOTIFICATION 4 commenting on your solution
    public static final int TYPE_4_COMMENTING = 4;

    // NOTIFICATION 5 Badges
    public static final int TYPE_5_BADGES = 5;

    // NOTIFICATION 6 Mentions
    public static final int TYPE_6_MENTIONS = 6;

    // NOTIFICATION 7 when a new challenge is offering
    public static final int TYPE_7_TODAYS_CHALLENGE = 7;

    // NOTIFICATION 8 DARE ZONE
    public static final int TYPE_8_DARE_ZONE = 8;

    public GcmIntentService() {
        // IntentService needs a name for its worker thread; onHandleIntent runs on that thread,
        // one intent at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally block runs even if showNotification throws, so the wake lock is never left
        // held.
        try {
            showNotification(intent);
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Parses the message and posts its notification. Every return leaves the wake lock to
     * onHandleIntent.
     */
    private void showNotification(Intent intent) {
        // The server puts the whole message as one JSON string under the "data" key.
        Bundle extras = intent.getExtras();
        String json = extras.getString("data");

        // When nobody is signed in, the message is dropped before any parsing.
        if (SessionManager.getInstance(getBaseContext()).getIsSignIn()) {
            // The per-type toggles live in the default shared preferences, keyed by string
            // resources; a missing key reads as true, so each type is on until the user turns it
            // off.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                NotificationBean notification = null;
                try {
                    // With excludeFieldsWithoutExposeAnnotation, bean fields without @Expose keep
                    // their default values whatever the JSON contains.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    // The TypeToken yields the bean's Type; for this non-generic class it is the
                    // same as NotificationBean.class.
                    Type type = new TypeToken<NotificationBean>() {
                    }.getType();
                    // Gson returns null for a null string and throws on malformed JSON; both cases
                    // leave notification null.
                    notification = gson.fromJson(json, type);
                } catch (Exception e) {
                    // A parse failure is only logged; notification stays null, so the null check
                    // below silently skips the message.
                    Logger.debug(TAG, e.toString());
                }

                if (notification != null) {

                    // A type that matches none of the eight constants falls through every branch,
                    // and nothing is shown.
                    int type = notification.type;

                    // Each branch keeps the same order: validate the fields the builder will read,
                    // then check the preference, then build. An invalid bean is dropped even when
                    // the type is enabled.
                    if (TYPE_1_FOLLOWING == type) {
                        if (!BeanUtils.isValidUser(notification.user))
                            return;

                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_1), true))
                            return;

                        // Builders get the base context and the parsed bean; how each one lays out
                        // its notification is up to that builder class.
                        FollowingNotification.newInstance().createNotification(getBaseContext(), notification);

                    } else if (TYPE_2_SOLVING_A_CHALLENGE == type) {
                        // Types 2, 3, 4 and 6 point at a solution, so they need a valid user, a
                        // challenge id with a name, and a solution id.
                        if (!BeanUtils.isValidUser(notification.user))
                            return;
                        if (!BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName))
                            return;
                        if (!BeanUtils.isValidSolution(notification.solutionId))
                            return;

                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_2), true))
                            return;

                        SolvingNotification.newInstance().createNotification(getBaseContext(), notification);

                    } else if (TYPE_3_VOTING == type) {
                        if (!BeanUtils.isValidUser(notification.user))
                            return;
                        if (!BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName))
                            return;
                        if (!BeanUtils.isValidSolution(notification.solutionId))
                            return;

                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_3), true))
                            return;

                        VotingNotification.newInstance().createNotification(getBaseContext(), notification);

                    } else if (TYPE_4_COMMENTING == type) {
                        if (!BeanUtils.isValidUser(notification.user))
                            return;
                        if (!BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName))
                            return;
                        if (!BeanUtils.isValidSolution(notification.solutionId))
                            return;

                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_4), true))
                            return;

                        CommentingNotification.newInstance().createNotification(getBaseContext(), notification);

                    } else if (TYPE_5_BADGES == type) {
                        // A badge notification needs only the badge object; no user or challenge
                        // check is made.
                        if (null == notification.badge)
                            return;

                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_5), true))
                            return;

                        BadgesNotification.newInstance().createNotification(getBaseContext(), notification);

                    } else if (TYPE_6_MENTIONS == type) {
                        if (!BeanUtils.isValidUser(notification.user))
                            return;
                        if (!BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName))
                            return;
                        if (!BeanUtils.isValidSolution(notification.solutionId))
                            return;

                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_6), true))
                            return;

                        MentionsNotification.newInstance().createNotification(getBaseContext(), notification);

                    } else if (TYPE_7_TODAYS_CHALLENGE == type) {

                        // Today's-challenge messages get no field checks; only the preference
                        // gates them.
                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_7), true))
                            return;

                        TodaysChallengeNotification.newInstance().createNotification(getBaseContext(), notification);

                    } else if (TYPE_8_DARE_ZONE == type) {
                        // Dare-zone messages need a user and a challenge but, unlike types 2, 3, 4
                        // and 6, no solution id.
                        if (!BeanUtils.isValidUser(notification.user))
                            return;
                        if (!BeanUtils.isValidChallenge(notification.challengeId, notification.challengeName))
                            return;

                        if (!preferences.getBoolean(getString(R.string.st_pref_notification_8), true))
                            return;

                        DareZoneNotification.newInstance().createNotification(getBaseContext(), notification);
                    }
                }
            }
        }
    }
}
