/*
 * Builds Facebook share content for challenges, solutions and badges. The Open Graph methods make
 * an object typed with the app namespace and wrap it in a create, solve or unlock action under the
 * property name also used for the preview. They then attach an app-scheme content URL. The photo
 * and video methods instead wrap locally cached media. A debug flag read once picks both the
 * namespace and the app link base.
 */
package com.solbelix.jericho.utils;

import android.net.Uri;

import com.solbelix.jericho.JerichoApplication;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

//jericho://challenge
//jericho://solution
//jericho://badge

public class ShareUtils
{
	public static final String TAG = "ShareUtils";

	/**
	 * Evaluated once when the class loads, so it fixes the namespace and link base for the life of
	 * the process.
	 */
	private static final boolean IS_DEBUG = JerichoApplication.isDebug();

	private static final String OBJECT_BADGE = "badge";
	private static final String OBJECT_CHALLENGE = "challenge";

	private static final String ACTION_CREATE = "create";
	private static final String ACTION_SOLVE = "solve";
	private static final String ACTION_UNLOCK = "unlock";

	private static final String OG_TYPE = "og:type";
	private static final String OG_TITLE = "og:title";
	private static final String OG_DESCRIPTION = "og:description";
	private static final String OG_URL = "og:url";
	private static final String OG_IMAGE = "og:image";

	/**
	 * Prefixed to object and action types, so the challenge object type is this namespace followed
	 * by "challenge".
	 */
	private static final String FB_NAMESPACE = IS_DEBUG ? "jericho_test:" : "jericho_app:";

	private static final String URL_FACEBOOK_APP_LINK = IS_DEBUG ? "https://fb.me/YOUR_DEBUG_APP_LINK_ID" : "https://fb.me/YOUR_APP_LINK_ID";

	/**
	 * Format templates filled with String.format, where %s accepts any id type. The badge template
	 * takes the user id then the badge id, e.g. user "7" and badge 3 give
	 * "...?userId=7&badgeId=3".
	 */
	public static final String CONTENT_URL_CHALLENGE = URL_FACEBOOK_APP_LINK + "?challengeId=%s";

	public static final String CONTENT_URL_SOLUTION = URL_FACEBOOK_APP_LINK + "?solutionId=%s";

	public static final String CONTENT_URL_BADGE = URL_FACEBOOK_APP_LINK + "?userId=%s&badgeId=%s";

	// START CHALLENGE

	public static ShareOpenGraphContent getChallenge(ChallengeBean challenge)
	{
		// Image challenges share the image itself, and every other type shares its thumbnail.
		boolean isImage = challenge.type == BeanUtils.TYPE_IMAGE ? true : false;
		ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
				.putString(OG_TYPE, FB_NAMESPACE + OBJECT_CHALLENGE)
				.putString(OG_TITLE, challenge.name)
				.putString(OG_DESCRIPTION, challenge.description)
				.putString(OG_URL, String.format(CONTENT_URL_CHALLENGE, challenge.id))
				.putString(OG_IMAGE, isImage ? challenge.image : challenge.thumbnail)
				.build();
		// The object is stored under the same key passed to setPreviewPropertyName, which is how
		// the preview finds it.
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
				.setActionType(FB_NAMESPACE + ACTION_CREATE)
				.putObject(OBJECT_CHALLENGE, object)
				.build();
		ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
				.setPreviewPropertyName(OBJECT_CHALLENGE)
				.setContentUrl(Uri.parse("jericho://challenge"))
				.setAction(action)
				.build();
		return content;
	}

	public static SharePhotoContent getChallengeImage(ChallengeBean challenge)
	{
		Uri uri = null;
		try
		{
			// Looks up the downloaded copy of the image in the image loader's disk cache. Any
			// exception in the lookup or in Uri.fromFile leaves uri null, and the photo is still
			// built with that null.
			File file = ImageLoader.getInstance().getDiskCache().get(challenge.image);
			uri = Uri.fromFile(file);
		}
		catch (Exception e)
		{
		}
		SharePhoto photo = new SharePhoto.Builder()
				.setImageUrl(uri)
				.build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
		return content;
	}

	public static ShareVideoContent getChallengeVideo(ChallengeBean challenge)
	{
		// Shares the locally cached video rather than a remote address.
		ShareVideo video = new ShareVideo.Builder()
				.setLocalUrl(challenge.cachedVideo)
				.build();
		ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
		return content;
	}

	// END CHALLENGE

	// START SOLUTION

	public static ShareOpenGraphContent getSolution(SolutionBean solution)
	{
		// Takes the type and title from the parent challenge, but the text, id and media from the
		// solution.
		boolean isImage = solution.challenge.type == BeanUtils.TYPE_IMAGE ? true : false;
		ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
				.putString(OG_TYPE, FB_NAMESPACE + OBJECT_CHALLENGE)
				.putString(OG_TITLE, solution.challenge.name)
				.putString(OG_DESCRIPTION, solution.solutionText)
				.putString(OG_URL, String.format(CONTENT_URL_SOLUTION, solution.id))
				.putString(OG_IMAGE, isImage ? solution.solutionImageUrl : solution.thumbnail)
				.build();
		// The solve action reuses the challenge object type and property name, so only the action
		// type, URL template and content URL differ from getChallenge.
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
				.setActionType(FB_NAMESPACE + ACTION_SOLVE)
				.putObject(OBJECT_CHALLENGE, object)
				.build();
		ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
				.setPreviewPropertyName(OBJECT_CHALLENGE)
				.setContentUrl(Uri.parse("jericho://solution"))
				.setAction(action)
				.build();
		return content;
	}

	public static SharePhotoContent getSolutionImage(SolutionBean solution)
	{
		Uri uri = null;
		try
		{
			File file = ImageLoader.getInstance().getDiskCache().get(solution.solutionImageUrl);
			uri = Uri.fromFile(file);
		}
		catch (Exception e)
		{
		}
		SharePhoto photo = new SharePhoto.Builder()
				.setImageUrl(uri)
				.build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
		return content;
	}

	public static ShareVideoContent getSolutionVideo(SolutionBean solution)
	{
		ShareVideo video = new ShareVideo.Builder()
				.setLocalUrl(solution.cachedVideo)
				.build();
		ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
		return content;
	}

	// END SOLUTION

	// START BADGE

	public static ShareOpenGraphContent getBadge(String userId, BadgeBean badge)
	{
		// Badges have no media choice, so badge.image is always used, and the URL carries both the
		// user id and the badge id.
		ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
				.putString(OG_TYPE, FB_NAMESPACE + OBJECT_BADGE)
				.putString(OG_TITLE, badge.name)
				.putString(OG_DESCRIPTION, badge.description)
				.putString(OG_URL, String.format(CONTENT_URL_BADGE, userId, badge.id))
				.putString(OG_IMAGE, badge.image)
				.build();
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
				.setActionType(FB_NAMESPACE + ACTION_UNLOCK)
				.putObject(OBJECT_BADGE, object)
				.build();
		ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
				.setPreviewPropertyName(OBJECT_BADGE)
				.setContentUrl(Uri.parse("jericho://badge"))
				.setAction(action)
				.build();
		return content;
	}

	// END BADGE
}
