/*
 * Drives the challenge-creation screen under Robolectric against the backend that the JobTestCase
 * helpers reach. The tests cover four cases: a public photo challenge posted and then read back
 * from the dare-zone list, a name refused as too short, a nominee search that leaves out users
 * already picked, and a retry after the server turns a post down. Each test signs in first, opens
 * the screen with open(), fills its fields and clicks submit. takePicture stands in for the user
 * at the camera by relaying CameraActivity's own result intent back to the screen.
 */
package com.solbelix.jericho.activities.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.CameraActivity;
import com.solbelix.jericho.adapters.challenge.AutoCompleteSearchUsersAdapter;
import com.solbelix.jericho.fragments.challenges.DareZoneFragment;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.widget.AutoCompleteSearchUsersView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

/**
 * Job 19: a user creates a dare-zone challenge with a photo; with the mended breaks "a posted
 * challenge comes back as a draft" and "nominees already picked are offered again".
 */
public class CreateChallengeJobsTest extends JobTestCase {

    /**
     * Used both as typed input and as the value expected back from the dare-zone listing.
     */
    private static final String DESCRIPTION = "Sing a song on the bus loud enough for everyone.";

    @Before
    public void setUpDevice() {
        bindCropVideoService();
        // Registers one back-facing camera at index 0 so that CameraActivity finds a device to
        // open when takePicture builds it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void removeCamera() {
        // ShadowCamera keeps camera info in static state, so without this the camera added in
        // setUpDevice would carry over into later tests.
        ShadowCamera.clearCameraInfo();
    }

    private CreateChallengeActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before a test types into them.
        return Robolectric.buildActivity(CreateChallengeActivity.class).setup().get();
    }

    /** camera(View) opens CameraActivity; the user takes a picture there and comes back with it. */
    private void takePicture(CreateChallengeActivity activity) throws Exception {
        // Called directly with no view, as a click would call it; the screen then starts
        // CameraActivity for a result, which the next line takes off the queue.
        activity.camera(null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Built from the exact intent the screen sent, so whatever extras the screen put there
        // reach the camera screen.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
        camera.capture(null);
        Intent picture = shadowOf(camera).getResultIntent();
        // The shadow camera delivers no bytes: the sensor's JPEG is written here.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        // The file named by the result's "imageUri" extra must hold a real JPEG before the result
        // is delivered, or the screen would have nothing to decode.
        try (FileOutputStream out = new FileOutputStream(((Uri) picture.getParcelableExtra("imageUri")).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Passing the original request intent lets the shadow match the result to the
        // startActivityForResult call, so the screen's result handler sees the camera's own result
        // code and intent.
        shadowOf(activity).receiveResult(request.intent, shadowOf(camera).getResultCode(), picture);
        ImageView preview = activity.findViewById(R.id.image);
        // The preview is filled only after the image is loaded, so the test polls until a drawable
        // appears rather than checking at once.
        waitFor(() -> preview.getDrawable() != null);
    }

    @Test
    public void imageChallengeIsPostedListedInTheDareZoneAndNotKeptAsDraft() throws Exception {
        signInAs("ann@example.com");
        CreateChallengeActivity activity = open();
        type(activity, R.id.name, "Bus singer");
        type(activity, R.id.description, DESCRIPTION);
        ((CheckBox) activity.findViewById(R.id.isPrivate)).setChecked(false);
        takePicture(activity);

        activity.findViewById(R.id.submit).performClick();
        // The post runs in a service, so the toast and the finishing state are checked only after
        // the services have run.
        runServices();

        assertEquals(string(R.string.success_submit_challenge), lastToast());
        assertTrue(activity.isFinishing());

        // A fresh home screen asks for challenges, and the dare-zone list then loads from the
        // server after runServices.
        JerichoActivity home = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        home.challenges(null);
        runServices();
        // The view comes from whatever DareZoneFragment.newInstance() returns, so the test depends
        // on that being the fragment the home screen attached. An unattached fragment has no view.
        ListView list = DareZoneFragment.newInstance().getView().findViewById(R.id.listView);
        // The challenge just posted is expected at position 0.
        ChallengeBean listed = (ChallengeBean) list.getAdapter().getItem(0);
        assertEquals("Bus singer", listed.name);
        assertEquals(DESCRIPTION, listed.description);
        assertNotNull(listed.image);

        // The posted challenge is no draft: the next challenge starts empty.
        assertEquals("", text(open(), R.id.name));
    }

    @Test
    public void tooShortNameIsRefused() {
        signInAs("ann@example.com");
        CreateChallengeActivity activity = open();
        // A two-letter name. No runServices follows the click, so the refusal has to come from the
        // screen itself before anything is sent.
        type(activity, R.id.name, "Go");
        type(activity, R.id.description, DESCRIPTION);

        activity.findViewById(R.id.submit).performClick();

        assertEquals(string(R.string.error_validation_add_name), lastToast());
        // After a refusal the submit button stays clickable, so the user can correct the name and
        // try again.
        assertTrue(activity.findViewById(R.id.submit).isClickable());
    }

    @Test
    public void pickedNomineeIsNotOfferedAgain() {
        // Only followed users can be nominated.
        JsonObject ann = signInAs("ann@example.com");
        String token = ann.get("token").getAsString();
        for (String email : new String[] {"bob.one@example.com", "bob.two@example.com"}) {
            // Both new users have "bob" in their e-mail and are followed, so a search for "bob" is
            // expected to offer exactly these two.
            follow(token, signUp(email, "secret1").get("id").getAsString());
        }
        CreateChallengeActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.isPrivate)).setChecked(true);
        AutoCompleteSearchUsersView nominees = activity.findViewById(R.id.search_users);
        // With the private box checked the nominee picker is shown.
        assertEquals(View.VISIBLE, nominees.getVisibility());
        AutoCompleteSearchUsersAdapter offered = nominees.getAdapter();
        AutoCompleteTextView search = nominees.findViewById(R.id.search);

        search.setText("bob");
        // Suggestions arrive asynchronously, so the test polls the adapter until both followed
        // users are listed.
        waitFor(() -> offered.getCount() == 2);
        String picked = offered.getItem(0).id;
        // Taps row 0 through the listener with null parent and view; only the position is given.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(1, offered.getSelectedCount());

        search.setText("bob");
        waitFor(() -> offered.getCount() > 0);
        // The second search for the same text offers one user, and the next line checks it is not
        // the one already picked, so picked users are filtered out.
        assertEquals(1, offered.getCount());
        assertTrue(!picked.equals(offered.getItem(0).id));
    }

    @Test
    public void retryAfterAFailedPostSendsOnlyTheNomineesPickedNow() throws Exception {
        String token = token(signInAs("ann@example.com"));
        for (String email : new String[] {"bob.one@example.com", "bob.two@example.com"}) {
            follow(token, signUp(email, "secret1").get("id").getAsString());
        }
        CreateChallengeActivity activity = open();
        type(activity, R.id.name, "Bus singer");
        type(activity, R.id.description, DESCRIPTION);
        ((CheckBox) activity.findViewById(R.id.isPrivate)).setChecked(true);
        takePicture(activity);
        AutoCompleteSearchUsersView nominees = activity.findViewById(R.id.search_users);
        AutoCompleteTextView search = nominees.findViewById(R.id.search);
        search.setText("bob");
        waitFor(() -> nominees.getAdapter().getCount() == 2);
        // The id of the first offered user is kept so that user can be unfollowed on the server
        // below.
        String picked = nominees.getAdapter().getItem(0).id;
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);

        // Meanwhile ann stops following the nominee on another device, so the post fails.
        call(token, "DELETE", "/user/following/" + picked, null);
        // The server refuses the post because the nominee is no longer followed, and the screen
        // shows that error as a toast.
        activity.findViewById(R.id.submit).performClick();
        runServices();
        assertEquals(string(R.string.error_challenge_user_must_follow), lastToast());

        ViewGroup chips = nominees.findViewById(R.id.placeholder);
        // Removes the last chip in the placeholder, which is the nominee added just before the
        // failed post.
        chips.getChildAt(chips.getChildCount() - 1).findViewById(R.id.cancelBtn).performClick();
        search.setText("bob");
        // Only one followed user is left, so exactly one suggestion is expected.
        waitFor(() -> nominees.getAdapter().getCount() == 1);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        activity.findViewById(R.id.submit).performClick();
        runServices();
        // The second post succeeds only if the removed nominee is not sent again with the newly
        // picked one.
        assertEquals(string(R.string.success_submit_challenge), lastToast());
    }
}
