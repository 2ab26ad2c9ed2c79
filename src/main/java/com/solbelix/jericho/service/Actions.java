package com.solbelix.jericho.service;

/**
 * Action strings used as Intent actions; the services route by exact string match, so every value
 * here must stay distinct from the others.
 */
public class Actions {

	// Sign in actions
	public static final String ACTION_POST_SIGN_UP = "post_sign_up";
	/**
	 * The sign-in, sign-up, account-connect, PIN and password actions below are all dispatched by
	 * NetworkService.
	 */
	public static final String ACTION_POST_SIGN_IN = "post_sign_in";
	public static final String ACTION_POST_CONNECTED_FACEBOOK = "post_connected_facebook";
	public static final String ACTION_POST_CONNECTED_GOOGLE = "post_connected_google";
	public static final String ACTION_POST_FB_SIGN_IN = "post_fb_sign_in";
	/**
	 * Requesting a PIN and resetting the password are separate calls; the reset can fail with
	 * ERROR_RESET_PASSWORD_INVALID_PIN or ERROR_RESET_PASSWORD_PIN_EXPIRED.
	 */
	public static final String ACTION_POST_REQUEST_PIN = "post_request_pin";
	public static final String ACTION_POST_RESET_PASSWORD = "post_reset_password";
	
	// Feed actions
	// get hot feed
	public static final String ACTION_GET_FEED_HOT = "get_feed_hot";
	// get trending feed
	public static final String ACTION_GET_FEED_TRENDING = "get_feed_trending";
	// get fresh feed
	public static final String ACTION_GET_FEED_FRESH = "get_feed_fresh";
	// get the home feed
	public static final String ACTION_GET_FEED_HOME = "get_feed_home";
	// get the solved by feed
	public static final String ACTION_GET_FEED_SOLVED_BY = "get_feed_solved_by";
	// get the user feed
	public static final String ACTION_GET_FEED_USER = "get_feed_user";
	// get the user profile feed
	public static final String ACTION_GET_FEED_USER_PROFILE = "get_feed_user_profile";
	
	// Get users info
	public static final String ACTION_GET_USERS_INFO = "get_users_info";
	// post users edit form
	public static final String ACTION_POST_USERS_INFO_DATA = "post_users_info_data";
	// post profile picture
	public static final String ACTION_POST_PROFILE_PICTURE = "post_profile_picture";
	// get users following
	public static final String ACTION_GET_USER_FOLLOWING = "get_users_following";
	// follow user
	public static final String ACTION_POST_FOLLOWING = "post_following";
	// unfollow user
	public static final String ACTION_DELETE_FOLLOWING = "delete_following";
	// get users followers
	public static final String ACTION_GET_USER_FOLLOWERS = "get_users_followers";
	
	// find friends facebook
	public static final String ACTION_GET_USER_FRIENDS_FACEBOOK = "get_users_friends_facebook";
	// find friends contacts
	public static final String ACTION_GET_USER_FRIENDS_CONTACTS = "get_users_friends_contacts";
	// find friends google
	public static final String ACTION_GET_USER_FRIENDS_GOOGLE = "get_users_friends_google";
	// find friends suggested
	public static final String ACTION_GET_USER_FRIENDS_SUGGESTED = "get_users_friends_suggested";
	
	// get all badges
	public static final String ACTION_GET_BADGES = "get_badges";
	// get a single badge
	public static final String ACTION_GET_BADGE = "get_badge";
	
	// post vote up
	public static final String ACTION_POST_VOTE_UP = "post_vote_up";
	// delete vote up
	public static final String ACTION_DELETE_VOTE_UP = "delete_vote_up";
	// post vote down
	public static final String ACTION_POST_VOTE_DOWN = "post_vote_down";
	// delete vote down
	public static final String ACTION_DELETE_VOTE_DOWN = "delete_vote_down";
	
	// get comments
	public static final String ACTION_GET_COMMENTS = "get_comments";
	// get last comment
	public static final String ACTION_GET_LAST_COMMENT = "get_last_comment";
	// post comment
	public static final String ACTION_POST_COMMENT = "post_comment";
	// post timezone
	public static final String ACTION_POST_TIMEZONE = "post_timezone";
	
	// get solution
	public static final String ACTION_GET_SOLUTION = "get_solution";
	// delete solution
	public static final String ACTION_DELETE_SOLUTION = "delete_solution";
	
	// get challenge
	public static final String ACTION_GET_CHALLENGE = "get_challenge";
	
	// get today challenge
	public static final String ACTION_GET_TODAY_CHALLENGE = "get_today_challenge";
	// get dare zone
	public static final String ACTION_GET_DARE_ZONE = "get_dare_zone";
	// get the challenges of the user
	public static final String ACTION_GET_CHALLENGES_USER = "get_challenges_user";
	// crop video
	public static final String ACTION_CROP_VIDEO = "crop_video";
	// solve challenge
	public static final String ACTION_POST_SOLUTION = "post_solution";
	// post new challenge
	public static final String ACTION_POST_CHALLENGE = "post_challenge";
	
	// Device id
	public static final String ACTION_POST_DEVICE_ID = "post_device_id";
	/**
	 * Registering and removing the device id both go through NetworkService.
	 */
	public static final String ACTION_DELETE_DEVICE_ID = "delete_device_id";
	
	// post notifications settings
	public static final String ACTION_POST_NOTIFICATIONS_SETTINGS = "post_notifications_settings";
	// get notifications
	public static final String ACTION_GET_NOTIFICATIONS = "get_notifications";
	// read specific notification
	public static final String ACTION_POST_NOTIFICATION_READ = "get_notification_read";
}
