package com.solbelix.jericho.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Photo helpers: new output files for photos and videos, EXIF rotation, center crops and the
 * resized base64 JPEG sent in upload bodies.
 */
public class PhotoUtils
{
	public static final String TAG = "PhotoUtils";

	/**
	 * The longest side of a photo after decodeAndResizeAndBase64Photo.
	 */
	private static final int MAX_PHOTO_SIZE = 1024;
	private static final int JPEG_QUALITY = 85;

	/**
	 * The app's external files folders, the same paths Context.getExternalFilesDir gives for
	 * Pictures and Movies, built without a Context like FileCache's.
	 */
	private static final String FILES_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.solbelix.jericho" + File.separator + "files" + File.separator;

	/**
	 * A new, not yet existing JPEG file, e.g. .../files/Pictures/IMG_20160131_142501_123.jpg. Used
	 * for camera captures, crop outputs and video thumbnails.
	 */
	public static File getOutputMediaFile()
	{
		return getOutputFile(Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
	}

	/**
	 * A new, not yet existing MP4 file under .../files/Movies, used for recorded and cropped
	 * videos.
	 */
	public static File getOutputVideoMediaFile()
	{
		return getOutputFile(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
	}

	private static File getOutputFile(String type, String prefix, String suffix)
	{
		File directory = new File(FILES_DIRECTORY + type);
		if(!directory.exists() && !directory.mkdirs())
		{
			Log.e(TAG, "Could not create " + directory.getPath());
		}
		// Milliseconds in the name keep two files made in the same second apart.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(directory, prefix + timeStamp + suffix);
	}

	/**
	 * Scales the bitmap until it covers newWidth x newHeight, keeping its aspect ratio, and keeps
	 * the centre. Example: 300x200 to 150x150 scales to 225x150 and cuts 37.5 from each side.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight)
	{
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
		float scaledWidth = scale * sourceWidth;
		float scaledHeight = scale * sourceHeight;

		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;
		RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, targetRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return dest;
	}

	/**
	 * The file behind a picked image: the file itself for a file:// uri, otherwise the DATA column
	 * of the media store. Null when no path can be found.
	 */
	public static File getFromMediaUri(Context context, ContentResolver resolver, Uri uri)
	{
		if(uri == null)
		{
			return null;
		}

		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
		{
			return new File(uri.getPath());
		}

		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
		{
			String[] projection = {MediaStore.Images.ImageColumns.DATA};
			Cursor cursor = null;
			try
			{
				cursor = resolver.query(uri, projection, null, null, null);
				if(cursor != null && cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if(columnIndex != -1)
					{
						String path = cursor.getString(columnIndex);
						if(path != null)
						{
							return new File(path);
						}
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Could not read the path of " + uri, e);
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * The clockwise rotation in degrees (0, 90, 180 or 270) stored in the photo's EXIF
	 * orientation. 0 for a null file, a file without EXIF or one that cannot be read.
	 */
	public static int getExifRotation(File imageFile)
	{
		if(imageFile == null)
		{
			return 0;
		}
		try
		{
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch(orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		}
		catch(IOException e)
		{
			Log.e(TAG, "Could not read EXIF of " + imageFile.getPath(), e);
			return 0;
		}
	}

	/**
	 * Rotates the JPEG behind the file uri by rotation degrees clockwise and writes it back to the
	 * same file. Large photos are decoded at a power-of-two reduction that keeps their longest side
	 * at least twice MAX_PHOTO_SIZE, since they are shrunk to MAX_PHOTO_SIZE before upload anyway.
	 * Nothing happens for a rotation of 0 or an image that cannot be decoded.
	 */
	public static void rotateImageIfRequired(Context context, int rotation, Uri imageUri)
	{
		if(rotation % 360 == 0 || imageUri == null || imageUri.getPath() == null)
		{
			return;
		}
		String path = imageUri.getPath();

		Bitmap source = decodeSampled(path, 2 * MAX_PHOTO_SIZE);
		if(source == null)
		{
			return;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		if(rotated != source)
		{
			source.recycle();
		}

		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		}
		catch(IOException e)
		{
			Log.e(TAG, "Could not write " + path, e);
		}
		finally
		{
			closeQuietly(out);
			rotated.recycle();
		}
	}

	/**
	 * Decodes the photo at path, shrinks it so its longest side is at most MAX_PHOTO_SIZE and
	 * encodes it as a JPEG in base64 (no line breaks). The map holds one entry: the resized bitmap
	 * for display and its base64 text for the upload. Null when path is null or the file cannot be
	 * decoded.
	 */
	public static Map<Bitmap, String> decodeAndResizeAndBase64Photo(String path)
	{
		if(path == null)
		{
			return null;
		}

		Bitmap bitmap = decodeSampled(path, MAX_PHOTO_SIZE);
		if(bitmap == null)
		{
			return null;
		}

		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if(longest > MAX_PHOTO_SIZE)
		{
			float scale = (float) MAX_PHOTO_SIZE / longest;
			int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
			int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			if(scaled != bitmap)
			{
				bitmap.recycle();
			}
			bitmap = scaled;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes);
		String base64 = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);

		Map<Bitmap, String> result = new HashMap<Bitmap, String>();
		result.put(bitmap, base64);
		return result;
	}

	/**
	 * Decodes the image at path at the largest power-of-two reduction that keeps its longest side
	 * at least minLongestSide (a first pass reads only the size). Null when it cannot be decoded.
	 */
	private static Bitmap decodeSampled(String path, int minLongestSide)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if(options.outWidth <= 0 || options.outHeight <= 0)
		{
			return null;
		}

		int longest = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		while(longest / (sampleSize * 2) >= minLongestSide)
		{
			sampleSize *= 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private static void closeQuietly(java.io.Closeable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch(IOException e)
			{
				// Nothing left to do with a stream that fails to close.
			}
		}
	}
}
