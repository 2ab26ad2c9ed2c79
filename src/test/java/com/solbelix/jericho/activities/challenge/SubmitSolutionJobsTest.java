/*
 * Drives solving today's challenge. acceptTodaysChallenge opens the home screen and switches it to
 * challenges, then taps accept on the first row of today's list. It builds SubmitSolutionActivity
 * from the intent that tap started and keeps both the home screen and that request in fields.
 * takePicture answers the screen's camera request with a JPEG file it writes itself.
 * giveResultToHome returns the submit screen's result to home under the accept request, after
 * which the accept button is expected to be hidden. giveResultToHome and any read of accepted need
 * acceptTodaysChallenge to have run first in the same test.
 */
package com.solbelix.jericho.activities.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.solbelix.jericho.JerichoActivity;
import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;
import com.solbelix.jericho.activities.CameraActivity;
import com.solbelix.jericho.fragments.challenges.TodayFragment;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.utils.PhotoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Job 21: a user solves today's challenge with a photo. */
public class SubmitSolutionJobsTest extends JobTestCase {

    /**
     * Set by acceptTodaysChallenge and read later by giveResultToHome and the list helpers.
     */
    private JerichoActivity home;
    private ShadowActivity.IntentForResult accepted;

    @Before
    public void bindCropService() {
        bindCropVideoService();
    }

    private ListView todayList() {
        // Reads the list from the fragment that TodayFragment.newInstance() returns, so it relies
        // on that being the one the home screen shows; an unattached fragment has no view.
        return TodayFragment.newInstance().getView().findViewById(R.id.listView);
    }

    private View acceptButton() {
        // Builds row 0 afresh on each call, so it reflects the adapter's current data, for
        // instance after the result has been returned to home.
        return todayList().getAdapter().getView(0, null, todayList()).findViewById(R.id.accept);
    }

    /** Accept on the first of today's challenges opens the submit screen for it. */
    private SubmitSolutionActivity acceptTodaysChallenge() {
        home = Robolectric.buildActivity(JerichoActivity.class).setup().get();
        home.challenges(null);
        runServices();
        acceptButton().performClick();
        // The accept tap starts the submit screen for a result; its intent also carries the
        // challenge under "challenge".
        accepted = shadowOf(home).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SubmitSolutionActivity.class, accepted.intent).setup().get();
    }

    /** camera(View) opens the camera for a photo; it comes back with a JPEG. */
    private void takePicture(SubmitSolutionActivity activity) throws Exception {
        activity.camera(null);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The screen must ask the camera for photo mode.
        assertEquals(CameraActivity.CAMERA_MODE_PHOTO, camera.intent.getIntExtra(CameraActivity.KEY_CAMERA_MODE, 0));
        // The file comes from PhotoUtils.getOutputMediaFile, and a 320x240 JPEG is written there
        // before the result is delivered.
        File file = PhotoUtils.getOutputMediaFile();
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the same extras the camera returns, "imageUri" and "rotation", with RESULT_OK
        // under the screen's own request intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent("image").putExtra("imageUri", Uri.fromFile(file)).putExtra("rotation", 0));
        ImageView preview = activity.findViewById(R.id.image);
        // The preview is filled asynchronously, so the test polls until it has a drawable.
        waitFor(() -> preview.getDrawable() != null);
    }

    private void giveResultToHome(SubmitSolutionActivity activity) {
        // Without this the home screen never learns of the outcome, and the accept button would
        // not change.
        shadowOf(home).receiveResult(accepted.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }

    @Test
    public void imageSolutionIsListedAndTodaysChallengeMarkedSolved() throws Exception {
        // The user id is kept to check who the listed solution belongs to.
        String me = signInAs("ann@example.com").get("id").getAsString();
        SubmitSolutionActivity activity = acceptTodaysChallenge();
        ChallengeBean challenge = accepted.intent.getParcelableExtra("challenge");
        ((EditText) activity.findViewById(R.id.text)).setText("Sunrise from the roof");
        takePicture(activity);

        activity.findViewById(R.id.submit).performClick();
        runServices();

        assertEquals(string(R.string.success_submit_challenge), lastToast());
        assertTrue(activity.isFinishing());
        giveResultToHome(activity);
        // Once home has the result, the first row's accept button is gone.
        assertEquals(View.GONE, acceptButton().getVisibility());

        // The refreshed row leads to the challenge's solutions.
        TodayFragment.newInstance().onRefresh();
        // After the refresh, row 0 shows the solved region, which leads to the list of solutions
        // for that challenge.
        runServices();
        todayList().getAdapter().getView(0, null, todayList()).findViewById(R.id.solvedRegion).performClick();
        Intent solutionsOpened = shadowOf(home).getNextStartedActivity();
        // The solutions screen is opened for the accepted challenge's id.
        assertEquals(challenge.id, solutionsOpened.getIntExtra("challenge_id", 0));
        SolvedByActivity solvedBy = Robolectric.buildActivity(SolvedByActivity.class, solutionsOpened).setup().get();
        runServices();
        ListView solutions = solvedBy.findViewById(R.id.listView);
        SolutionBean listed = (SolutionBean) solutions.getAdapter().getItem(0);
        // The posted text and the signed-in user must both come back in the first listed solution.
        assertEquals("Sunrise from the roof", listed.solutionText);
        assertEquals(me, listed.user.id);
    }

    @Test
    public void missingPictureIsRefused() {
        signInAs("ann@example.com");
        SubmitSolutionActivity activity = acceptTodaysChallenge();

        // No picture was taken, so the screen refuses without any service running.
        activity.findViewById(R.id.submit).performClick();

        assertEquals(string(R.string.error_validation_submit_picture), lastToast());
        // The screen stays open so a picture can still be added.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void alreadySolvedChallengeClosesTheScreenAndCountsAsSolved() throws Exception {
        JsonObject ann = signInAs("ann@example.com");
        SubmitSolutionActivity activity = acceptTodaysChallenge();
        ChallengeBean challenge = accepted.intent.getParcelableExtra("challenge");
        // Solved on another device meanwhile.
        postSolution(ann.get("token").getAsString(), challenge.id, "first");
        // The picture is taken after the server already holds a solution from this user.
        takePicture(activity);

        activity.findViewById(R.id.submit).performClick();
        runServices();

        // The already-solved error closes the screen, and after the result reaches home the accept
        // button is hidden just as after a success.
        assertEquals(string(R.string.error_challenge_already_solved), lastToast());
        assertTrue(activity.isFinishing());
        giveResultToHome(activity);
        assertEquals(View.GONE, acceptButton().getVisibility());
    }
}
