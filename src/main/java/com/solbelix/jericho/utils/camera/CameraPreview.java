/*
 * Shows a live android.hardware.Camera preview on a TextureView and refocuses the camera where the
 * user taps. The camera can be handed in through setCamera before or after the surface texture
 * exists, and whichever of the two comes second starts the preview. The surface field holds the
 * texture between those two steps. A tap goes through focusOnTouch, which turns it into a focus
 * area in the camera's -1000..1000 coordinates and starts an autofocus pass. When the texture is
 * destroyed the view stops and releases the camera, unless release() has detached it first.
 */
package com.solbelix.jericho.utils.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener, Camera.AutoFocusCallback {

    public static final String TAG = "CameraPreview";

    /**
     * Side of the square focus region in view pixels, before it is scaled by the coefficient.
     */
    private static final float FOCUS_AREA_SIZE = 50;

    private SurfaceTexture surface;
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
        initTouchListener();
        setSurfaceTextureListener(this);
    }

    private void initTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (camera != null) {
                    focusOnTouch(motionEvent);
                }
                // Returning false leaves the touch unconsumed, so other handlers still receive it.
                return false;
            }
        });
    }

    protected void focusOnTouch(MotionEvent event) {
        if (camera != null) {
            try {
                // Stops any autofocus pass still running so the new focus area takes over.
                camera.cancelAutoFocus();
                Rect focusRect =calculateTapArea(event.getX(), event.getY(), 1f);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                ArrayList<Camera.Area> areas = new ArrayList<>();
                // Weight 500 lies inside the 1..1000 range Camera.Area accepts; with a single area
                // any valid weight gives the same result.
                areas.add(new Camera.Area(focusRect, 500));
                parameters.setFocusAreas(areas);
                camera.setParameters(parameters);
                camera.autoFocus(this);
            } catch (Exception e) {
                Log.e(TAG, "Autofocus failed!");
            }
        }
    }

    private Rect calculateTapArea(float x, float y, float coefficient) {
        int areaSize = Float.valueOf(FOCUS_AREA_SIZE * coefficient).intValue();

        // Keeps the square fully inside the view; e.g. a 50-pixel area tapped at x=10 gives
        // left=clamp(-15, 0, width-50)=0.
        int left = clamp((int) x - areaSize / 2, 0, getWidth() - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, getHeight() - areaSize);

        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        // Camera areas run from -1000 to 1000 across the preview, whatever its size in pixels.
        Matrix matrix = new Matrix();
        // Example: on a 1000x2000 view a tap at (100,100) gives the pixel rect 75,75,125,125.
        // Scaling turns it into 150,75,250,125, and the shift turns that into -850,-925,-750,-875.
        matrix.setScale(2000f / getWidth(), 2000f / getHeight());
        matrix.postTranslate(-1000, -1000);
        matrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public void release() {
        // With the camera and the listener dropped, a later surface destruction no longer stops or
        // releases the camera, so the caller owns it from then on.
        camera = null;
        setSurfaceTextureListener(null);
    }


    public void setCamera(Camera camera) {
        this.camera = camera;
        // If the texture already exists the preview starts here; otherwise
        // onSurfaceTextureAvailable starts it once the texture arrives.
        if (isAvailable()) {
            try {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Start preview failed");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
            camera.stopPreview();
            camera.release();
        } catch (Exception e) {
            Log.e(TAG, "Camera release failed");
        }
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

    }
}
