/*
 * Sends HTTP requests to the backend with Apache HttpClient and returns the response body as a
 * string. The JSON POST, PUT, GET and DELETE helpers share one lazily built static client with 15
 * second connect and read timeouts. Each helper adds the user token from SessionManager as a
 * header when a context is given. sendFileToServer instead builds its own client for a single
 * multipart video upload, either a challenge submission or a new challenge, and shuts that client
 * down afterwards.
 */
package com.solbelix.jericho.network.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.solbelix.jericho.network.beans.response.CreateChallengeBean;
import com.solbelix.jericho.network.beans.response.SubmitBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.utils.BeanUtils;
import com.solbelix.jericho.utils.PhotoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RequestUtils {
	/**
	 * TOKEN is the name of the header that carries the session token.
	 */
	public static final String TAG = "RequestUtils";
	public static final String TOKEN = "authorization";
	/**
	 * Used by the four JSON helpers; it is null until the first createHttpClient call.
	 */
	private static HttpClient httpClient;
	/**
	 * In milliseconds; it is used for both the connection timeout and the socket timeout.
	 */
	public static final int HTTP_REQUEST_TIMEOUT = 15000;

	/**
	 * A trailing slash is appended, so callers pass the URL without one: SignInURL() becomes
	 * ".../signin/". The body goes as UTF-8 JSON. Returns null when the response has no entity.
	 * Any other body is returned whatever the status code, and IOException from execute reaches
	 * the caller.
	 */
	public static String httpPostRequest(String url, String jsonObject,
			Context context) throws IOException {
		HttpPost postRequest = new HttpPost(url + "/");
		StringEntity input = new StringEntity(jsonObject, "UTF8");
		postRequest.setEntity(input);
		postRequest.setHeader("Accept", "application/json");
		postRequest.setHeader("Content-type", "application/json");
		if (context != null) {
			postRequest.setHeader(TOKEN, SessionManager.getInstance(context)
					.getUserToken());
		}
		// Must run before execute, because httpClient may still be null.
		createHttpClient();
		HttpResponse response = httpClient.execute(postRequest);
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null)
			return EntityUtils.toString(resEntity);
		else
			return null;
	}

	/**
	 * Same steps as httpPostRequest, but with the PUT method.
	 */
	public static String httpPutRequest(String url, String jsonObject,
			Context context) throws IOException {
		HttpPut putRequest = new HttpPut(url + "/");
		StringEntity input = new StringEntity(jsonObject, "UTF8");
		putRequest.setEntity(input);
		putRequest.setHeader("Accept", "application/json");
		putRequest.setHeader("Content-type", "application/json");
		if (context != null) {
			putRequest.setHeader(TOKEN, SessionManager.getInstance(context)
					.getUserToken());
		}
		createHttpClient();
		HttpResponse response = httpClient.execute(putRequest);
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null)
			return EntityUtils.toString(resEntity);
		else
			return null;
	}

	/**
	 * Unlike the other helpers, GET appends no slash, so a query built from URLs, such as
	 * ".../feed/hot/?limit=10", goes out exactly as given.
	 */
	public static String httpGetRequest(String url, Context context)
			throws IOException {
		HttpGet getRequest = new HttpGet(url);
		if (context != null) {
			getRequest.setHeader(TOKEN, SessionManager.getInstance(context)
					.getUserToken());
		}
		createHttpClient();
		HttpResponse response = httpClient.execute(getRequest);
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null)
			return EntityUtils.toString(resEntity);
		else
			return null;
	}

	/**
	 * A trailing slash is appended as with POST, and no body is sent.
	 */
	public static String httpDeleteRequest(String url, Context context)
			throws IOException {
		HttpDelete deleteRequest = new HttpDelete(url + "/");
		if (context != null) {
			deleteRequest.setHeader(TOKEN, SessionManager.getInstance(context)
					.getUserToken());
		}
		createHttpClient();
		HttpResponse response = httpClient.execute(deleteRequest);
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null)
			return EntityUtils.toString(resEntity);
		else
			return null;
	}

	/**
	 * submitBean wins when both beans are given. When both are null, only the headers and an empty
	 * multipart body are sent. file always goes as the "video" part. Returns the response body, or
	 * null when there is no entity or an IOException is caught and printed; no exception is thrown
	 * to the caller.
	 */
	public static String sendFileToServer(String url, File file,
			Context context, SubmitBean submitBean,
			CreateChallengeBean createChallengeBean) {
		String result = null;
		HttpParams httpParameters = new BasicHttpParams();
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost postRequest = new HttpPost(url + "/");
		postRequest.setHeader("Accept", "application/json");
		MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder
				.create();
		mpEntityBuilder.setLaxMode();
		mpEntityBuilder.setCharset(Charset.forName("UTF-8"));
		if (context != null) {
			postRequest.setHeader(TOKEN, SessionManager.getInstance(context)
					.getUserToken());
		}
		if (submitBean != null) {
			// The int id is widened to long only for toString, so 42 is sent as "42".
			mpEntityBuilder.addPart(SubmitBean.CHALLENGE_ID, new StringBody(Long
					.toString(submitBean.challengeId), ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart(SubmitBean.TEXT, new StringBody(
					submitBean.text, ContentType.DEFAULT_TEXT));
			// BeanUtils.getNominees flattens the nominee list into one text field.
			mpEntityBuilder.addPart(SubmitBean.NOMINEES, new StringBody(
					BeanUtils.getNominees(submitBean.nominees),
					ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart(SubmitBean.THUMBNAIL_SECOND, new StringBody(
					Integer.toString(submitBean.thumbnailSecond),
					ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart("mentioned", new StringBody("",
					ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart(SubmitBean.VIDEO, new FileBody(file));
			File thumbnailFile = null;
			// The first video frame is center-cropped to 150 x 150 and saved as JPEG at quality
			// 100. On any exception the request goes without a thumbnail part.
			try {
				Bitmap bitmapThumb = ThumbnailUtils.createVideoThumbnail(
						file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				thumbnailFile = PhotoUtils.getOutputMediaFile();

				bitmapThumb = PhotoUtils.scaleCenterCrop(bitmapThumb, 150, 150);

				FileOutputStream out = new FileOutputStream(thumbnailFile);
				bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();

			} catch (Exception e) {
				Log.e(TAG, "Creating thumbnail failed!");
				thumbnailFile = null;
			}
			if (thumbnailFile != null)
				mpEntityBuilder.addPart("thumbnail", new FileBody(thumbnailFile));
		} else if (createChallengeBean != null) {
			mpEntityBuilder.addPart("name", new StringBody(
					createChallengeBean.name, ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart("description",
					new StringBody(createChallengeBean.description,
							ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart(SubmitBean.NOMINEES, new StringBody(
					BeanUtils.getNominees(createChallengeBean.nominees),
					ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart(SubmitBean.THUMBNAIL_SECOND,
					new StringBody(Integer
							.toString(createChallengeBean.thumbnailSecond),
							ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart("dare_zone",
					new StringBody(Boolean
							.toString(createChallengeBean.isDareZone),
							ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart("type", new StringBody(
					Integer.toString(createChallengeBean.type),
					ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart("is_public",
					new StringBody(Integer
							.toString(createChallengeBean.isPublic),
							ContentType.DEFAULT_TEXT));
			mpEntityBuilder.addPart(SubmitBean.VIDEO, new FileBody(file));
			File thumbnailFile = null;
			// Same thumbnail steps as the submission branch.
			try {
				Bitmap bitmapThumb = ThumbnailUtils.createVideoThumbnail(
						file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				thumbnailFile = PhotoUtils.getOutputMediaFile();
				bitmapThumb = PhotoUtils.scaleCenterCrop(bitmapThumb, 150, 150);
				FileOutputStream out = new FileOutputStream(thumbnailFile);
				bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e(TAG, "Creating thumbnail failed!");
				thumbnailFile = null;
			}
			if (thumbnailFile != null)
				mpEntityBuilder.addPart("thumbnail", new FileBody(thumbnailFile));
		}
		HttpEntity ent = mpEntityBuilder.build();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream(
				(int) ent.getContentLength());
		try {
			ent.writeTo(bytes);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		postRequest.setEntity(ent);
		HttpResponse response;
		try {
			response = httpClient.execute(postRequest);

			HttpEntity resEntity = response.getEntity();
			if (resEntity != null)
				result = EntityUtils.toString(resEntity);
			else
				result = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Releases the connections of this per-call client. This also runs when execute failed,
		// because that exception is caught above.
		httpClient.getConnectionManager().shutdown();

		return result;
	}

	/**
	 * Builds the shared client only once. Later calls reuse it, so the timeouts set here apply to
	 * every JSON helper.
	 */
	private static void createHttpClient() {
		if (httpClient == null) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, HTTP_REQUEST_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters,
					HTTP_REQUEST_TIMEOUT);
			httpClient = new DefaultHttpClient(httpParameters);
		}
	}
}
