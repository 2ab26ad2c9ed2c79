package com.solbelix.jericho.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solbelix.jericho.R;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.utils.PhotoUtils;
import com.solbelix.jericho.utils.camera.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Takes a photo or records a video with the back camera. "cameraMode" 1 allows only photos, 2 only
 * videos; without it the user can switch between the two.
 * The result is RESULT_OK with an Intent whose action is "image" (extras "imageUri", a file Uri
 * of the JPEG, and "rotation", the degrees the picture must be turned to stand upright) or "video"
 * (extra "videoPath"). Anything else ends with RESULT_CANCELED.
 */
public class CameraActivity extends Activity {

    public static final String TAG = "CameraActivity";

    public static final String KEY_CAMERA_MODE = "cameraMode";
    public static final int CAMERA_MODE_PHOTO = 1;
    public static final int CAMERA_MODE_VIDEO = 2;

    /**
     * Values stored through SessionManager.setFlashMode. 0 is also what getFlashMode returns when
     * nothing was stored yet.
     */
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private FrameLayout mPreviewLayout;
    private TextView mCapture;
    private TextView mFlash;
    private TextView mSwitchMode;

    private CameraPreview mPreview;
    private Camera mCamera;
    private int mCameraId;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;

    private int mCameraMode;
    private boolean mIsVideo;
    private boolean mIsRecording = false;
    private boolean mIsTakingPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        mCameraMode = getIntent().getIntExtra(KEY_CAMERA_MODE, 0);
        mIsVideo = CAMERA_MODE_VIDEO == mCameraMode;
        if (savedInstanceState != null && mCameraMode == 0) {
            mIsVideo = savedInstanceState.getBoolean("mIsVideo", false);
        }

        mPreviewLayout = (FrameLayout) findViewById(R.id.camera_preview);
        mCapture = (TextView) findViewById(R.id.capture);
        mFlash = (TextView) findViewById(R.id.flash);
        mSwitchMode = (TextView) findViewById(R.id.switch_mode);

        // Switching is offered only when the caller did not ask for one kind of media.
        mSwitchMode.setVisibility(mCameraMode == 0 ? View.VISIBLE : View.GONE);
        updateButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // A recording cut short by leaving the screen is dropped.
        if (mIsRecording) {
            stopRecording(false);
        }
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mIsVideo", mIsVideo);
        super.onSaveInstanceState(outState);
    }

    private void openCamera() {
        // As in EditProfileActivity, a device without cameras gets the error_no_camera toast.
        if (Camera.getNumberOfCameras() == 0) {
            Toast.makeText(this, getString(R.string.error_no_camera), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mCameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = i;
                break;
            }
        }

        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera open failed");
            mCamera = null;
        }
        if (mCamera == null) {
            Toast.makeText(this, getString(R.string.error_no_camera), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mCamera.setDisplayOrientation(getDisplayOrientation());
        applyFlashMode();

        // CameraPreview has only a (Context) constructor, so it is made here and put under the
        // buttons.
        mPreview = new CameraPreview(this);
        mPreviewLayout.addView(mPreview, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPreview.setCamera(mCamera);
    }

    private void releaseCamera() {
        if (mPreview != null) {
            // release() detaches the preview from the camera first, so removing the view does not
            // release the camera a second time.
            mPreview.release();
            mPreviewLayout.removeView(mPreview);
            mPreview = null;
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mIsTakingPicture = false;
    }

    private int getDisplayDegrees() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Degrees the preview must turn so that it shows upright on the screen.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = getDisplayDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Degrees the captured picture or video must turn to stand upright. The sensor image is
     * saved as it comes, so the caller applies this.
     */
    private int getMediaRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int degrees = getDisplayDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void applyFlashMode() {
        if (mCamera == null) {
            return;
        }
        int flashMode = SessionManager.getInstance(getBaseContext()).getFlashMode();
        String mode;
        if (FLASH_MODE_ON == flashMode) {
            // A video needs the light on the whole time, which is the torch mode.
            mode = mIsVideo ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
        } else if (FLASH_MODE_OFF == flashMode) {
            mode = Camera.Parameters.FLASH_MODE_OFF;
        } else {
            mode = Camera.Parameters.FLASH_MODE_AUTO;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        // Cameras without a flash report null or leave the mode out; nothing is set then.
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    private void updateButtons() {
        int flashMode = SessionManager.getInstance(getBaseContext()).getFlashMode();
        if (FLASH_MODE_ON == flashMode) {
            mFlash.setText(getString(R.string.camera_flash_on));
        } else if (FLASH_MODE_OFF == flashMode) {
            mFlash.setText(getString(R.string.camera_flash_off));
        } else {
            mFlash.setText(getString(R.string.camera_flash_auto));
        }

        if (mIsVideo) {
            mCapture.setText(getString(mIsRecording ? R.string.camera_stop_recording : R.string.camera_start_recording));
            mSwitchMode.setText(getString(R.string.camera_photo));
        } else {
            mCapture.setText(getString(R.string.camera_take_picture));
            mSwitchMode.setText(getString(R.string.camera_video));
        }
        // The camera belongs to the recorder while recording, so its settings stay as they are.
        mFlash.setEnabled(!mIsRecording);
        mSwitchMode.setEnabled(!mIsRecording);
    }

    /**
     * Handle click on the flash button: auto, on and off in turn, kept for the next time.
     */
    public void flash(View view) {
        if (mIsRecording) {
            return;
        }
        SessionManager sessionManager = SessionManager.getInstance(getBaseContext());
        sessionManager.setFlashMode((sessionManager.getFlashMode() + 1) % 3);
        applyFlashMode();
        updateButtons();
    }

    /**
     * Handle click on the photo/video switch.
     */
    public void switchMode(View view) {
        if (mIsRecording || mCameraMode != 0) {
            return;
        }
        mIsVideo = !mIsVideo;
        applyFlashMode();
        updateButtons();
    }

    /**
     * Handle click on the capture button: takes the picture, or starts and stops the recording.
     */
    public void capture(View view) {
        if (mCamera == null) {
            return;
        }
        if (mIsVideo) {
            if (mIsRecording) {
                stopRecording(true);
            } else {
                startRecording();
            }
        } else if (!mIsTakingPicture) {
            mIsTakingPicture = true;
            mCamera.takePicture(null, null, mPictureCallback);
        }
    }

    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File pictureFile = PhotoUtils.getOutputMediaFile();
            if (pictureFile == null || data == null) {
                pictureFailed(camera);
                return;
            }

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(pictureFile);
                outputStream.write(data);
            } catch (IOException e) {
                Log.e(TAG, "Writing the picture failed");
                pictureFile = null;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Closing the picture failed");
                    }
                }
            }
            if (pictureFile == null) {
                pictureFailed(camera);
                return;
            }

            Intent intent = new Intent("image");
            intent.putExtra("imageUri", Uri.fromFile(pictureFile));
            intent.putExtra("rotation", getMediaRotation());
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private void pictureFailed(Camera camera) {
        ErrorCodes.showToast(getBaseContext(), ErrorCodes.ERROR_FILE_NOT_FOUND);
        mIsTakingPicture = false;
        // takePicture stops the preview, so it is started again for another try.
        if (camera != null && mCamera != null) {
            camera.startPreview();
        }
    }

    private void startRecording() {
        mVideoFile = PhotoUtils.getOutputVideoMediaFile();
        if (mVideoFile == null) {
            ErrorCodes.showToast(getBaseContext(), ErrorCodes.ERROR_FILE_NOT_FOUND);
            return;
        }

        mMediaRecorder = new MediaRecorder();
        // The recorder takes the camera over until releaseMediaRecorder locks it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_HIGH)) {
            mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
        } else {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
        // Stored in the file's metadata; the crop step reads it to turn the video upright.
        mMediaRecorder.setOrientationHint(getMediaRotation());

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mIsRecording = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Starting the recording failed");
            releaseMediaRecorder();
            mVideoFile.delete();
            mVideoFile = null;
            ErrorCodes.showToast(getBaseContext(), ErrorCodes.ERROR_UNKNOWN);
        }
        updateButtons();
    }

    /**
     * With deliver true a good recording is returned to the caller and the screen closes.
     */
    private void stopRecording(boolean deliver) {
        boolean recorded = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded yet, e.g. right after start.
            recorded = false;
        }
        releaseMediaRecorder();
        mIsRecording = false;
        updateButtons();

        if (!recorded || !deliver) {
            mVideoFile.delete();
            mVideoFile = null;
            return;
        }

        Intent intent = new Intent("video");
        intent.putExtra("videoPath", mVideoFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mCamera != null) {
                mCamera.lock();
            }
        }
    }
}
