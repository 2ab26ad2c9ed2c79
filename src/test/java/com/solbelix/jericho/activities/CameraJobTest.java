/*
 * Tests CameraActivity with one back camera mounted at 90 degrees, registered through
 * ShadowCamera. In photo mode the screen returns the picture's URI and the mount rotation. Opened
 * without a mode, it switches to video and returns an .mp4 path once recording starts and stops. A
 * tap in the preview's centre must set the focus area at the frame's centre, and with no camera
 * the screen shows a toast and closes. The camera info is cleared after each test.
 */
package com.solbelix.jericho.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solbelix.jericho.JobTestCase;
import com.solbelix.jericho.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The camera screen that the create and submit screens open for a photo or a video. */
public class CameraJobTest extends JobTestCase {

    @After
    public void removeCameras() {
        // The camera info is kept in static state, so clearing it stops a camera added here from
        // leaking into later tests, such as the one that expects no camera.
        ShadowCamera.clearCameraInfo();
    }

    /** A device whose back camera is mounted turned by 90 degrees, as on most phones. */
    private CameraActivity open(Integer mode) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The photo test expects this 90 back as the result's rotation extra.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Intent intent = new Intent(app, CameraActivity.class);
        // With a null mode the extra is left out, so the activity falls back to its own default
        // mode.
        if (mode != null) {
            intent.putExtra(CameraActivity.KEY_CAMERA_MODE, mode);
        }
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    @Test
    public void photoModeReturnsThePictureAndItsRotation() {
        CameraActivity activity = open(CameraActivity.CAMERA_MODE_PHOTO);
        // In photo mode the mode switch is hidden, so the user cannot change to video.
        assertEquals(View.GONE, activity.findViewById(R.id.switch_mode).getVisibility());
        assertEquals(string(R.string.camera_take_picture), text(activity, R.id.capture));

        activity.findViewById(R.id.capture).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("image", result.getAction());
        Uri imageUri = result.getParcelableExtra("imageUri");
        assertTrue(new File(imageUri.getPath()).isFile());
        // The default of -1 makes a missing extra fail instead of matching 0.
        assertEquals(90, result.getIntExtra("rotation", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoModeReturnsTheRecording() {
        // Opened without a mode, as the create screen does: the user switches to video.
        CameraActivity activity = open(null);
        activity.findViewById(R.id.switch_mode).performClick();
        assertEquals(string(R.string.camera_start_recording), text(activity, R.id.capture));

        activity.findViewById(R.id.capture).performClick();
        // While recording, the button label changes to stop, and the second click ends the
        // recording and returns the result.
        assertEquals(string(R.string.camera_stop_recording), text(activity, R.id.capture));
        activity.findViewById(R.id.capture).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("video", result.getAction());
        assertTrue(result.getStringExtra("videoPath").endsWith(".mp4"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTheMiddleOfThePreviewFocusesTheMiddleOfTheFrame() {
        CameraActivity activity = open(CameraActivity.CAMERA_MODE_PHOTO);
        View preview = ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // A single ACTION_DOWN at the preview's exact centre, with zero down time, event time and
        // meta state.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                preview.getWidth() / 2f, preview.getHeight() / 2f, 0));

        // The activity does not expose its camera, so the mCamera field is read by reflection.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // Camera focus areas use a -1000 to 1000 grid with (0, 0) at the frame's centre, so a
        // centre tap should map near 0; the tolerance of 10 allows for rounding in the integer
        // Rect.
        assertEquals(0, area.centerX(), 10);
        assertEquals(0, area.centerY(), 10);
    }

    @Test
    public void withoutCameraTheScreenCloses() {
        // No camera info is added here, and it was cleared after the previous test, so the device
        // reports no camera.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(string(R.string.error_no_camera), lastToast());
        assertTrue(activity.isFinishing());
    }
}
