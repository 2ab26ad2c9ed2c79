/*
 * Robolectric tests of the settings screen, which each test gets freshly built for a signed-in
 * Ann. They cover the version label, the auto-play switch stored in SessionManager, the
 * clear-cache confirmation, the find-friends link, and the notifications screen that settings
 * starts for a result. The notification tests run switchVotesOff, a back press, returnResult, then
 * runServices, in that order. switchVotesOff keeps the started request in the field opened, which
 * returnResult needs to hand the closed screen's result back to settings. With a valid token the
 * backend ends up with all eight flags and only voting off; with a rejected token the sign-in
 * error toast shows.
 */
package com.solbelix.jericho.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.friends.SuggestedActivity;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.FileCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

/** Job 39 (settings) and the notification settings screen it opens. */
public class SettingsJobsTest extends JobTestCase {

    private JsonObject ann;
    private SettingsActivity settings;
    /**
     * Request that started the notifications screen; set by switchVotesOff and read by
     * returnResult.
     */
    private ShadowActivity.IntentForResult opened;

    /**
     * Runs before each test, so every test starts signed in as Ann on a new settings screen.
     */
    @Before
    public void openSettings() {
        ann = signInAs("ann@example.com");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void showsTheManifestsVersionName() {
        assertEquals("1.0", text(settings, R.id.version));
    }

    @Test
    public void autoPlaySwitchesOnAndOff() {
        TextView label = settings.findViewById(R.id.video_auto_play_on);
        assertEquals(string(R.string.off), label.getText().toString());
        // Each call flips both the label and the stored flag, so two calls bring it back to off.
        settings.autoPlay(label);
        assertEquals(string(R.string.on), label.getText().toString());
        assertTrue(SessionManager.getInstance(app).getIsAutoPlay());
        settings.autoPlay(label);
        assertEquals(string(R.string.off), label.getText().toString());
        assertFalse(SessionManager.getInstance(app).getIsAutoPlay());
    }

    @Test
    public void clearCacheDeletesTheCachedFilesOnceConfirmed() throws IOException {
        // The cached file must sit where the cache clear deletes, and that place depends on
        // whether external storage is mounted.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new File(FileCache.CACHE_DIRECTORY, FileCache.TAG_IMAGES) : app.getCacheDir();
        // File.createNewFile fails when the parent directory is missing, so the cache is set up
        // before the file is made.
        FileCache.getInstance(app);
        File cached = new File(dir, "picture.jpg");
        assertTrue(cached.createNewFile());

        settings.clearCache(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.clear_cache_question), shadowOf(dialog).getMessage().toString());
        // Nothing is deleted until the positive button of the confirmation is clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(cached.exists());
        assertEquals(string(R.string.deleting_cache), lastToast());
    }

    @Test
    public void findFriendsOpensSuggestedFriends() {
        settings.findFriends(null);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SuggestedActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSwitchTurnedOffIsStoredAndPostedToTheBackend() {
        Activity screen = switchVotesOff();
        // The default passed is true, so this passes only if the key is stored and false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(string(R.string.st_pref_notification_3), true));

        screen.onBackPressed();
        // The back press is what finishes the screen with RESULT_OK; the backend is checked only
        // after runServices.
        returnResult(screen);
        runServices();

        JsonObject stored = storedUser(ann.get("id").getAsString()).getAsJsonObject("notificationSettings");
        JsonObject expected = new JsonObject();
        // Expected: all eight notification keys true except "voting", the one switched off.
        for (String key : new String[] {"following", "solving", "voting", "commenting", "badges", "mentions",
                "todays_challenge", "dare_zone"}) {
            expected.addProperty(key, !key.equals("voting"));
        }
        assertEquals(expected, stored);
        // A successful post shows no toast.
        assertNull(lastToast());
    }

    @Test
    public void aRejectedPostShowsTheErrorToast() {
        Activity screen = switchVotesOff();
        screen.onBackPressed();
        // The token is replaced after the screen closed but before its result reaches settings, so
        // the post sent for that result carries a token the backend rejects.
        SessionManager.getInstance(app).setUserToken("expired");
        returnResult(screen);
        runServices();
        assertEquals(string(R.string.sign_in_error), lastToast());
    }

    /** Settings -> Notifications: unchanged it returns nothing, then "Votes" is switched off. */
    private Activity switchVotesOff() {
        settings.notifications(null);
        opened = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(NotificationsSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(NotificationsSettingsActivity.class, opened.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        CheckBox votes = screen.findViewById(R.id.notification_3);
        // Votes starts on, so one click switches it off.
        assertTrue(votes.isChecked());
        votes.performClick();
        return screen;
    }

    private void returnResult(Activity screen) {
        // The screen must have finished with RESULT_OK; its result is then delivered to settings
        // against the same request intent it was started with.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(settings).receiveResult(opened.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }
}
