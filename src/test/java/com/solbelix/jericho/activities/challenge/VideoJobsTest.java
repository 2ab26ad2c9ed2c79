/*
 * Covers video challenges and solutions with real clips, plus cached playback. run executes ffmpeg
 * and ffprobe and fails the test on a nonzero exit. record writes a one-second 120x90 clip, and
 * describe registers its metadata with ShadowMediaMetadataRetriever, since the shadow reports only
 * what has been added to it. recordAndCrop answers a screen's camera request with such a clip,
 * cycles the screen through stop and restart before resume, and checks the cropped 90x90 result.
 * postVideo uploads multipart forms straight to the server to set up other users' data.
 */
package com.solbelix.jericho.activities.challenge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoApplication;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.CameraActivity;
import com.solbelix.jericho.activities.profile.UserChallengesActivity;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.notifications.VideoNotification;
import com.solbelix.jericho.utils.FileCache;
import com.solbelix.jericho.utils.PhotoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 20 and 22 (a challenge and a solution with a cropped video) and 24 (cached playback). */
public class VideoJobsTest extends JobTestCase {

    /**
     * Used both as form input and as the expected challenge text.
     */
    private static final String DESCRIPTION = "Juggle three balls for ten seconds without dropping one.";

    @Before
    public void bindCropService() {
        bindCropVideoService();
    }

    private static String run(String... command) throws Exception {
        // Error output is merged into standard output, so one read drains everything the tool
        // prints and that text serves as the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads to end of stream before waitFor, so the process never stalls on a full output
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        // Trimmed so one-line answers such as "90,90" compare exactly.
        return output.trim();
    }

    /** A one-second clip as the camera records it; the device's media framework can describe it. */
    private static File record() throws Exception {
        // The clip goes where PhotoUtils places videos, the same path the camera screen would hand
        // back.
        File clip = PhotoUtils.getOutputVideoMediaFile();
        // lavfi's testsrc generates a 10 fps, 120x90 test pattern for one second; -y overwrites an
        // earlier file and -nostdin stops ffmpeg waiting on input.
        run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=120x90:rate=10",
                "-pix_fmt", "yuv420p", clip.getPath());
        describe(clip.getPath(), 120, 90);
        return clip;
    }

    /** What the media framework tells of a clip: its size, its length and its middle frame. */
    private static void describe(String path, int width, int height) {
        // Width, height and a 1000 ms duration are registered under the clip's path; describe must
        // be called again for each new file, as for the cropped one.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Frame times are in microseconds, so 500000 is 0.5 s, the middle of the 1000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * The screen opened the camera; the user records a clip there and comes back. Coming back
     * binds the crop service again, which crops the clip. Returns the cropped file.
     */
    private String recordAndCrop(ActivityController<? extends Activity> screen) throws Exception {
        Activity activity = screen.get();
        // The caller has already called camera(null); this takes that pending request off the
        // queue.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        File clip = record();
        // The result is delivered while the screen is stopped and restarted, as when returning
        // from the camera, which is when the crop service is bound again.
        screen.pause().stop().restart();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent("video").putExtra("videoPath", clip.getPath()));
        // Pending fragment transactions are flushed so the progress fragment's state can be
        // checked at once.
        activity.getFragmentManager().executePendingTransactions();
        // The progress fragment shows while the crop runs.
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.fragment_progress).isHidden());
        screen.resume();
        VideoView video = activity.findViewById(R.id.video);
        // A video path is set on the view only when cropping is done, so the test polls for it.
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_progress).isHidden());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        String cropped = shadowOf(video).getVideoPath();
        // The centre square of the 120x90 clip.
        assertEquals("90,90", run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height", "-of", "csv=p=0", cropped));
        // The cropped file needs its own metadata, since the shadow retriever knows only
        // registered paths; 90x90 matches what ffprobe reported.
        describe(cropped, 90, 90);
        return cropped;
    }

    private void assertUploadedNotification(String challengeName) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id VideoNotification uses.
        Notification notification = shadowOf(manager).getNotification(VideoNotification.TAG_NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals(challengeName, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(string(R.string.video_uploaded), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Posts a form with a clip as its "video" part, as VideoService does, as the user with this token. */
    private JsonObject postVideo(String token, String path, String... fields) throws Exception {
        // nanoTime makes the boundary differ from call to call.
        String boundary = "clip" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields are read as name/value pairs, so an odd count fails with an index error on
        // fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"clip.mp4\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // A fresh clip is recorded for each upload and sent as the raw bytes of the "video" part.
        body.write(Files.readAllBytes(record().toPath()));
        // The boundary with a trailing "--" closes the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        // The token goes in the authorization header as is.
        c.setRequestProperty("authorization", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // getInputStream throws on an HTTP error status, which fails the test before the envelope
        // is read.
        try (InputStream in = c.getInputStream()) {
            JsonObject envelope = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // The whole envelope is the failure message when "status" is not "ok"; only "result"
            // is returned.
            assertEquals(envelope.toString(), "ok", envelope.get("status").getAsString());
            return envelope.getAsJsonObject("result");
        }
    }

    /** Another user's public video challenge; returns its id. */
    private int videoChallengeBy(String token) throws Exception {
        // Type "2" matches the type the first test finds on its listed video challenge.
        return postVideo(token, "/challenge/", "name", "Juggling", "description", DESCRIPTION,
                "type", "2", "dare_zone", "true", "is_public", "1").get("id").getAsInt();
    }

    @Test
    public void videoChallengeIsCroppedUploadedAndNotified() throws Exception {
        String me = token(signInAs("ann@example.com"));
        ActivityController<CreateChallengeActivity> screen = Robolectric.buildActivity(CreateChallengeActivity.class).setup();
        CreateChallengeActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.name)).setText("Juggle three");
        ((EditText) activity.findViewById(R.id.description)).setText(DESCRIPTION);
        ((CheckBox) activity.findViewById(R.id.isPrivate)).setChecked(false);
        // A photo taken first gives way to the video recorded after it.
        activity.camera(null);
        // A 40x30 JPEG is written and returned as the first camera result, so the preview shows a
        // photo before the video is recorded.
        File photo = PhotoUtils.getOutputMediaFile();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent("image").putExtra("imageUri", Uri.fromFile(photo)));
        ImageView preview = activity.findViewById(R.id.image);
        waitFor(() -> preview.getDrawable() != null);
        // A second camera request, answered by recordAndCrop.
        activity.camera(null);
        recordAndCrop(screen);
        // Taking the video clears the photo preview.
        assertNull(preview.getDrawable());

        activity.findViewById(R.id.submit).performClick();
        // The toast comes right after the click, before services run, because the upload happens
        // afterwards in the background.
        assertEquals(string(R.string.video_will_be_uploaded), lastToast());
        assertTrue(activity.isFinishing());
        runServices();

        // After the upload the notification carries the challenge's name as title and the uploaded
        // text as body.
        assertUploadedNotification("Juggle three");
        JsonObject listed = call(me, "GET", "/user/dare_zone_challenges/public/", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Juggle three", listed.get("name").getAsString());
        assertEquals(2, listed.get("type").getAsInt());
        // The server stores the video as an .mp4 and returns a thumbnail with the listing.
        assertTrue(listed.get("video").getAsString().endsWith(".mp4"));
        assertTrue(listed.has("thumbnail"));
    }

    @Test
    public void aClipThatCannotBeCroppedIsNotTakenAsTheVideo() throws Exception {
        signInAs("ann@example.com");
        ActivityController<CreateChallengeActivity> screen = Robolectric.buildActivity(CreateChallengeActivity.class).setup();
        CreateChallengeActivity activity = screen.get();
        activity.camera(null);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The recording was cut short: the start of the file is there, the rest is missing.
        File clip = record();
        // Only the first 1000 bytes are kept, so ffmpeg cannot crop the file.
        Files.write(clip.toPath(), Arrays.copyOf(Files.readAllBytes(clip.toPath()), 1000));
        screen.pause().stop().restart();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent("video").putExtra("videoPath", clip.getPath()));
        // Resuming lets the crop attempt run on the truncated file.
        screen.resume();

        Fragment progress = activity.getFragmentManager().findFragmentById(R.id.fragment_progress);
        // The progress fragment is hidden even when the crop fails, so the test polls until it is.
        waitFor(progress::isHidden);
        // Neither a video path nor the play button is set from a clip that could not be cropped.
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.video)).getVideoPath());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void videoSolutionIsCroppedUploadedAndNotified() throws Exception {
        int challengeId = videoChallengeBy(token(signUp("bob@example.com", "secret1")));
        JsonObject ann = signInAs("ann@example.com");
        // Fetches the challenge and parses only @Expose fields into a ChallengeBean, which is then
        // passed to the screen as its CHALLENGE extra.
        ChallengeBean challenge = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(call(token(ann), "GET", "/challenge/" + challengeId, null), ChallengeBean.class);
        ActivityController<SubmitSolutionActivity> screen = Robolectric.buildActivity(SubmitSolutionActivity.class,
                new Intent(app, SubmitSolutionActivity.class).putExtra(SubmitSolutionActivity.CHALLENGE, challenge)).setup();
        SubmitSolutionActivity activity = screen.get();
        activity.camera(null);
        // peek leaves the request queued, so recordAndCrop can still take it off.
        assertEquals(CameraActivity.CAMERA_MODE_VIDEO, shadowOf(activity).peekNextStartedActivityForResult()
                .intent.getIntExtra(CameraActivity.KEY_CAMERA_MODE, 0));
        recordAndCrop(screen);

        activity.findViewById(R.id.submit).performClick();
        assertEquals(string(R.string.video_will_be_uploaded), lastToast());
        assertTrue(activity.isFinishing());
        runServices();

        // The notification's title is the challenge's name, "Juggling", not the solution's text.
        assertUploadedNotification("Juggling");
        JsonObject solution = call(token(ann), "GET", "/challenge/" + challengeId + "/challengesolutions/", null)
                .getAsJsonArray().get(0).getAsJsonObject();
        // The first listed solution must belong to the signed-in user and point at an .mp4.
        assertEquals(ann.get("id").getAsString(), solution.getAsJsonObject("user").get("id").getAsString());
        assertTrue(solution.get("video").getAsString().endsWith(".mp4"));
    }

    @Test
    public void aVideoRowRecycledFromAPictureRowOpensNoPictureOnTap() throws Exception {
        JsonObject bob = signUp("bob@example.com", "secret1");
        // The video challenge is created first and the picture challenge "Sing" second; the list
        // is expected to show "Sing" at row 0.
        videoChallengeBy(token(bob));
        createChallenge(token(bob), "Sing", 1);
        signInAs("ann@example.com");
        Intent intent = new Intent(app, UserChallengesActivity.class)
                .putExtra("id", bob.get("id").getAsString()).putExtra("users_name", "bob");
        UserChallengesActivity activity = Robolectric.buildActivity(UserChallengesActivity.class, intent).setup().get();
        runServices();
        ListView list = activity.findViewById(R.id.listView);
        // A row view is built for the picture challenge and then reused below for the video one.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sing", ((ChallengeBean) list.getItemAtPosition(0)).name);

        // Passing the old row as convertView makes the adapter rebind it to the video challenge at
        // position 1.
        list.getAdapter().getView(1, row, list);
        row.findViewById(R.id.image).performClick();
        // Tapping the image of the recycled row must start no activity, so none is left queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void solutionVideoIsCachedThenPlayedFromTheFile() throws Exception {
        String bob = token(signUp("bob@example.com", "secret1"));
        int challengeId = videoChallengeBy(bob);
        // The solution is uploaded through the same multipart helper, with the challenge id and
        // text as fields.
        int solutionId = postVideo(bob, "/user/solvedchallenges/", "id", "" + challengeId, "text", "Three balls")
                .get("id").getAsInt();
        signInAs("ann@example.com");
        // Nothing cached yet, whatever earlier tests left on the device.
        FileCache.getInstance(app).clear();
        // The same intent opens both screens below, so the second one asks for the same video.
        Intent open = new Intent(app, SolutionActivity.class).putExtra(SolutionActivity.SOLUTION_ID, solutionId);

        SolutionActivity first = Robolectric.buildActivity(SolutionActivity.class, open).setup().get();
        runServices();
        // The first screen plays through an http URL, which the proxy serves while it caches the
        // file.
        String url = shadowOf((VideoView) first.findViewById(R.id.video)).getVideoPath();
        assertTrue(url, url.startsWith("http://"));
        AtomicReference<File> cached = new AtomicReference<>();
        // The listener records the cached file once it reports 100 percent.
        JerichoApplication.getProxy(app).registerCacheListener((file, u, percents) -> {
            if (percents == 100) {
                cached.set(file);
            }
        }, url);
        waitFor(() -> cached.get() != null);
        // When caching is done the screen's progress bar is gone.
        assertEquals(View.GONE, first.findViewById(R.id.progress_bar).getVisibility());
        try (InputStream served = new URL(url).openStream()) {
            // The cached file must match, byte for byte, what the URL serves.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(cached.get().toPath()));
        }

        SolutionActivity again = Robolectric.buildActivity(SolutionActivity.class, open).setup().get();
        runServices();
        // Opened again, the screen plays the cached file's URI instead of the http URL.
        assertEquals(Uri.fromFile(cached.get()).toString(),
                shadowOf((VideoView) again.findViewById(R.id.video)).getVideoPath());
    }
}
