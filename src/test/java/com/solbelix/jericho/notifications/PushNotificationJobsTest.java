/*
 * Delivers notification payloads to the app the way GCM would, then checks what
 * NotificationManager posts. It covers titles and texts, the intent each notification opens,
 * grouping of follows and dropping a repeated message. It also checks that nothing shows when a
 * type is switched off or nobody is signed in. signInAnn runs before every test and caches the
 * signed-in user, the token and the NotificationManager. Payloads come from received, which takes
 * the user's notification of a type from the backend, or are built by hand. push sends them as an
 * ordered RECEIVE broadcast and then runs services. In these tests each notification is read back
 * under an id equal to its message type.
 */
package com.solbelix.jericho.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.challenge.SolutionActivity;
import com.solbelix.jericho.activities.friends.FollowerActivity;
import com.solbelix.jericho.activities.profile.BadgeActivity;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 37: GCM messages become notifications; the single badge notification opens its badge. */
public class PushNotificationJobsTest extends JobTestCase {

    /**
     * Set by signInAnn before each test and shared by the helpers that need the user's id or
     * token.
     */
    private JsonObject ann;
    private String annToken;
    private NotificationManager manager;

    @Before
    public void signInAnn() {
        ann = signInAs("ann@example.com");
        annToken = ann.get("token").getAsString();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void followVoteAndTodaysChallengeMessagesShowTheirNotifications() {
        JsonObject bob = follower("bob@example.com", "Bob");
        int solutionId = postSolution(annToken, 1, "");
        // The upvote on the user's own solution leaves the type-3 notification that received(3)
        // fetches below.
        call(bob.get("token").getAsString(), "POST", "/challenge/solutions/" + solutionId + "/upvotes/", null);

        push(received(1));
        Notification follow = shadowOf(manager).getNotification(1);
        assertEquals("Bob Brown", title(follow));
        // A single follower gives the count 1 with the singular text; the grouping test below
        // expects 2 with the plural text.
        assertEquals("1 " + string(R.string.notification_following_small_text_1), text(follow));
        // getSavedIntent returns the intent wrapped by the PendingIntent, so the target screen and
        // its extras are checked without sending it.
        Intent profile = shadowOf(follow.contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.get("id").getAsString(), profile.getStringExtra("id"));

        push(received(3));
        Notification vote = shadowOf(manager).getNotification(3);
        assertEquals("Catch the sunrise", title(vote));
        Intent solution = shadowOf(vote.contentIntent).getSavedIntent();
        assertEquals(SolutionActivity.class.getName(), solution.getComponent().getClassName());
        assertEquals(solutionId, solution.getIntExtra("solution_id", 0));

        // The challenge-of-the-day message has no backend record here, so it is built by hand with
        // only an id and type 7.
        JsonObject today = new JsonObject();
        today.addProperty("id", "500");
        today.addProperty("type", 7);
        push(today);
        Notification challenge = shadowOf(manager).getNotification(7);
        assertEquals(string(R.string.notification_todays_challenge_small_text), text(challenge));
        Intent main = shadowOf(challenge.contentIntent).getSavedIntent();
        assertEquals(JerichoActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("TodayFragment", main.getStringExtra("fragment"));
    }

    @Test
    public void aRepeatedMessageIsDroppedAndASecondFollowerGroupsTheNotification() {
        follower("bob@example.com", "Bob");
        JsonObject first = received(1);
        // The identical payload is pushed twice. The text still reads 1, so the second copy is
        // dropped, not counted again.
        push(first);
        push(first);
        assertEquals("1 " + string(R.string.notification_following_small_text_1),
                text(shadowOf(manager).getNotification(1)));

        follower("carl@example.com", "Carl");
        // received(1) now returns the second follower's notification. It replaces the one posted
        // under id 1, counts 2 and opens the follower list instead of a profile.
        push(received(1));
        Notification grouped = shadowOf(manager).getNotification(1);
        assertEquals("2 " + string(R.string.notification_following_small_text_2), text(grouped));
        Intent followers = shadowOf(grouped.contentIntent).getSavedIntent();
        assertEquals(FollowerActivity.class.getName(), followers.getComponent().getClassName());
        assertEquals("get_users_followers", followers.getStringExtra("action"));
        assertEquals(ann.get("id").getAsString(), followers.getStringExtra("id"));
    }

    @Test
    public void aTypeSwitchedOffInTheSettingsShowsNothing() {
        // The follow type's preference is switched off and committed synchronously before the push
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(string(R.string.st_pref_notification_1), false).commit();
        follower("bob@example.com", "Bob");
        push(received(1));
        assertNull(shadowOf(manager).getNotification(1));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // getLatestWakeLock is read without a null check, so a wake lock was taken while the
        // message was handled, and it is released even though nothing was shown.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aMessageAfterSigningOutShowsNothing() {
        // After sign-out, even a message that needs no backend data posts nothing.
        SessionManager.getInstance(app).signOutUser();
        JsonObject today = new JsonObject();
        today.addProperty("id", "500");
        today.addProperty("type", 7);
        push(today);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theSingleBadgeNotificationOpensThatBadge() {
        // Posting a solution is what leaves the type-5 badge notification that received(5) finds.
        postSolution(annToken, 1, "");
        JsonObject badge = received(5);
        push(badge);

        Notification notification = shadowOf(manager).getNotification(5);
        assertNotNull(notification);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BadgeActivity.class.getName(), intent.getComponent().getClassName());
        // BadgeActivity is built from the saved intent, so the test opens exactly what a tap on
        // the notification would open.
        BadgeActivity screen = Robolectric.buildActivity(BadgeActivity.class, intent).setup().get();
        runServices();
        String name = badge.getAsJsonObject("badge").get("name").getAsString();
        // The name check uses contains, so the screen may add text around the badge name; the
        // description must match exactly.
        assertTrue(text(screen, R.id.badge_name).contains(name));
        assertEquals(badge.getAsJsonObject("badge").get("description").getAsString(),
                text(screen, R.id.badge_description));
        // Opening it marks the notification read on the backend.
        assertEquals(1, received(5).get("read").getAsInt());
    }

    /** Sends the message as GCM does: an ordered broadcast that GcmBroadcastReceiver takes. */
    private void push(JsonObject data) {
        // The category set to the app's package name matches how GCM addresses an app. The payload
        // travels as a JSON string in the data extra.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(app.getPackageName());
        message.putExtra("data", data.toString());
        app.sendOrderedBroadcast(message, null);
        runServices();
    }

    /** Ann's newest notification of this type on the backend: the payload the server pushes. */
    private JsonObject received(int type) {
        // Searches the first page of 30 and returns the first notification of the type; none
        // throws an AssertionError.
        for (JsonElement n : call(annToken, "GET", "/notification/?limit=30&offset=0", null).getAsJsonArray()) {
            if (n.getAsJsonObject().get("type").getAsInt() == type) {
                return n.getAsJsonObject();
            }
        }
        throw new AssertionError("no notification of type " + type);
    }

    /** A user named "<first> Brown" who follows Ann. */
    private JsonObject follower(String email, String first) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", "secret1");
        body.addProperty("first_name", first);
        body.addProperty("last_name", "Brown");
        // The signup reply carries the token used to follow the signed-in user and the id the
        // tests compare against.
        JsonObject user = call(null, "POST", "/signup/", body).getAsJsonObject();
        follow(token(user), ann.get("id").getAsString());
        return user;
    }

    private static String title(Notification n) {
        // toString on a missing title throws, so a notification without one fails the test.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
