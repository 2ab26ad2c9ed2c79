package com.solbelix.jericho.service;

import android.content.Context;
import android.widget.Toast;

import com.solbelix.jericho.R;

/**
 * Codes 900 to 931 come from the server, negative codes are raised on the client, and 0 means
 * unknown.
 */
public class ErrorCodes {

	// communication errors
	// encoding error
	public static final int ERROR_ENCODING = -2;
	// I/O error
	public static final int ERROR_IO = -3;
	// unknown error
	public static final int ERROR_UNKNOWN = 0;
	
	// server error codes
	// Sign in error
	public static final int ERROR_SIGN_IN = 901;
	// the facebook email permission was not given.
	public static final int ERROR_FACEBOOK_EMAIL_PERMISSION = 902;
	// facebook exception.
	public static final int ERROR_FACEBOOK_EXCEPTION = 903;
	// google failed to update auth.
	public static final int ERROR_GOOGLE_FAILED_TO_UPDATE_AUTH = 904;
	// Sign-up error
	public static final int ERROR_SIGN_UP = 905;
	// the requested item does not exist.
	public static final int ERROR_NOT_EXISTS = 906;
	// Challenge deactivated.
	public static final int ERROR_CHALLENGE_DEACTIVATED = 907;
	// the challenge is already solved.
	public static final int ERROR_CHALLENGE_ALREADY_SOLVED = 908;
	// you already voted for the specific item.
	public static final int ERROR_ALREADY_VOTED = 909;
	// the logged in user cannot vote on himself.
	public static final int ERROR_CANNOT_VOTE_YOURSELF = 910;
	// the user has not solved enough challenges.
	public static final int ERROR_CHALLENGE_NOT_ENOUGH_CHALLENGES_SOLVED = 911;
	// the user has no people for the dare zone.
	public static final int ERROR_CHALLENGE_NO_DARE_USERS = 912;
	// the user provided an invalid dare zone user number.
	public static final int ERROR_CHALLENGE_DARE_USER_NUMBER = 913;
	// the user is allowed to create only one dare challenge per day.
	public static final int ERROR_CHALLENGE_DARE_ONE_PER_DAY = 914;
	// the user has to solve challenges before daring.
	public static final int ERROR_CHALLENGE_SOLVE_TO_DARE = 915;
	// the user does not exists.
	public static final int ERROR_CHALLENGE_USER_NOT_EXISTS = 916;
	// the user must be followed by the logged in user.
	public static final int ERROR_CHALLENGE_USER_MUST_FOLLOW = 917;
	// for dare challenge you cannot choose your self.
	public static final int ERROR_CHALLENGE_CANNOT_YOURSELF = 918;
	// the solution text is too long.
	public static final int ERROR_SOLUTION_MAX_TEXT = 919;
	// the challenge is not offered for today.
	public static final int ERROR_CHALLENGE_NOT_OFFERED_TODAY = 920;
	// the email for the pin request does not exist.
	public static final int ERROR_REQUEST_PIN_EMAIL_NOT_EXISTS = 921;
	// too many pin requests.
	public static final int ERROR_REQUEST_PIN_MAX_EXCEEDED = 922;
	// empty pass for the reset password function.
	public static final int ERROR_RESET_PASSWORD_EMPTY_PASS = 923;
	// no user for the password reset
	public static final int ERROR_RESET_PASSWORD_NO_USER = 924;
	// error when user insert invalid pin code
	public static final int ERROR_RESET_PASSWORD_INVALID_PIN = 925;
	// error when user insert expired pin code
	public static final int ERROR_RESET_PASSWORD_PIN_EXPIRED = 926;
	// error when image is required to solve a challenge
	public static final int ERROR_SOLUTION_IMAGE_REQUIRED = 927;
	// error when video is required to solve a challenge
	public static final int ERROR_SOLUTION_VIDEO_REQUIRED = 928;
	// error when the video is invalid
	public static final int ERROR_CHALLENGE_INVALID_VIDEO = 929;
	// error when the challenge cannot be solved today.
	public static final int ERROR_CHALLENGE_CANNOT_SOLVE_TODAY = 930;
	// the user is not active.
	public static final int ERROR_USER_NOT_ACTIVE = 931;

	
	// required data is missing
	public static final int ERROR_DATA_MISSING = 900;

	
	// client side errors
	// submit new challenge error
	public static final int ERROR_SUBMIT_CHALLENGE = -10;
	// edit profile error
	public static final int ERROR_EDIT_PROFILE = -11;
	// general error when trying to up / down vote.
	public static final int ERROR_VOTING = -12;
	// general error when trying to remove a vote up / down.
	public static final int ERROR_UNVOTING = -13;
	// general error when trying to comment
	public static final int ERROR_COMMENT = -14;
	// general error when trying to follow user.
	public static final int ERROR_FOLLOW = -15;
	// general error when trying to signin with facebook or connect facebook profile.
	public static final int ERROR_FACEBOOK = -16;
	// error when missing facebook id or facebook token.
	public static final int ERROR_SIGN_IN_MISSING_ID_OR_TOKEN = -17;
	// error when file is not found
	public static final int ERROR_FILE_NOT_FOUND = -18;
	// error saving the notification settings.
	public static final int ERROR_NOTIFICATION_SETTINGS = -19;
	// error while delete action.
	public static final int ERROR_DELETE = -20;

	
	/**
	 * Shows a long toast with the localized message for errorCode.
	 */
	public static void showToast(Context context, int errorCode) {
		if (ErrorCodes.ERROR_IO == errorCode) {
			Toast.makeText(context, context.getString(R.string.comm_error_io), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_ENCODING == errorCode) {
			Toast.makeText(context, context.getString(R.string.comm_error_encoding), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_UNKNOWN == errorCode) {
			// ERROR_UNKNOWN is 0, so an error code left at the int default also shows the unknown
			// server error message.
			Toast.makeText(context, context.getString(R.string.unknown_server_error), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_SIGN_IN == errorCode) {
			Toast.makeText(context, context.getString(R.string.sign_in_error), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_SIGN_UP == errorCode) {
			Toast.makeText(context, context.getString(R.string.sign_up_error), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_DEACTIVATED == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_deactivated), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_ALREADY_SOLVED == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_already_solved), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_ALREADY_VOTED == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_voting_already_voted), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CANNOT_VOTE_YOURSELF == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_voting_can_not_yourself), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_SUBMIT_CHALLENGE == errorCode) {
			// Client-side codes run from -10 down to -20; every one except ERROR_DELETE has a
			// branch.
			Toast.makeText(context, context.getString(R.string.error_submit_challenge), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_EDIT_PROFILE == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_edit_profile), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_VOTING == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_voting), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_UNVOTING == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_unvoting), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_COMMENT == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_comment), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_FOLLOW == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_follow), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_FACEBOOK == errorCode) {
			// ERROR_FACEBOOK is the client's general Facebook error; the server's
			// ERROR_FACEBOOK_EMAIL_PERMISSION (902) and ERROR_FACEBOOK_EXCEPTION (903) have no
			// branch.
			Toast.makeText(context, context.getString(R.string.error_facebook), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_SIGN_IN_MISSING_ID_OR_TOKEN == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_sign_in_missing_id_or_token), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_FILE_NOT_FOUND == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_file_not_found), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_NOTIFICATION_SETTINGS == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_notification_settings), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_NOT_ENOUGH_CHALLENGES_SOLVED == errorCode) {
			// Dare-zone codes 911 to 914 and 916 to 918 each have a message;
			// ERROR_CHALLENGE_SOLVE_TO_DARE (915) does not.
			Toast.makeText(context, context.getString(R.string.error_challenge_no_solved), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_NO_DARE_USERS == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_no_dare_users), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_DARE_USER_NUMBER == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_dare_user_number), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_DARE_ONE_PER_DAY == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_dare_one_per_day), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_USER_NOT_EXISTS == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_user_not_exist), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_USER_MUST_FOLLOW == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_user_must_follow), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_CANNOT_YOURSELF == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_cannot_yourself), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_SOLUTION_MAX_TEXT == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_max_text), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_NOT_OFFERED_TODAY == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_not_offered_today), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_REQUEST_PIN_EMAIL_NOT_EXISTS == errorCode) {
			// Of the PIN and reset codes, 921, 922, 925 and 926 have messages; 923 and 924 show
			// nothing.
			Toast.makeText(context, context.getString(R.string.error_pin_code_email), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_REQUEST_PIN_MAX_EXCEEDED == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_pin_code_max_requests), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_RESET_PASSWORD_INVALID_PIN == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_pin_code_invalid), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_RESET_PASSWORD_PIN_EXPIRED == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_pin_code_expired), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_SOLUTION_IMAGE_REQUIRED == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_solution_image_required), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_SOLUTION_VIDEO_REQUIRED == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_solution_video_required), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_INVALID_VIDEO == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_invalid_video), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_CHALLENGE_CANNOT_SOLVE_TODAY == errorCode) {
			Toast.makeText(context, context.getString(R.string.error_challenge_cannot_solve_today), Toast.LENGTH_LONG).show();
		} else if (ErrorCodes.ERROR_USER_NOT_ACTIVE == errorCode) {
			// Last branch: any value not matched above leaves the method without showing a toast.
			Toast.makeText(context, context.getString(R.string.error_user_not_active), Toast.LENGTH_LONG).show();
		}
	}
}
