/*
 * Robolectric tests drive the find-friends screens against freshly signed-up users: the suggested
 * list, Facebook friends reached through a permission dialog and a login screen, and contacts
 * matched by e-mail through a fake contacts provider. Each test signs in as ann, creates the other
 * users, opens SuggestedActivity and calls runServices before asserting, because the lists are
 * only checked after that step. The static helpers rows, row and name read FollowerListAdapter
 * rows out of R.id.listView, and FollowerJobTest imports them as well.
 */
package com.solbelix.jericho.activities.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.profile.ProfileActivity;
import com.solbelix.jericho.activities.signin.FBSignInActivity;
import com.solbelix.jericho.adapters.FollowerListAdapter;
import com.solbelix.jericho.preferences.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Job 32: find friends among suggested users, Facebook friends and the device's contacts. */
public class FindFriendsJobTest extends JobTestCase {

    /**
     * Returns the FollowerListAdapter behind R.id.listView, unwrapping a HeaderViewListAdapter
     * when the list has a header or footer; if the list holds any other adapter type, the cast
     * throws ClassCastException.
     */
    static FollowerListAdapter rows(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        // Lists with a header or footer wrap the adapter.
        return (FollowerListAdapter) (adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    static View row(Activity activity, int position) {
        // Passes null as the convertView, so the adapter is never handed a recycled view, and two
        // calls for the same position need not return the same object.
        return rows(activity).getView(position, null, activity.findViewById(R.id.listView));
    }

    static String name(View row) {
        // Expected names in these tests carry a trailing space, as in "carl ", so comparisons use
        // the text exactly as the row shows it.
        return ((TextView) row.findViewById(R.id.profileName)).getText().toString();
    }

    private SuggestedActivity openSuggested() {
        // setup() takes the activity through create, start, resume and visible, and runServices
        // follows so that the suggestion load is done before any row is read.
        SuggestedActivity activity = Robolectric.buildActivity(SuggestedActivity.class).setup().get();
        runServices();
        return activity;
    }

    /** Presses the dialog's allow button, as the user does after reading its message. */
    private void allow(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking the message before clicking makes the test fail on the wrong dialog instead of
        // silently allowing something else.
        assertEquals(string(message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.allow).performClick();
    }

    @Test
    public void suggestedUsersAreFollowedFromTheList() {
        JsonObject ann = signInAs("ann@example.com");
        String bobToken = signUp("bob@example.com", "secret1").get("token").getAsString();
        String carlId = signUp("carl@example.com", "secret1").get("id").getAsString();
        // Bob follows carl, and the test then expects two suggestions with carl at position 0.
        follow(bobToken, carlId);

        SuggestedActivity activity = openSuggested();
        assertEquals(2, rows(activity).getCount());
        View carl = row(activity, 0);
        assertEquals("carl ", name(carl));

        TextView follow = carl.findViewById(R.id.follow);
        follow.performClick();
        runServices();
        // After the click and runServices, the label reads button_following, and the server's
        // following list for ann starts with carl's id.
        assertEquals(string(R.string.button_following), follow.getText().toString());
        assertEquals(carlId, call(ann.get("token").getAsString(), "GET",
                "/user/" + ann.get("id").getAsString() + "/following/", null)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());

        // Tapping the name starts ProfileActivity for a result, with carl's id in the "id" extra.
        carl.findViewById(R.id.profileName).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(carlId, profile.getStringExtra("id"));
    }

    @Test
    public void facebookFriendsAreListedAfterConnecting() {
        signInAs("ann@example.com");
        String daveToken = signUp("dave@example.com", "secret1").get("token").getAsString();
        // Dave links a Facebook id and token on the server, so that he can come back as one of
        // ann's Facebook friends.
        call(daveToken, "PUT", "/user/connect/facebook/",
                Map.of("facebook_id", "100000000000001", "facebook_access_token", "dave-token"));
        SuggestedActivity activity = openSuggested();
        ShadowActivity shadow = shadowOf(activity);

        // A cancelled Facebook login only says so.
        activity.findFriendsFacebook(null);
        allow(R.string.dialog_facebook_message);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(FBSignInActivity.class.getName(), login.intent.getComponent().getClassName());
        // A RESULT_CANCELED with no data must end in the error_facebook toast and start nothing
        // further.
        shadow.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.error_facebook), lastToast());

        activity.findFriendsFacebook(null);
        allow(R.string.dialog_facebook_message);
        login = shadow.getNextStartedActivityForResult();
        // On the second try the FBSignInActivity built from the login intent has finished by the
        // end of setup, and its own result code and intent are fed back to the suggested screen.
        FBSignInActivity facebook = Robolectric.buildActivity(FBSignInActivity.class, login.intent).setup().get();
        assertTrue(facebook.isFinishing());
        shadow.receiveResult(login.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        runServices();

        // A successful login marks Facebook as connected in the session and then starts
        // FriendsActivity for a result.
        assertTrue(SessionManager.getInstance(app).getIsFacebookConnected());
        Intent friends = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
        FriendsActivity list = Robolectric.buildActivity(FriendsActivity.class, friends).setup().get();
        runServices();
        // Of all the signed-up users, only dave has a Facebook link, so the list holds exactly one
        // row.
        assertEquals(1, rows(list).getCount());
        assertEquals("dave ", name(row(list, 0)));
    }

    @Test
    public void contactsWithAccountsAreListedAfterAllowing() {
        signInAs("ann@example.com");
        signUp("erin@example.com", "secret1");
        signUp("frank@example.com", "secret1");
        // Registering Contacts under ContactsContract.AUTHORITY makes the app's contact queries
        // reach it; of its two addresses only erin's belongs to an account, and frank is not among
        // them, so one row is expected.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);

        SuggestedActivity activity = openSuggested();
        activity.findFriendsContacts(null);
        allow(R.string.dialog_contacts_message);
        // Allowing the dialog stores the contacts permission in the session before
        // ContactsActivity is started.
        assertTrue(SessionManager.getInstance(app).getIsContactsConnected());
        Intent contacts = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());

        ContactsActivity list = Robolectric.buildActivity(ContactsActivity.class, contacts).setup().get();
        runServices();
        assertEquals(1, rows(list).getCount());
        assertEquals("erin ", name(row(list, 0)));
    }

    @Test
    public void failedLoadsStopTheirSpinners() {
        signInAs("ann@example.com");
        SuggestedActivity suggested = openSuggested();
        failedRefresh(suggested, suggested);

        // Ann has never linked Facebook, and the friends screen opened with the
        // "get_users_friends_facebook" action must still hide its spinner once services have run.
        Intent intent = new Intent(app, FriendsActivity.class)
                .putExtra(FriendsActivity.KEY_ACTION, "get_users_friends_facebook");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        runServices();
        assertEquals(View.GONE, friends.findViewById(R.id.loading_progressBar).getVisibility());
    }

    /** The device's contacts: two e-mail addresses, one of them of a user of the app. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true tells the framework the provider is ready; it has no state to set up.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the single column Email.DATA and gets rows only for
            // Email.CONTENT_URI; any other URI gets an empty cursor with the same column, and
            // projection, selection, args and order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            if (ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(uri)) {
                cursor.addRow(new Object[] {"erin@example.com"});
                cursor.addRow(new Object[] {"nobody@example.com"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report 0 rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
