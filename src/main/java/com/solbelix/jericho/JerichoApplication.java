/*
 * Keeps a static reference to the running application for resource lookups, and sets up app-wide
 * image loading and lazy video caching. onCreate logs the package version, stores the instance,
 * then configures the image loader with memory and disk caching under the shared cache directory.
 * The static getters read that instance, so they only work after onCreate has run. The video proxy
 * server is created on its first request and then reused.
 */
package com.solbelix.jericho;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.danikula.videocache.FileNameGenerator;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.Md5FileNameGenerator;
import com.solbelix.jericho.utils.FileCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class JerichoApplication extends Application {
	
	public final static String TAG = "JerichoApplication";
	protected static JerichoApplication instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		logPackageName();
		// The static getters below dereference this field, so calling them before this assignment
		// fails.
		instance = this;
		initializeImageLoader();
	}
	
	/**
	 * Log the package name and version
	 */
	
	private void logPackageName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			Log.i(TAG, "Current version name: " + info.versionName + " version code: " + info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not find requested package");
		}
	}
	
	/**
	 * Get the value from the resources for the current environment
	 *
	 * @return the base url
	 */
	
	public static String getBaseUrl() {
		return instance.getResources().getString(R.string.base_url);
	}
	
	public static String getRootUrl() {
		return instance.getResources().getString(R.string.root_url);
	}
	
	/**
	 * Test whether the app is in debug or not
	 *
	 * @return true if the app is in debug
	 */
	
	public static boolean isDebug() {
		return instance.getResources().getBoolean(R.bool.debug);
	}
	
	/* Proxy library for video caching */
	private HttpProxyCacheServer proxy;
	
	public static HttpProxyCacheServer getProxy(Context context) {
		JerichoApplication app = (JerichoApplication) context.getApplicationContext();
		// Built on the first call and cached in the application object; later calls return the
		// same server.
		return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
	}
	
	private HttpProxyCacheServer newProxy() {	
		// Cached videos go to a videos subfolder of FileCache.CACHE_DIRECTORY, with names produced
		// by Md5FileNameGenerator.
		FileNameGenerator nameGenerator = new Md5FileNameGenerator(new File(FileCache.CACHE_DIRECTORY+"videos"));	
	    return new HttpProxyCacheServer(nameGenerator);
	}
	
	private void initializeImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.default_loading)
				.showImageOnFail(R.drawable.default_photo)
				.showImageForEmptyUri(R.drawable.default_photo)
				.build();
		
		// Images use an unlimited disk cache in an images subfolder beside the video cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(new File(FileCache.CACHE_DIRECTORY+"images")))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		
		// Configures the shared ImageLoader singleton once at app start.
		ImageLoader.getInstance().init(config);
	}
}
