/*
 * Dispatches the app's server requests in the background. IntentService queues each started intent
 * and handles them one by one on a single worker thread, so a slow request delays the ones after
 * it. onHandleIntent compares the intent's action with the Actions constants and passes the extras
 * bundle and base context to the matching static method in SignInRequests, ProfileRequests or
 * ChallengeRequests. The profile picture, solution, challenge post and crop actions have no branch
 * here; ImageService and CropVideoService handle them.
 */
package com.solbelix.jericho.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.solbelix.jericho.service.requests.ChallengeRequests;
import com.solbelix.jericho.service.requests.ProfileRequests;
import com.solbelix.jericho.service.requests.SignInRequests;

public class NetworkService extends IntentService {
	public static final String TAG = "NetworkService";

	public NetworkService() {
		super("NetworkService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();

		// getExtras returns null when no extra was added, so a caller must put at least one extra
		// even for a request that needs no parameters, or the request is silently dropped.
		if (action == null || bundle == null) {
			return;
		}

		// The checks run from top to bottom and each match returns at once, so each action reaches
		// at most one helper; an unknown action falls through to the end with no effect and no
		// error.
		if (Actions.ACTION_POST_FB_SIGN_IN.equals(action)) {
			SignInRequests.signInFacebook(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_POST_CONNECTED_FACEBOOK.equals(action)) {
			SignInRequests.connectFacebook(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_POST_CONNECTED_GOOGLE.equals(action)) {
			SignInRequests.connectGoogle(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_POST_SIGN_UP.equals(action)) {
			SignInRequests.signUp(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_POST_SIGN_IN.equals(action)) {
			SignInRequests.signIn(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_POST_REQUEST_PIN.equals(action)) {
			SignInRequests.requestPin(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_POST_RESET_PASSWORD.equals(action)) {
			SignInRequests.resetPassword(bundle, getBaseContext());
			return;
		}

		// The following and follower lists and the follow and unfollow calls all go to
		// ProfileRequests with only the bundle and the context.
		if (Actions.ACTION_GET_USER_FOLLOWING.equals(action)) {
			ProfileRequests.allFollowing(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_POST_FOLLOWING.equals(action)) {
			ProfileRequests.followUser(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_DELETE_FOLLOWING.equals(action)) {
			ProfileRequests.unfollowUser(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_GET_USER_FOLLOWERS.equals(action)) {
			ProfileRequests.allFollowers(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_GET_USER_FRIENDS_FACEBOOK.equals(action)) {
			ProfileRequests.findFriendsFacebook(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_BADGES.equals(action)) {
			ProfileRequests.getAllBadges(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_BADGE.equals(action)) {
			ProfileRequests.getBadge(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_GET_USER_FRIENDS_CONTACTS.equals(action)) {
			ProfileRequests.findFriendsContacts(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_USER_FRIENDS_GOOGLE.equals(action)) {
			ProfileRequests.findFriendsGoogle(bundle, getBaseContext());
			return;
		}
		
		// Unlike the other friend lookups, the suggested-friends call also receives the action
		// string.
		if (Actions.ACTION_GET_USER_FRIENDS_SUGGESTED.equals(action)) {
			ProfileRequests.findFriendsSuggested(bundle, action, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_USERS_INFO.equals(action)) {
			ProfileRequests.getUsersInfo(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_POST_USERS_INFO_DATA.equals(action)) {
			ProfileRequests.editUsersInfo(bundle, getBaseContext());
			return;
		}

		// The seven feed actions share getFeed, and the action passed along is the only thing that
		// tells the seven cases apart, for example get_feed_hot versus get_feed_home.
		if (Actions.ACTION_GET_FEED_HOT.equals(action) ||
				Actions.ACTION_GET_FEED_TRENDING.equals(action) ||
				Actions.ACTION_GET_FEED_FRESH.equals(action) ||
				Actions.ACTION_GET_FEED_HOME.equals(action) ||
				Actions.ACTION_GET_FEED_SOLVED_BY.equals(action) ||
				Actions.ACTION_GET_FEED_USER.equals(action) ||
				Actions.ACTION_GET_FEED_USER_PROFILE.equals(action)) {
			ChallengeRequests.getFeed(bundle, action, getBaseContext());
			return;
		}

		// Up and down votes share vote, and removals share unvote; in each pair the action
		// argument alone tells the up case from the down case.
		if (Actions.ACTION_POST_VOTE_UP.equals(action)) {
			ChallengeRequests.vote(bundle, action, getBaseContext());
			return;
		}

		if (Actions.ACTION_DELETE_VOTE_UP.equals(action)) {
			ChallengeRequests.unvote(bundle, action, getBaseContext());
			return;
		}

		if (Actions.ACTION_POST_VOTE_DOWN.equals(action)) {
			ChallengeRequests.vote(bundle, action, getBaseContext());
			return;
		}

		if (Actions.ACTION_DELETE_VOTE_DOWN.equals(action)) {
			ChallengeRequests.unvote(bundle, action, getBaseContext());
			return;
		}

		// The full comment list and the last comment share getComments. Here the action comes
		// after the context, unlike the getFeed and vote calls.
		if (Actions.ACTION_GET_COMMENTS.equals(action) || Actions.ACTION_GET_LAST_COMMENT.equals(action)) {
			ChallengeRequests.getComments(bundle, getBaseContext(), action);
			return;
		}

		if (Actions.ACTION_POST_COMMENT.equals(action)) {
			ChallengeRequests.comment(bundle, getBaseContext());
			return;
		}

		// The timezone upload sits among the challenge branches but is handled by ProfileRequests.
		if (Actions.ACTION_POST_TIMEZONE.equals(action)) {
			ProfileRequests.setTimezone(bundle, getBaseContext());
			return;
		}

		if (Actions.ACTION_GET_CHALLENGE.equals(action)) {
			ChallengeRequests.getChallenge(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_SOLUTION.equals(action)) {
			ChallengeRequests.getSolution(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_DELETE_SOLUTION.equals(action)) {
			ChallengeRequests.deleteSolution(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_TODAY_CHALLENGE.equals(action)) {
			ChallengeRequests.todayChallenge(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_DARE_ZONE.equals(action)) {
			ChallengeRequests.dareZone(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_CHALLENGES_USER.equals(action)) {
			ChallengeRequests.createdChallenges(bundle, getBaseContext());
			return;
		}
		
		// Registering and removing the device id are separate actions with separate helpers; like
		// every branch, both still need a non-null extras bundle.
		if (Actions.ACTION_POST_DEVICE_ID.equals(action)) {
			ProfileRequests.setDeviceId(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_DELETE_DEVICE_ID.equals(action)) {
			ProfileRequests.deleteDeviceId(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_POST_NOTIFICATIONS_SETTINGS.equals(action)) {
			ProfileRequests.setNotificationSettings(bundle, getBaseContext());
			return;
		}
		
		if (Actions.ACTION_GET_NOTIFICATIONS.equals(action)) {
			ProfileRequests.getNotifications(bundle, getBaseContext());
			return;
		}
		
		// The match is on the constant's value, get_notification_read, so a sender must use this
		// constant rather than a string built from its name.
		if (Actions.ACTION_POST_NOTIFICATION_READ.equals(action)) {
			ProfileRequests.readNotification(bundle, getBaseContext());
			return;
		}
	}
}
