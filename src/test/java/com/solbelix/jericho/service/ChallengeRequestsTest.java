/*
 * Exercises the request layer for feeds, challenges, solutions, votes and comments. It starts
 * NetworkService, ImageService or VideoService with an action intent and reads the reply intent
 * that startForReply returns. For video uploads it checks the backend afterwards. A reply's status
 * is read with error() from UserRequestsTest and compared with ServiceHelper.SUCCESS or an
 * ErrorCodes value. The payload sits under "response", and request extras such as id, timestamp
 * and tag are echoed back. Helpers build the action intents, make a real MP4 with ffmpeg in a
 * temporary folder and register its metadata with ShadowMediaMetadataRetriever. They also download
 * uploaded media by URL to compare bytes.
 */
package com.solbelix.jericho.service;

import static com.solbelix.jericho.service.UserRequestsTest.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.network.beans.request.CommentRequestBean;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.CommentBean;
import com.solbelix.jericho.network.beans.response.CreateChallengeBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.network.beans.response.SubmitBean;
import com.solbelix.jericho.notifications.VideoNotification;
import com.solbelix.jericho.notifications.preferences.NotificationPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The feed, challenge, solution, vote and comment calls at the request layer: the intent a screen
 * starts, the request helper and RequestUtils against the backend stand-in, and the reply.
 */
public class ChallengeRequestsTest extends JobTestCase {

    /**
     * A fresh folder for each test, removed by JUnit afterwards; the generated clip lives in it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void feedsPageByTimestampCursor() {
        JsonObject ann = signInAs("ann@example.com");
        String bobId = null;
        // Four users each solve challenges 1 to 3 in turn, so the twelve solutions are posted in
        // the order bob1 to eve3.
        for (String name : List.of("bob", "carl", "dan", "eve")) {
            JsonObject user = signUp(name + "@example.com", "secret1");
            for (int challenge = 1; challenge <= 3; challenge++) {
                postSolution(token(user), challenge, name + challenge);
            }
            // Keeps only the first user's id, bob's, since later iterations find it already set.
            bobId = bobId == null ? user.get("id").getAsString() : bobId;
        }
        follow(token(ann), bobId);

        // Timestamp "0" asks for the newest page: the ten latest solutions, eve3 down to bob3,
        // with bob2 and bob1 left over.
        Intent reply = startForReply(feed(Actions.ACTION_GET_FEED_FRESH, "0"));
        List<SolutionBean> first = solutions(reply);
        assertEquals(List.of("eve3", "eve2", "eve1", "dan3", "dan2", "dan1", "carl3", "carl2", "carl1", "bob3"),
                texts(first));
        assertEquals("0", reply.getStringExtra("timestamp"));
        // The cursor is the date of the tenth, oldest row, bob3; the next request asks for what
        // comes after it.
        String cursor = Long.toString(first.get(9).time.date);
        reply = startForReply(feed(Actions.ACTION_GET_FEED_FRESH, cursor));
        List<SolutionBean> second = solutions(reply);
        assertEquals(List.of("bob2", "bob1"), texts(second));
        // The second page starts strictly older than the cursor, so bob3 is not repeated, and the
        // reply echoes the cursor it was given.
        assertTrue(second.get(0).time.date < first.get(9).time.date);
        assertEquals(cursor, reply.getStringExtra("timestamp"));

        // Home holds the followed users' solutions; solved-by a challenge's, echoing its int id.
        assertEquals(List.of("bob3", "bob2", "bob1"),
                texts(solutions(startForReply(feed(Actions.ACTION_GET_FEED_HOME, "0")))));
        // The solved-by feed takes an int id for the challenge and echoes that int back; challenge
        // 2 was solved by all four users, newest first.
        reply = startForReply(network(Actions.ACTION_GET_FEED_SOLVED_BY).putExtra("id", 2).putExtra("timestamp", "0"));
        assertEquals(List.of("eve2", "dan2", "carl2", "bob2"), texts(solutions(reply)));
        assertEquals(2, reply.getIntExtra("id", 0));
        // The profile feed takes the user's string id and an explicit limit of "2", so only bob's
        // two newest solutions return.
        reply = startForReply(network(Actions.ACTION_GET_FEED_USER_PROFILE).putExtra("id", bobId)
                .putExtra("limit", "2").putExtra("timestamp", "0"));
        assertEquals(List.of("bob3", "bob2"), texts(solutions(reply)));
        assertEquals(bobId, reply.getStringExtra("id"));
    }

    @Test
    public void challengesTodayCreateDareZoneAndGetOne() {
        JsonObject ann = signInAs("ann@example.com");
        String annId = ann.get("id").getAsString();
        JsonObject bob = signUp("bob@example.com", "secret1");
        String bobId = bob.get("id").getAsString();
        follow(token(ann), bobId);

        // The challenges of the day need no setup: three named challenges come back, the first
        // marked as a system challenge in the "Outdoor" category.
        Intent reply = startForReply(network(Actions.ACTION_GET_TODAY_CHALLENGE).putExtra("offset", "0"));
        List<ChallengeBean> today = challenges(reply);
        assertEquals(List.of("Catch the sunrise", "Cold water", "Plant a tree"), names(today));
        assertEquals(1, today.get(0).isSystem);
        assertEquals("Outdoor", today.get(0).categories.get(0).name);

        // The nominee list holds bob's id; below, bob's view of the challenge names the creator in
        // challenged_by.
        CreateChallengeBean dare = new CreateChallengeBean("Handstand", "Hold it ten seconds", PNG,
                new ArrayList<>(List.of(bobId)), 1);
        // Image challenges go through ImageService rather than NetworkService, with the bean under
        // "data".
        reply = startForReply(new Intent(app, ImageService.class).setAction(Actions.ACTION_POST_CHALLENGE)
                .putExtra("data", dare));
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        ChallengeBean created = reply.getParcelableExtra("response");
        assertEquals("Handstand", created.name);
        assertEquals(1, created.isDareZone);
        assertEquals(1, created.type);
        assertEquals(annId, created.userCreator.id);
        // The uploaded image is downloaded from the challenge's URL and re-encoded, and must equal
        // the PNG string sent.
        assertEquals(PNG, base64(media(created.image)));
        // Bob was nominated: he sees who dared him.
        assertEquals(annId, call(token(bob), "GET", "/challenge/" + created.id, null).getAsJsonObject()
                .getAsJsonObject("challenged_by").get("id").getAsString());

        // The new challenge is the only entry both in the Dare Zone list and in the creator's own
        // challenge list.
        reply = startForReply(network(Actions.ACTION_GET_DARE_ZONE).putExtra("offset", "0"));
        assertEquals(List.of("Handstand"), names(challenges(reply)));
        reply = startForReply(network(Actions.ACTION_GET_CHALLENGES_USER).putExtra("id", annId).putExtra("offset", "0"));
        assertEquals(List.of("Handstand"), names(challenges(reply)));
        reply = startForReply(network(Actions.ACTION_GET_CHALLENGE).putExtra("id", created.id));
        assertEquals("Hold it ten seconds", ((ChallengeBean) reply.getParcelableExtra("response")).description);
        assertEquals(created.id, reply.getIntExtra("id", 0));

        // For an unknown id the reply carries ERROR_NOT_EXISTS and still echoes the requested id,
        // 999.
        reply = startForReply(network(Actions.ACTION_GET_CHALLENGE).putExtra("id", 999));
        assertEquals(ErrorCodes.ERROR_NOT_EXISTS, error(reply));
        assertEquals(999, reply.getIntExtra("id", 0));
    }

    @Test
    public void solutionsAsPictureAndAsMultipartVideo() throws Exception {
        JsonObject ann = signInAs("ann@example.com");
        // A picture solution for challenge 1; the same bean is submitted again below to get the
        // already-solved error.
        SubmitBean picture = new SubmitBean(1, "At dawn", PNG, new ArrayList<>());
        Intent reply = startForReply(new Intent(app, ImageService.class).setAction(Actions.ACTION_POST_SOLUTION)
                .putExtra("data", picture));
        SolutionBean solved = reply.getParcelableExtra("response");
        assertEquals(1, solved.challenge.id);
        assertEquals("At dawn", solved.solutionText);
        assertEquals(ann.get("id").getAsString(), solved.user.id);
        assertEquals(PNG, base64(media(solved.solutionImageUrl)));
        reply = startForReply(network(Actions.ACTION_GET_SOLUTION).putExtra("id", solved.id));
        assertEquals(solved.solutionImageUrl, ((SolutionBean) reply.getParcelableExtra("response")).solutionImageUrl);
        assertEquals(solved.id, reply.getIntExtra("id", 0));
        // A second submission for the same challenge by the same user is refused with
        // ERROR_CHALLENGE_ALREADY_SOLVED.
        reply = startForReply(new Intent(app, ImageService.class).setAction(Actions.ACTION_POST_SOLUTION)
                .putExtra("data", picture));
        assertEquals(ErrorCodes.ERROR_CHALLENGE_ALREADY_SOLVED, error(reply));

        File video = video();
        // The challenge_name extra is what later comes back as the reply's tag when this upload
        // fails.
        Intent createVideoChallenge = new Intent(app, VideoService.class).setAction(Actions.ACTION_POST_CHALLENGE)
                .putExtra("data", new CreateChallengeBean("Juggle", "Three balls", video.getPath(), new ArrayList<>(), 1, 0))
                .putExtra("challenge_name", "Juggle");
        // Metadata is registered before the service starts, so the upload can read the clip's size
        // and a frame and send a .jpg thumbnail.
        decodable(video);
        app.startService(createVideoChallenge);
        runServices();
        // The video challenge is read from the backend's public Dare Zone list; it is the only
        // one, so index 0 is it.
        JsonObject challenge = call(token(ann), "GET", "/user/dare_zone_challenges/public/?limit=10&offset=0", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Juggle", challenge.get("name").getAsString());
        // Type 2 here, against type 1 for the image challenge above; the stored video must be
        // byte-identical to the local file.
        assertEquals(2, challenge.get("type").getAsInt());
        assertArrayEquals(Files.readAllBytes(video.toPath()), media(challenge.get("video").getAsString()));
        assertTrue(challenge.get("thumbnail").getAsString().endsWith(".jpg"));

        int challengeId = challenge.get("id").getAsInt();
        app.startService(new Intent(app, VideoService.class).setAction(Actions.ACTION_POST_SOLUTION)
                .putExtra("data", new SubmitBean(challengeId, "Juggling", video.getPath(), new ArrayList<>(), 0))
                .putExtra("challenge_name", "Juggle"));
        runServices();
        JsonObject solution = call(token(ann), "GET", "/challenge/" + challengeId + "/challengesolutions/?limit=10", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Juggling", solution.get("text").getAsString());
        assertArrayEquals(Files.readAllBytes(video.toPath()), media(solution.get("video").getAsString()));

        // Each finished upload is told with the upload notification.
        NotificationPrefs prefs = NotificationPrefs.getInstance(app);
        // Each counter is 1, one for the video challenge and one for the video solution.
        assertEquals(1, prefs.getVideoDareZone());
        assertEquals(1, prefs.getVideoSolution());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(VideoNotification.TAG_NOTIFICATION_ID));

        // With no answer from the server, the upload fails and says so.
        backend.stop();
        // A copy of the same upload request is sent with the backend stopped. The reply carries
        // ERROR_SUBMIT_CHALLENGE and the challenge name as its tag.
        reply = startForReply(new Intent(createVideoChallenge));
        assertEquals(ErrorCodes.ERROR_SUBMIT_CHALLENGE, error(reply));
        // The failure also posts a notification under the id NotificationPrefs records as the last
        // error notification.
        assertEquals("Juggle", reply.getStringExtra("tag"));
        assertNotNull(shadowOf(notifications).getNotification(prefs.getLastErrorNotificationId()));
    }

    @Test
    public void aClipTheDeviceCannotReadGoesUpWithoutAThumbnail() throws Exception {
        // No decodable call here, so no metadata is registered for this clip's path.
        JsonObject ann = signInAs("ann@example.com");
        File video = video();
        app.startService(new Intent(app, VideoService.class).setAction(Actions.ACTION_POST_CHALLENGE)
                .putExtra("data", new CreateChallengeBean("Juggle", "Three balls", video.getPath(), new ArrayList<>(), 1, 0)));
        runServices();
        JsonObject challenge = call(token(ann), "GET", "/user/dare_zone_challenges/public/?limit=10&offset=0", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        // The upload still succeeds, but the challenge is stored with a JSON null thumbnail.
        assertTrue(challenge.get("thumbnail").isJsonNull());

        int challengeId = challenge.get("id").getAsInt();
        app.startService(new Intent(app, VideoService.class).setAction(Actions.ACTION_POST_SOLUTION)
                .putExtra("data", new SubmitBean(challengeId, "Juggling", video.getPath(), new ArrayList<>(), 0)));
        runServices();
        JsonObject solution = call(token(ann), "GET", "/challenge/" + challengeId + "/challengesolutions/?limit=10", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Juggling", solution.get("text").getAsString());
        // The video solution is likewise stored without a thumbnail.
        assertTrue(solution.get("thumbnail").isJsonNull());
    }

    @Test
    public void votesUpDownAndTheirErrors() {
        JsonObject ann = signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        int bobs = postSolution(token(bob), 1, "bob's");
        int anns = postSolution(token(ann), 2, "ann's");

        // Every vote request carries the solution id, a tag of "SolutionActivity" plus that id,
        // and the voter's id as data.
        assertEquals(ServiceHelper.SUCCESS, error(vote(Actions.ACTION_POST_VOTE_UP, bobs, ann)));
        JsonObject held = call(token(bob), "GET", "/challenge/solutions/" + bobs, null).getAsJsonObject();
        assertEquals(1, held.get("upvotes_number").getAsInt());
        assertEquals(ann.get("id").getAsString(),
                held.getAsJsonArray("upvoters").get(0).getAsJsonObject().get("id").getAsString());

        // Voting up twice is refused, and the tag comes back unchanged so the reply can be matched
        // to its screen.
        Intent reply = vote(Actions.ACTION_POST_VOTE_UP, bobs, ann);
        assertEquals(ErrorCodes.ERROR_ALREADY_VOTED, error(reply));
        assertEquals("SolutionActivity" + bobs, reply.getStringExtra("tag"));
        // A downvote on the user's own solution is refused with ERROR_CANNOT_VOTE_YOURSELF.
        assertEquals(ErrorCodes.ERROR_CANNOT_VOTE_YOURSELF, error(vote(Actions.ACTION_POST_VOTE_DOWN, anns, ann)));

        // A downvote after an upvote switches the vote: up goes from 1 to 0 and down from 0 to 1.
        assertEquals(ServiceHelper.SUCCESS, error(vote(Actions.ACTION_POST_VOTE_DOWN, bobs, ann)));
        // Read with the voter's own token this time, so the "vote" field reports that user's vote,
        // -1.
        held = call(token(ann), "GET", "/challenge/solutions/" + bobs, null).getAsJsonObject();
        assertEquals(0, held.get("upvotes_number").getAsInt());
        assertEquals(1, held.get("downvotes_number").getAsInt());
        assertEquals(-1, held.get("vote").getAsInt());

        // Deleting the downvote succeeds once; deleting it again finds nothing and returns
        // ERROR_NOT_EXISTS.
        assertEquals(ServiceHelper.SUCCESS, error(vote(Actions.ACTION_DELETE_VOTE_DOWN, bobs, ann)));
        assertEquals(0, call(token(ann), "GET", "/challenge/solutions/" + bobs, null).getAsJsonObject()
                .get("downvotes_number").getAsInt());
        assertEquals(ErrorCodes.ERROR_NOT_EXISTS, error(vote(Actions.ACTION_DELETE_VOTE_DOWN, bobs, ann)));
    }

    @Test
    public void commentsWithMentionPageByTimestamp() {
        JsonObject ann = signInAs("ann@example.com");
        JsonObject bob = signUp("bob@example.com", "secret1");
        JsonObject carl = signUp("carl@example.com", "secret1");
        String carlId = carl.get("id").getAsString();
        int solution = postSolution(token(bob), 1, "sunrise");
        // bob's comment is posted straight to the backend first, so it is the older of the two.
        call(token(bob), "POST", "/challenge/solutions/" + solution + "/comments/", Map.of("text", "First!"));

        // The mention is written inline as "{id:" plus carl's id; the backend resolves it into
        // mentionedUsers.
        Intent reply = startForReply(network(Actions.ACTION_POST_COMMENT).putExtra("id", solution)
                .putExtra("data", new CommentRequestBean("Look, {id:" + carlId + "} ")));
        assertEquals(ServiceHelper.SUCCESS, error(reply));

        // Timestamp "0" with limit "1" returns only the newest comment, and the reply echoes the
        // solution id.
        reply = startForReply(comments(solution, "0", "1"));
        List<CommentBean> newest = reply.getParcelableArrayListExtra("response");
        assertEquals(1, newest.size());
        assertEquals("Look, {id:" + carlId + "} ", newest.get(0).text);
        assertEquals(ann.get("id").getAsString(), newest.get(0).user.id);
        assertEquals(carlId, newest.get(0).mentionedUsers.get(0).id);
        assertEquals(solution, reply.getIntExtra("id", 0));
        // Passing the newest comment's date as the cursor with limit "30" returns only the older
        // comment, "First!".
        reply = startForReply(comments(solution, Long.toString(newest.get(0).time.date), "30"));
        List<CommentBean> older = reply.getParcelableArrayListExtra("response");
        assertEquals(1, older.size());
        assertEquals("First!", older.get(0).text);

        // Carl is told of the mention in a comment (type 6, model 4).
        JsonObject mention = call(token(carl), "GET", "/notification/?limit=30&offset=0", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        // The mentioned user's newest notification is the mention, pointing at the commented
        // solution.
        assertEquals(6, mention.get("type").getAsInt());
        assertEquals(4, mention.get("model").getAsInt());
        assertEquals(solution, mention.get("solution_id").getAsInt());
    }

    private Intent network(String action) {
        // Base request intent for NetworkService; callers add the action's own extras.
        return new Intent(app, NetworkService.class).setAction(action);
    }

    private Intent feed(String action, String timestamp) {
        return network(action).putExtra("timestamp", timestamp);
    }

    /**
     * All three comment-paging values are passed as extras: the solution id as an int, the
     * timestamp and limit as strings.
     */
    private Intent comments(int solution, String timestamp, String limit) {
        return network(Actions.ACTION_GET_COMMENTS).putExtra("id", solution).putExtra("timestamp", timestamp)
                .putExtra("limit", limit);
    }

    /**
     * Sends the vote and returns the reply. The voter's id goes in "data", and the tag ties the
     * reply to one solution's screen.
     */
    private Intent vote(String action, int solution, JsonObject me) {
        return startForReply(network(action).putExtra("id", solution).putExtra("tag", "SolutionActivity" + solution)
                .putExtra("data", me.get("id").getAsString()));
    }

    /** A one-second 160x120 MP4 made with ffmpeg. */
    private File video() throws Exception {
        // Written into the temporary folder, so each test gets its own clip.
        File video = new File(temp.getRoot(), "clip.mp4");
        // The lavfi testsrc source draws a synthetic test pattern, so no input file is needed;
        // "-y" overwrites any existing file.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", video.getPath())
                .redirectErrorStream(true).start();
        // stderr is merged into stdout and the whole output is read before waitFor, so ffmpeg
        // cannot block on a full pipe.
        String output = new String(ffmpeg.getInputStream().readAllBytes());
        // A non-zero exit fails the test with ffmpeg's own output as the message; ffmpeg must be
        // on the PATH.
        assertEquals(output, 0, ffmpeg.waitFor());
        return video;
    }

    /** Robolectric has no video decoder: give it the clip's size, length and middle frame. */
    private static void decodable(File video) {
        // Metadata is keyed by absolute path, which must match the path the service opens.
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // MediaMetadataRetriever frame times are in microseconds, so 500000 is the midpoint of the
        // 1000 ms clip; the frame is a blank 160x120 bitmap.
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
    }

    private static byte[] media(String url) {
        // Opens the media URL the backend returned and reads it fully; try-with-resources closes
        // the stream either way.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            // An IOException is rethrown as an AssertionError, so a download failure fails the
            // test instead of having to be declared.
            throw new AssertionError(e);
        }
    }

    private static String base64(byte[] data) {
        // Standard Base64 encoding, the same form as the PNG string sent, so the two compare as
        // strings.
        return Base64.getEncoder().encodeToString(data);
    }

    private static List<SolutionBean> solutions(Intent reply) {
        // The status is checked before the list is read, so a failed request fails here instead of
        // on a null list.
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        return reply.getParcelableArrayListExtra("response");
    }

    private static List<ChallengeBean> challenges(Intent reply) {
        assertEquals(ServiceHelper.SUCCESS, error(reply));
        return reply.getParcelableArrayListExtra("response");
    }

    /**
     * Keeps the reply's order, so equality with a list checks both content and ordering.
     */
    private static List<String> texts(List<SolutionBean> solutions) {
        List<String> texts = new ArrayList<>();
        for (SolutionBean solution : solutions) {
            texts.add(solution.solutionText);
        }
        return texts;
    }

    private static List<String> names(List<ChallengeBean> challenges) {
        List<String> names = new ArrayList<>();
        for (ChallengeBean challenge : challenges) {
            names.add(challenge.name);
        }
        return names;
    }
}
