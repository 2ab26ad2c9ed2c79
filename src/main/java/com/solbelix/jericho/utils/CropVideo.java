/*
 * Crops a video to its centre square with ffmpeg on a background thread and reports progress and
 * the output path to a listener. The constructor reads the source size and rotation and configures
 * the input and output clips. start then runs the job, and stop interrupts the thread and detaches
 * the listener. Callbacks arrive on the worker thread, not the caller's.
 */
package com.solbelix.jericho.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;
import org.ffmpeg.android.filters.CropVideoFilter;

public class CropVideo
{
	public static final String TAG = "CropVideo";

	/**
	 * Source and destination descriptions passed to processVideo; mClipOut also carries the crop
	 * filter and encode settings.
	 */
	private Clip mClipIn, mClipOut;

	private FfmpegController mFfmpegController;

	private String mVideoPath;

	private OnCompletionListener mListener;

	private Thread thread;

	private String mCroppedVideoPath;

	public interface OnCompletionListener
	{
		void onCompletion(String path);

		void onProgress(int percentage);
	}

	/**
	 * If the controller cannot be created it stays null and start does nothing, so no callback
	 * fires. Failures in init reading metadata or creating the output file propagate as thrown
	 * exceptions.
	 */
	public CropVideo(Context context, String videoPath)
	{
		try
		{
			mFfmpegController = new FfmpegController(context, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		mVideoPath = videoPath;
		init();
	}

	private void init()
	{
		try
		{
			mCroppedVideoPath = PhotoUtils.getOutputVideoMediaFile().getAbsolutePath();
			mClipIn = new Clip(mVideoPath);
			mClipOut = new Clip(mCroppedVideoPath);
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(mVideoPath);
			// Integer.valueOf throws if the metadata key is missing and extractMetadata returns
			// null.
			int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			retriever.release();
			mClipIn.width = width;
			mClipIn.height = height;
			// Crop the centre square of the frame
			int x = 0;
			int y = 0;
			// For 1920x1080, x = 420 and width = 1080, giving a 1080x1080 crop starting at (420,
			// 0). A square frame takes the else branch with y = 0.
			if(width > height)
			{
				x = (width - height) / 2;
				width = height;
			}
			else
			{
				y = (height - width) / 2;
				height = width;
			}
			String videoFilters = new CropVideoFilter(Integer.toString(width), Integer.toString(height), Integer.toString(x), Integer.toString(y)).getFilterString();
			// Rotation filters begin with a comma so they chain onto the crop filter string.
			mClipOut.videoFilter = videoFilters + getRotationFilters(rotation);
			mClipOut.aspect = "1:1";
			mClipOut.videoFps = "30";
			mClipOut.videoBitrate = 2097;
			mClipOut.audioBitrate = 96;
			mClipOut.audioChannels = 2;
			mClipOut.audioFreq = 22050;
		}
		catch (Throwable t)
		{
			// sneakyThrow lets checked exceptions from setup escape a constructor that declares
			// none.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	// 0 - Landscape
	// 90 - Portrait
	// 180 - Inverted Landscape
	// 270 - Inverted Portrait
	private String getRotationFilters(String rotation)
	{
		// Any other value, including null or "0", adds no filter.
		String filters = "";
		if("90".equals(rotation))
		{
			filters = ",transpose=1"; // 90CW
		}
		else if("180".equals(rotation))
		{
			filters = ",hflip,vflip"; // 180
		}
		else if("270".equals(rotation))
		{
			filters = ",hflip,vflip,transpose=1"; // 90CCW
		}
		return filters;
	}

	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mListener = listener;
	}

	public void start()
	{
		thread = new Thread()
		{
			@Override
			public void run()
			{
				if(mFfmpegController != null && !isInterrupted())
				{
					try
					{
						mFfmpegController.processVideo(mClipIn, mClipOut, true, new ShellUtils.ShellCallback()
						{
							@Override
							public void shellOut(String shellLine)
							{
							}

							@Override
							public void processComplete(int exitValue)
							{
								Logger.debug(TAG, "processComplete");
								// Read into a local because stop may clear mListener from another
								// thread between the null check and the call.
								OnCompletionListener listener = mListener;
								if(listener != null)
								{
									// A null path tells the listener that the crop failed.
									listener.onCompletion(exitValue == 0 ? mCroppedVideoPath : null);
								}
							}

							@Override
							public void progress(int progress)
							{
								Logger.debug(TAG, "progress: " + progress);
								OnCompletionListener listener = mListener;
								if(listener != null)
								{
									listener.onProgress(progress);
								}
							}
						});
					}
					catch (Exception e)
					{
						// A failure to run processing is reported as a null path, the same as a
						// non-zero exit.
						e.printStackTrace();
						OnCompletionListener listener = mListener;
						if(listener != null)
						{
							listener.onCompletion(null);
						}
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Nulls the listener so callbacks from a process that is still running are dropped.
	 */
	public void stop()
	{
		if(thread != null)
		{
			thread.interrupt();
			thread = null;
		}
		if(mListener != null)
		{
			mListener = null;
		}
	}
}
