/*
 * Drives account, profile, follow, search, badge and notification actions through intents aimed at
 * NetworkService or ImageService, then reads each reply's error code and response extras. Each
 * outcome is cross-checked by calling the backend's HTTP endpoints directly with a user's token.
 * Each test first signs a user in with signInAs, and the NetworkService calls then act as that
 * user, as the follow test shows when Ann appears among Bob's followers. Other users are made with
 * signUp and act only through direct calls. The private helpers at the end build the service
 * intent, read the error extra, and flatten user lists from a reply or from raw JSON into id lists
 * for comparisons that depend on order.
 */
package com.solbelix.jericho.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.network.asyncTasks.SearchUsersTask;
import com.solbelix.jericho.network.beans.User;
import com.solbelix.jericho.network.beans.request.EditBean;
import com.solbelix.jericho.network.beans.request.ResetPasswordRequestBean;
import com.solbelix.jericho.network.beans.request.SignRequestBean;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.network.beans.response.ResponseBean;
import com.solbelix.jericho.network.beans.response.SignInResponseBean;
import com.solbelix.jericho.network.beans.response.UserBean;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The account, profile and social calls at the request layer: the intent a screen starts, the
 * request helper and RequestUtils against the backend stand-in, and ServiceHelper's broadcast back.
 */
public class UserRequestsTest extends JobTestCase {

    @Test
    public void signUpSignInAndResetPasswordWithMailedPin() {
        Intent reply = startForReply(network(Actions.ACTION_POST_SIGN_UP)
                .putExtra("data", new SignRequestBean("ann@example.com", "secret1")));
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        SignInResponseBean signedUp = reply.getParcelableExtra("response");
        assertEquals("ann@example.com", signedUp.email);
        assertEquals("ann", signedUp.firstName);
        // The returned token must already work for an authenticated read of the new user's record,
        // so sign-up also leaves the user signed in.
        assertEquals("ann@example.com", call(signedUp.token, "GET", "/user/" + signedUp.id, null)
                .getAsJsonObject().get("email").getAsString());

        reply = startForReply(network(Actions.ACTION_POST_SIGN_IN)
                .putExtra("data", new SignRequestBean("ann@example.com", "secret1")));
        SignInResponseBean signedIn = reply.getParcelableExtra("response");
        assertEquals(signedUp.id, signedIn.id);
        // A later sign-in must keep the same id but issue a token different from the sign-up one.
        assertNotEquals(signedUp.token, signedIn.token);

        // The one-element array lets the lambda hand its reply out, since a lambda may only
        // capture effectively final locals; pinMailedDuring returns the PIN mailed to the address
        // while the lambda runs.
        Intent[] pinReply = new Intent[1];
        String pin = pinMailedDuring("ann@example.com", () -> pinReply[0] = startForReply(
                network(Actions.ACTION_POST_REQUEST_PIN)
                        .putExtra("data", new ResetPasswordRequestBean("ann@example.com"))));
        assertEquals(ServiceHelper.SUCCESS, error(pinReply[0]));

        reply = startForReply(network(Actions.ACTION_POST_RESET_PASSWORD)
                .putExtra("data", new ResetPasswordRequestBean(pin, "ann@example.com", "newpass")));
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        // These sign-ins bypass the service and read the raw envelope: the new password gives
        // status ok, and the old one gives code ERROR_SIGN_IN.
        assertEquals("ok", signIn("ann@example.com", "newpass").get("status").getAsString());
        assertEquals(ErrorCodes.ERROR_SIGN_IN, signIn("ann@example.com", "secret1").get("code").getAsInt());
        // A PIN serves once.
        reply = startForReply(network(Actions.ACTION_POST_RESET_PASSWORD)
                .putExtra("data", new ResetPasswordRequestBean(pin, "ann@example.com", "again")));
        assertEquals(ErrorCodes.ERROR_RESET_PASSWORD_INVALID_PIN, error(reply));
    }

    @Test
    public void badPasswordUnknownUserAndUnknownEmailAreReported() {
        // A wrong password for an existing user and an unknown email get the same ERROR_SIGN_IN,
        // and neither reply carries a response extra.
        signUp("ann@example.com", "secret1");
        for (SignRequestBean wrong : new SignRequestBean[] {new SignRequestBean("ann@example.com", "nope"),
                new SignRequestBean("nobody@example.com", "secret1")}) {
            Intent reply = startForReply(network(Actions.ACTION_POST_SIGN_IN).putExtra("data", wrong));
            assertEquals(ErrorCodes.ERROR_SIGN_IN, error(reply));
            assertFalse(reply.hasExtra("response"));
        }
        // Requesting a PIN for an unregistered address has its own error code, distinct from the
        // sign-in failure.
        Intent reply = startForReply(network(Actions.ACTION_POST_REQUEST_PIN)
                .putExtra("data", new ResetPasswordRequestBean("nobody@example.com")));
        assertEquals(ErrorCodes.ERROR_REQUEST_PIN_EMAIL_NOT_EXISTS, error(reply));

        // An unknown user id still comes back in the reply's id extra, so a screen can match the
        // failure to its request, while the response stays null.
        signInAs("bob@example.com");
        reply = startForReply(network(Actions.ACTION_GET_USERS_INFO).putExtra("id", "999"));
        assertEquals(ErrorCodes.ERROR_NOT_EXISTS, error(reply));
        assertEquals("999", reply.getStringExtra("id"));
        assertNull(reply.getParcelableExtra("response"));
    }

    @Test
    public void profileEditAndPicture() throws Exception {
        JsonObject ann = signInAs("ann@example.com");
        String id = ann.get("id").getAsString();
        // The edit sets address, which the backend holds as location, as the check on the record
        // read directly shows.
        EditBean edit = new EditBean();
        edit.setFirstName("Annie");
        edit.setLastName("Lee");
        edit.setAddress("Oslo");
        assertEquals(ServiceHelper.SUCCESS, error(startForReply(
                network(Actions.ACTION_POST_USERS_INFO_DATA).putExtra("data", edit))));
        JsonObject held = call(token(ann), "GET", "/user/" + id, null).getAsJsonObject();
        assertEquals("Annie", held.get("first_name").getAsString());
        assertEquals("Oslo", held.get("location").getAsString());

        Intent reply = startForReply(network(Actions.ACTION_GET_USERS_INFO).putExtra("id", id));
        User user = reply.getParcelableExtra("response");
        assertEquals("Annie", user.getFirstName());
        assertEquals("Lee", user.getLastName());
        assertEquals("Oslo", user.getAddress());
        // Followers come back as a string, "0" for a user nobody follows.
        assertEquals("0", user.getFollowers());
        // Besides the User, the reply carries an EditBean filled from the same profile for the
        // edit form.
        EditBean form = reply.getParcelableExtra("edit_bean");
        assertEquals("Oslo", form.address);
        assertEquals(id, reply.getStringExtra("id"));

        // The picture upload goes through ImageService rather than NetworkService; EditBean(PNG)
        // carries the image as a Base64 string, which the final check compares with the re-encoded
        // download.
        reply = startForReply(new Intent(app, ImageService.class).setAction(Actions.ACTION_POST_PROFILE_PICTURE)
                .putExtra("data", new EditBean(PNG)));
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        String url = reply.getStringExtra("response");
        // The reply's response is the served URL, and the same URL is stored as the user's
        // profile_picture.
        assertTrue(url, url.startsWith("http://localhost:18080/media/"));
        assertEquals(url, call(token(ann), "GET", "/user/" + id, null).getAsJsonObject()
                .get("profile_picture").getAsString());
        // try-with-resources closes the stream; the bytes read back, once Base64-encoded, must
        // equal PNG exactly.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(PNG, Base64.getEncoder().encodeToString(in.readAllBytes()));
        }
    }

    @Test
    public void followUnfollowAndUserLists() {
        JsonObject ann = signInAs("ann@example.com");
        String annId = ann.get("id").getAsString();
        String bobId = signUp("bob@example.com", "secret1").get("id").getAsString();
        JsonObject carl = signUp("carl@example.com", "secret1");
        String carlId = carl.get("id").getAsString();
        // Carl follows Bob before Ann does, so Bob's followers then read Ann, Carl, newest first.
        follow(token(carl), bobId);

        // The follow action takes a User parcelable under follower_id with only its id set, while
        // the unfollow action further down takes the bare id string.
        User bob = new User();
        bob.setId(bobId);
        assertEquals(ServiceHelper.SUCCESS, error(startForReply(network(Actions.ACTION_POST_FOLLOWING)
                .putExtra("follower_id", bob).putExtra("tag", "ProfileActivity"))));
        assertEquals(List.of(annId, carlId),
                ids(call(token(ann), "GET", "/user/" + bobId + "/followers/?limit=30&offset=0", null)));

        // List replies echo the id and offset extras back so a screen can match each page to its
        // request.
        Intent reply = startForReply(network(Actions.ACTION_GET_USER_FOLLOWING).putExtra("id", annId)
                .putExtra("offset", "0"));
        assertEquals(List.of(bobId), userIds(reply));
        assertEquals(annId, reply.getStringExtra("id"));
        assertEquals("0", reply.getStringExtra("offset"));
        // Newest follower first; the offset skips the ones already received.
        reply = startForReply(network(Actions.ACTION_GET_USER_FOLLOWERS).putExtra("id", bobId).putExtra("offset", "1"));
        assertEquals(List.of(carlId), userIds(reply));
        // With Ann following Bob, the only suggestion is Carl, so neither Ann herself nor Bob is
        // offered.
        reply = startForReply(network(Actions.ACTION_GET_USER_FRIENDS_SUGGESTED).putExtra("offset", "0")
                .putExtra("limit", "30"));
        assertEquals(List.of(carlId), userIds(reply));

        reply = startForReply(network(Actions.ACTION_DELETE_FOLLOWING).putExtra("follower_id", bobId)
                .putExtra("tag", "ProfileActivity"));
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        assertEquals(0, call(token(ann), "GET", "/user/" + annId + "/following/?limit=30&offset=0", null)
                .getAsJsonArray().size());
        // A second unfollow of the same user is reported as ERROR_NOT_EXISTS, and the tag extra
        // still comes back with the failure.
        reply = startForReply(network(Actions.ACTION_DELETE_FOLLOWING).putExtra("follower_id", bobId)
                .putExtra("tag", "ProfileActivity"));
        assertEquals(ErrorCodes.ERROR_NOT_EXISTS, error(reply));
        assertEquals("ProfileActivity", reply.getStringExtra("tag"));
    }

    @Test
    public void searchEncodesTheTermAndFiltersFollowedUsers() {
        JsonObject ann = signInAs("ann@example.com");
        JsonObject zoe = signUp("zoe@example.com", "secret1");
        // Zoe's name gets a diaeresis through a direct PUT; the term "zoë h" must reach the server
        // intact and match first and last name together, returning only her.
        call(token(zoe), "PUT", "/user/", Map.of("first_name", "Zoë", "last_name", "Hart"));
        String zoeBId = signUp("zoe.b@example.com", "secret1").get("id").getAsString();

        assertEquals(List.of(zoe.get("id").getAsString()), search("zoë h", false));
        // Ann follows only zoe.b, so a plain "zoe" search finds both Zoes, but the search limited
        // to followed users finds just zoe.b.
        follow(token(ann), zoeBId);
        assertEquals(List.of(zoeBId), search("zoe", true));
        assertEquals(2, search("zoe", false).size());
    }

    @Test
    public void badgesListAndSingle() {
        JsonObject ann = signInAs("ann@example.com");
        String annId = ann.get("id").getAsString();
        // Bob following Ann gives her a first follower, which the loop below expects to earn badge
        // 4.
        follow(token(signUp("bob@example.com", "secret1")), annId);

        Intent reply = startForReply(network(Actions.ACTION_GET_BADGES).putExtra("id", annId).putExtra("offset", "0"));
        ArrayList<BadgeBean> badges = reply.getParcelableArrayListExtra("response");
        // All seven badges are listed whether held or not, and has marks the held ones.
        assertEquals(7, badges.size());
        for (BadgeBean badge : badges) {
            // Only "Popular" (id 4, a first follower) is held.
            assertEquals(badge.name, "4".equals(badge.id), badge.has);
        }
        assertEquals(annId, reply.getStringExtra("id"));
        assertEquals("0", reply.getStringExtra("offset"));

        // A single badge is fetched by user id and badge_id, and badge_id is echoed back in the
        // reply.
        reply = startForReply(network(Actions.ACTION_GET_BADGE).putExtra("id", annId).putExtra("badge_id", "4"));
        BadgeBean badge = reply.getParcelableExtra("response");
        assertEquals("Popular", badge.name);
        // Points come back as a string, "10" for Popular.
        assertEquals("10", badge.points);
        assertTrue(badge.has);
        assertEquals("4", reply.getStringExtra("badge_id"));
    }

    @Test
    public void notificationsListedAfterAFollowAndMarkedRead() {
        JsonObject ann = signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        // Bob's follow should give Ann a notification of type 1. The loop keeps the last match,
        // and if none exists followed stays null and the next line fails.
        follow(token(bob), ann.get("id").getAsString());

        Intent reply = startForReply(network(Actions.ACTION_GET_NOTIFICATIONS).putExtra("offset", "0"));
        assertEquals("0", reply.getStringExtra("offset"));
        NotificationBean followed = null;
        for (NotificationBean n : reply.<NotificationBean>getParcelableArrayListExtra("response")) {
            if (n.type == 1) {
                followed = n;
            }
        }
        assertEquals(bob.get("id").getAsString(), followed.user.id);
        assertEquals(0, followed.isRead);

        // After one notification is marked read, the loop checks over the raw list that it alone
        // has read 1 and every other one still has 0.
        assertEquals(ServiceHelper.SUCCESS, error(startForReply(
                network(Actions.ACTION_POST_NOTIFICATION_READ).putExtra("id", followed.id))));
        for (JsonElement n : call(token(ann), "GET", "/notification/?limit=30&offset=0", null).getAsJsonArray()) {
            JsonObject o = n.getAsJsonObject();
            assertEquals(o.get("id").getAsString().equals(followed.id) ? 1 : 0, o.get("read").getAsInt());
        }
    }

    /**
     * Runs SearchUsersTask directly rather than through an intent, collects the callback's bean in
     * a list and waits until it arrives; the error callback fails the test. Returns the ids of the
     * first result's users in server order.
     */
    private List<String> search(String term, boolean onlyFollowing) {
        List<ResponseBean<ArrayList<UserBean>>> results = new ArrayList<>();
        SearchUsersTask task = new SearchUsersTask(app, onlyFollowing);
        task.setSearchString(term);
        task.setCallback(new SearchUsersTask.Callback() {
            @Override
            public void searchUsersResponse(ResponseBean<ArrayList<UserBean>> bean) {
                results.add(bean);
            }

            @Override
            public void searchUserError(int errorCode) {
                throw new AssertionError("search failed: " + errorCode);
            }
        });
        task.execute();
        waitFor(() -> !results.isEmpty());
        assertEquals("ok", results.get(0).status);
        List<String> ids = new ArrayList<>();
        for (UserBean user : results.get(0).result) {
            ids.add(user.id);
        }
        return ids;
    }

    /**
     * Signs in over raw HTTP without a token and returns the whole envelope, so status and error
     * code can both be read.
     */
    private JsonObject signIn(String email, String password) {
        return envelope(null, "POST", "/signin/", Map.of("email", email, "password", password));
    }

    /**
     * Each NetworkService request is an explicit intent whose action selects the call.
     */
    private Intent network(String action) {
        return new Intent(app, NetworkService.class).setAction(action);
    }

    /**
     * Integer.MIN_VALUE is returned when the reply has no error extra, so a missing extra shows up
     * as that value rather than 0.
     */
    static int error(Intent reply) {
        return reply.getIntExtra("error", Integer.MIN_VALUE);
    }

    /**
     * Success is asserted before reading, so a failed list call fails here and not while iterating
     * a missing response.
     */
    private static List<String> userIds(Intent reply) {
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        List<String> ids = new ArrayList<>();
        for (UserBean user : reply.<UserBean>getParcelableArrayListExtra("response")) {
            ids.add(user.id);
        }
        return ids;
    }

    /**
     * The cast assumes the body is a JSON array; any other body throws ClassCastException.
     */
    private static List<String> ids(JsonElement users) {
        List<String> ids = new ArrayList<>();
        for (JsonElement user : (JsonArray) users) {
            ids.add(user.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }
}
