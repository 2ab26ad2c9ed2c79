/*
 * Runs a video crop in a bound service and reports its progress through local broadcasts. A client
 * binds, gets the service object through LocalBinder, and calls cropVideo with an intent whose
 * action is ACTION_CROP_VIDEO and whose extras hold KEY_VIDEO_PATH. The service builds a CropVideo
 * for that path and relays its callbacks as broadcasts. The one running job is held in mCropVideo,
 * which stopCropping and onDestroy use to halt it.
 */
package com.solbelix.jericho.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solbelix.jericho.utils.CropVideo;
import com.solbelix.jericho.utils.Logger;

public class CropVideoService extends Service {
	public static final String TAG = "CropVideoService";
	public static final String KEY_VIDEO_PATH = "video_path";
	public static final String KEY_CROP_COMPLETED = "crop_completed";
	public static final String KEY_CROP_PROGRESS = "crop_progress";
	public static final String KEY_CROPPED_VIDEO_PATH = "cropped_video_path";
	
	private CropVideo mCropVideo;
	private IBinder mBinder = new LocalBinder();
	
	/**
	 * Returned from onBind so that clients in the same process can call cropVideo and stopCropping
	 * directly on the service object.
	 */
	public class LocalBinder extends Binder {
		public CropVideoService getInstance() {
			return CropVideoService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Work starts only for an intent with the crop action and a non-null extras bundle; anything
	 * else is ignored without a broadcast.
	 */
	public void cropVideo(Intent intent) {
		String action = intent.getAction();
		Bundle data = intent.getExtras();
		if (action == null || data == null) {
			return;
		}
		
		if (Actions.ACTION_CROP_VIDEO.equals(action)) {
			cropVideo(data);
		}
	}
	
	private void cropVideo(final Bundle data) {
		final String videoPath = data.getString(KEY_VIDEO_PATH);
		// If the path extra is missing, nothing starts and no broadcast is ever sent for the
		// request.
		if (videoPath == null) {
			return;
		}
		mCropVideo = new CropVideo(getBaseContext(), videoPath);
		mCropVideo.setOnCompletionListener(new CropVideo.OnCompletionListener() {
			
			@Override
			public void onProgress(int progress) {
				Logger.debug(TAG, "progress: " + progress);
				// Progress and completion broadcasts use the same action, so receivers tell them
				// apart by KEY_CROP_COMPLETED and match the job by the source KEY_VIDEO_PATH.
				Intent progressIntent = new Intent(Actions.ACTION_CROP_VIDEO);
			    progressIntent.putExtra(KEY_VIDEO_PATH, videoPath);
			    progressIntent.putExtra(KEY_CROP_COMPLETED, false);
			    progressIntent.putExtra(KEY_CROP_PROGRESS, progress);
			    LocalBroadcastManager.getInstance(CropVideoService.this.getBaseContext()).sendBroadcast(progressIntent);
			}
			
			@Override
			public void onCompletion(final String path) {
				Logger.debug(TAG, "cropping completed: " + path);
				Intent result = new Intent(Actions.ACTION_CROP_VIDEO);
			    result.putExtra(KEY_VIDEO_PATH, videoPath);
			    result.putExtra(KEY_CROP_COMPLETED, true);
			    result.putExtra(KEY_CROPPED_VIDEO_PATH, path);
			    LocalBroadcastManager.getInstance(CropVideoService.this.getBaseContext()).sendBroadcast(result);
			    
			    // Android destroys the service only after every client has also unbound, so a
			    // client that is still bound keeps it alive.
			    CropVideoService.this.stopSelf();
			}
		});
		mCropVideo.start();
	}
	
	public void stopCropping() {
		if (mCropVideo != null) {
			mCropVideo.stop();
		}
		// Clearing the field means the later onDestroy check finds no job and does not stop it a
		// second time.
		mCropVideo = null;
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		if (mCropVideo != null) {
			stopCropping();
		}
		super.onDestroy();
	}
}
