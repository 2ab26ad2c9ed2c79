/*
 * Keeps one set of cache directories for videos, images and uploads and can empty them. When
 * external storage is mounted, the instance uses subdirectories under the shared external app
 * path. Otherwise all three point at the app's internal cache directory. Any directory that is
 * missing is created.
 */
package com.solbelix.jericho.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache
{
	public static final String TAG = "FileCache";

	public static final String TAG_UPLOADS = "uploads";
	public static final String TAG_VIDEOS = "videos";
	public static final String TAG_IMAGES = "images";

	/**
	 * Built once at class load from the external storage path.
	 */
	private static final String CHALLENGER_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.solbelix.jericho" + File.separator;
	public static final String CACHE_DIRECTORY = CHALLENGER_DIRECTORY + "cache" + File.separator;

	private File mVideosCacheDir, mImagesCacheDir, mUploadsCacheDir;

	private static FileCache fileCache;

	/**
	 * Created lazily, and the context matters only on the first call.
	 */
	public static FileCache getInstance(Context context)
	{
		if(fileCache == null)
		{
			fileCache = new FileCache(context);
		}
		return fileCache;
	}

	private FileCache(Context context)
	{
		//Find the dirs to save cached files
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			mVideosCacheDir = new File(FileCache.CACHE_DIRECTORY, TAG_VIDEOS);
			mImagesCacheDir = new File(FileCache.CACHE_DIRECTORY, TAG_IMAGES);
			mUploadsCacheDir = new File(FileCache.CACHE_DIRECTORY, TAG_UPLOADS);
		}
		else
		{
			// All three fields share one directory here, so clear() deletes its files on the first
			// pass and finds nothing on the next two.
			mVideosCacheDir = context.getCacheDir();
			mImagesCacheDir = context.getCacheDir();
			mUploadsCacheDir = context.getCacheDir();
		}

		if(!mVideosCacheDir.exists())
		{
			mVideosCacheDir.mkdirs();
		}

		if(!mImagesCacheDir.exists())
		{
			mImagesCacheDir.mkdirs();
		}

		if(!mUploadsCacheDir.exists())
		{
			mUploadsCacheDir.mkdir();
		}
	}

	public void clear()
	{
		clear(mVideosCacheDir.listFiles());
		clear(mImagesCacheDir.listFiles());
		clear(mUploadsCacheDir.listFiles());
	}

	/**
	 * Deletes only direct entries; File.delete fails on non-empty subdirectories, which remain.
	 * listFiles returns null when the directory is missing, hence the check.
	 */
	private void clear(File[] array)
	{
		if(array != null)
		{
			for(File f : array)
			{
				f.delete();
			}
		}
	}
}
