/*
 * Builds backend endpoint URLs by joining fixed path segments onto the base URL taken from
 * JerichoApplication, and supplies query fragments for paging and search. Private segments are
 * reachable only through the builder methods. Public segments and query fragments are left for
 * other code to concatenate. The returned URLs have no trailing slash; RequestUtils adds one for
 * POST, PUT and DELETE but not for GET.
 */
package com.solbelix.jericho.network.utils;

import com.solbelix.jericho.JerichoApplication;

public class URLs {

	/**
	 * Read once at class initialization, so the base URL is fixed for the life of the process.
	 */
	private static final String BASE_URL = JerichoApplication.getBaseUrl();
	/**
	 * Built on the root URL rather than the API base URL.
	 */
	public static final String URL_LICENSE = JerichoApplication.getRootUrl() + "/mobile_terms.html";
	private static final String URL_SIGN_IN = "/signin";

	private static final String URL_SIGN_UP = "/signup";
	private static final String URL_CONNECT = "/connect";

	private static final String URL_FACEBOOK = "/facebook";

	private static final String URL_GOOGLE = "/google";
	private static final String URL_USER = "/user";
	private static final String URL_REQUEST_PIN = "/pin_request";
	private static final String URL_RESET_PASSWORD = "/reset_password";
	private static final String URL_DEVICE = "/device";
	private static final String URL_FEED_HOT = "/feed/hot";
	private static final String URL_FEED_TRENDING = "/feed/trending";
	private static final String URL_FEED_FRESH = "/feed/fresh";
	private static final String URL_FEED_HOME = "/feed/home";
	private static final String URL_FEED_USER = "/feed/user";

	private static final String URL_CHALLENGE = "/challenge";
	private static final String URL_NOTIFICATION = "/notification";
	private static final String URL_NOTIFICATION_SETTINGS = "/notification_settings";
	private static final String URL_USER_SEARCH = "/user/search";
	private static final String URL_SOLVED_CHALLENGES = "/solvedchallenges";

	public static final String URL_FOLLOWERS = "/followers";
	public static final String URL_FOLLOWING = "/following";
	public static final String URL_FACEBOOK_FRIENDS = "/facebook_friends";
	public static final String URL_GOOGLE_FRIENDS = "/google_friends";
	public static final String URL_CONTACTS_FRIENDS = "/contacts_friends";
	public static final String URL_SUGGESTED = "/suggested_friends";
	public static final String URL_BADGE = "/badge";
	private static final String URL_TIMEZONE = "/set_timezone";
	public static final String URL_PICTURE = "/picture";
	public static final String URL_UP_VOTES = "/upvotes";
	public static final String URL_DOWN_VOTES = "/downvotes";
	public static final String URL_COMMENTS = "/comments";

	public static final String URL_SOLUTIONS = "/solutions";

	// Dare zone challenges
	public static final String URL_DARE_ZONE = "/dare_zone_challenges/public";

	public static final String URL_TODAY_CHALLENGES = "/todaychallenges";
	public static final String URL_CHALLENGE_SOLUTIONS = "/challengesolutions";

	/**
	 * Page sizes inserted into the limit fragments.
	 */
	public static final int MAX_SIZE_10 = 10;
	public static final int MAX_SIZE_30 = 30;

	/**
	 * NOTIFICATION_ID starts a query with "?", while the fragments beginning with "&" must follow
	 * a fragment that already opened one, such as LIMIT or SEARCH_TERM.
	 */
	public static final String NOTIFICATION_ID = "?id=";
	public static final String OFFSET = "&offset=";
	public static final String TIMESTAMP = "&timestamp=";
	public static final String LIMIT = "/?limit=";
	public static final String SEARCH_TERM = "/?search_term=";
	public static final String SEARCH_LIMIT = "&limit=";

	// Filters
	public static final String SEARCH_FILTER = "&only_following=1";

	public static String SignUpURL() {
		return BASE_URL + URL_SIGN_UP;
	}

	public static String SignInURL() {
		return BASE_URL + URL_SIGN_IN;
	}

	/**
	 * Segments are nested, giving BASE_URL + "/user/connect/facebook".
	 */
	public static String UserConnectFacebookURL() {
		return BASE_URL + URL_USER + URL_CONNECT + URL_FACEBOOK;
	}

	public static String UserConnectGoogleURL() {
		return BASE_URL + URL_USER + URL_CONNECT + URL_GOOGLE;
	}

	public static String UserURL() {
		return BASE_URL + URL_USER;
	}

	public static String UserRequestPin() {
		return BASE_URL + URL_USER + URL_REQUEST_PIN;
	}

	public static String UserResetPassword() {
		return BASE_URL + URL_USER + URL_RESET_PASSWORD;
	}

	public static String UserDeviceURL() {
		return BASE_URL + URL_USER + URL_DEVICE;
	}

	public static String FeedHotURL() {
		return BASE_URL + URL_FEED_HOT;
	}

	public static String FeedTrendingURL() {
		return BASE_URL + URL_FEED_TRENDING;
	}

	public static String FeedFreshURL() {
		return BASE_URL + URL_FEED_FRESH;
	}

	public static String FeedHomeURL() {
		return BASE_URL + URL_FEED_HOME;
	}

	public static String FeedUserURL() {
		return BASE_URL + URL_FEED_USER;
	}

	public static String ChallengeURL() {
		return BASE_URL + URL_CHALLENGE;
	}

	public static String UserSolvedChallengesURL() {
		return BASE_URL + URL_USER + URL_SOLVED_CHALLENGES;
	}

	/**
	 * The timezone endpoint sits directly under the base URL, not under /user.
	 */
	public static String TimezoneURL() {
		return BASE_URL + URL_TIMEZONE;
	}

	public static String NotificationURL() {
		return BASE_URL + URL_NOTIFICATION;
	}

	public static String NotificationSettingsURL() {
		return BASE_URL + URL_NOTIFICATION_SETTINGS;
	}

	/**
	 * Ends with "&offset=" so the caller appends the number. For example, FeedHotURL() +
	 * Limit10AndOffset() + 20 gives ".../feed/hot/?limit=10&offset=20".
	 */
	public static String Limit10AndOffset() {
		return LIMIT + MAX_SIZE_10 + OFFSET;
	}

	/**
	 * Without an offset, ".../feed/hot" + Limit10() gives ".../feed/hot/?limit=10".
	 */
	public static String Limit10() {
		return LIMIT + MAX_SIZE_10;
	}

	public static String Limit30AndOffset() {
		return LIMIT + MAX_SIZE_30 + OFFSET;
	}

	/**
	 * Meant to follow a search term. For example, UserSearch() + SEARCH_TERM + "ann" +
	 * SearchLimit30() gives ".../user/search/?search_term=ann&limit=30".
	 */
	public static String SearchLimit30() {
		return SEARCH_LIMIT + MAX_SIZE_30;
	}

	public static String UserSearch() {
		return BASE_URL + URL_USER_SEARCH;
	}

}
