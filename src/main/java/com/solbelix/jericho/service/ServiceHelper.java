/*
 * Turns raw JSON reply bodies into local broadcasts that other parts of the app receive by action
 * string. Each sendResponse method follows the same path: a null body is forwarded with the
 * caller's error code; otherwise Gson parses the body into a ResponseBean or Response wrapper and
 * its status is compared with STATUS_OK. Then either the typed result with its context extras, or
 * an error code, is broadcast through LocalBroadcastManager. The errorIntent helpers at the end
 * build the failure broadcasts, and some success paths reuse errorIntent to send a bare SUCCESS
 * code. No state is kept between calls: each method builds its own Gson and Intent.
 */
package com.solbelix.jericho.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solbelix.jericho.network.beans.User;
import com.solbelix.jericho.network.beans.request.EditBean;
import com.solbelix.jericho.network.beans.response.BadgeBean;
import com.solbelix.jericho.network.beans.response.ChallengeBean;
import com.solbelix.jericho.network.beans.response.CommentBean;
import com.solbelix.jericho.network.beans.response.NotificationBean;
import com.solbelix.jericho.network.beans.response.Response;
import com.solbelix.jericho.network.beans.response.ResponseBean;
import com.solbelix.jericho.network.beans.response.SignInResponseBean;
import com.solbelix.jericho.network.beans.response.SolutionBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Only static members, so it is used without an instance; the caller supplies the Context, the
 * action string the receivers registered for, and any extras that let a receiver match a broadcast
 * to its request.
 */
public class ServiceHelper {

    /**
     * Used as the log tag for every Logger.debug call in the methods below.
     */
    public static final String TAG = "ServiceHelper";

    /**
     * Written under KEY_ERROR on every success broadcast. Failures carry 0 when parsing throws,
     * the caller's error when the body is null, or the server's errorCode, so receivers compare
     * the extra with -1 to detect success.
     */
    public final static int SUCCESS = -1;

    /**
     * Extra names shared with the receivers. A receiver must read each key with the type the
     * sender wrote: KEY_ID holds an int in some broadcasts and a String in others, and KEY_TAG
     * does the same.
     */
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_ERROR = "error";
    public static final String KEY_ID = "id";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_FOLLOWER_ID = "follower_id";
    public static final String KEY_EMAILS = "emails";
    public static final String KEY_TAG = "tag";
    public static final String KEY_EDIT_BEAN = "edit_bean";
    public static final String KEY_BADGE_ID = "badge_id";
    public static final String KEY_DATA = "data";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_CHALLENGE_ID = "challenge_id";

    /**
     * The status value that marks success, compared against the parsed status, not an extra name.
     */
    public static final String STATUS_OK = "ok";

    /**
     * Broadcasts a list of solutions with the caller's timestamp. Failure broadcasts go through
     * errorIntent and carry only the error code, not the timestamp.
     */
    public static void sendResponseArrayListSolution(Context context, String responseStr, String intentString, String timeStamp, int error) {
        if (responseStr != null) {
            try {

                // Only fields marked with Gson's Expose annotation are read; any other field of
                // the beans stays at its default after parsing.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                // The anonymous TypeToken subclass keeps the full generic type, which erasure
                // would otherwise drop, so Gson builds SolutionBean objects inside the list rather
                // than generic maps.
                Type collectionType = new TypeToken<ResponseBean<ArrayList<SolutionBean>>>() {
                }.getType();

                ResponseBean<ArrayList<SolutionBean>> responseBeans = gson.fromJson(responseStr, collectionType);

                // Runs before the status check. If fromJson returned null, this dereference throws
                // and the catch block reports error 0.
                Logger.debug(TAG, responseBeans.status, responseBeans.errorCode, responseBeans.message);

                // Calling equals on the constant means a missing status goes to the failure branch
                // instead of throwing.
                if (STATUS_OK.equals(responseBeans.status)) {
                    ArrayList<SolutionBean> solutionBeanArrayList = responseBeans.result;
                    Intent intent = new Intent(intentString);
                    // Passing an ArrayList to putExtra selects the Serializable overload, whereas
                    // the two overloads below use putParcelableArrayListExtra for the same list
                    // type.
                    intent.putExtra(KEY_RESPONSE, solutionBeanArrayList);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_TIMESTAMP, timeStamp);
                    // LocalBroadcastManager delivers only inside this process, to receivers
                    // registered with it for this action string.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // Server-reported failure: the wrapper's errorCode becomes the KEY_ERROR
                    // value.
                    errorIntent(context, intentString, responseBeans.errorCode);
                }

            } catch (Exception e) {
                // Any exception from parsing, logging or building the intent ends here, so a
                // malformed body still produces a broadcast.
                Logger.debug(TAG, e.toString());
                // 0 marks a local parse failure, as opposed to a server errorCode or SUCCESS (-1).
                errorIntent(context, intentString, 0);
            }
        } else {
            // With no body, the caller's error value is passed through unchanged.
            errorIntent(context, intentString, error);
        }
    }

    /**
     * Overload that also echoes an int id. Success and failure both carry the id, the failures
     * through the int errorIntentId, so a receiver can read KEY_ID with getIntExtra on every path.
     */
    public static void sendResponseArrayListSolution(Context context, String responseStr, String intentString, int id, String timeStamp, int error) {
        if (responseStr != null) {
            try {

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ArrayList<SolutionBean>>>() {
                }.getType();

                ResponseBean<ArrayList<SolutionBean>> responseBeans = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, responseBeans.status, responseBeans.errorCode, responseBeans.message);

                if (STATUS_OK.equals(responseBeans.status)) {
                    ArrayList<SolutionBean> solutionBeanArrayList = responseBeans.result;
                    Intent intent = new Intent(intentString);
                    // Stored as a parcelable list, so receivers should read it back with
                    // getParcelableArrayListExtra.
                    intent.putParcelableArrayListExtra(KEY_RESPONSE, solutionBeanArrayList);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    intent.putExtra(KEY_TIMESTAMP, timeStamp);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // The id is kept on failure as well, which lets a receiver tie the error to
                    // the item it asked about.
                    errorIntentId(context, intentString, responseBeans.errorCode, id);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentId(context, intentString, 0, id);

            }
        } else {
            errorIntentId(context, intentString, error, id);
        }
    }

    /**
     * Same as the int-id overload, except that the id is a String. Both success and failure put a
     * String under KEY_ID, through the String errorIntentId.
     */
    public static void sendResponseArrayListSolution(Context context, String responseStr, String intentString, String id, String timeStamp, int error) {
        if (responseStr != null) {
            try {

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ArrayList<SolutionBean>>>() {
                }.getType();

                ResponseBean<ArrayList<SolutionBean>> responseBeans = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, responseBeans.status, responseBeans.errorCode, responseBeans.message);

                if (STATUS_OK.equals(responseBeans.status)) {
                    ArrayList<SolutionBean> solutionBeanArrayList = responseBeans.result;
                    Intent intent = new Intent(intentString);
                    intent.putParcelableArrayListExtra(KEY_RESPONSE, solutionBeanArrayList);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    intent.putExtra(KEY_TIMESTAMP, timeStamp);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    errorIntentId(context, intentString, responseBeans.errorCode, id);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentId(context, intentString, 0, id);

            }
        } else {
            errorIntentId(context, intentString, error, id);
        }
    }

    /**
     * Broadcasts the comments of one solution, keyed by solutionId under KEY_ID. Unlike the
     * solution lists, no timestamp is attached on any path.
     */
    public static void sendResponseArrayListComments(Context context, String responseStr, String intentString, int solutionId, int error) {
        if (responseStr != null) {
            try {

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ArrayList<CommentBean>>>() {
                }.getType();

                ResponseBean<ArrayList<CommentBean>> commentBeanArrayList = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, commentBeanArrayList.status, commentBeanArrayList.errorCode, commentBeanArrayList.message);


                if (STATUS_OK.equals(commentBeanArrayList.status)) {
                    ArrayList<CommentBean> commentBeanList = commentBeanArrayList.result;
                    Intent intent = new Intent(intentString);
                    // Uses the Serializable putExtra overload for the list, like the first
                    // solution-list method.
                    intent.putExtra(KEY_RESPONSE, commentBeanList);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, solutionId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // The solution id goes out with the error so the receiver knows which
                    // solution's comments failed.
                    errorIntentId(context, intentString, commentBeanArrayList.errorCode, solutionId);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentId(context, intentString, 0, solutionId);

            }
        } else {
            errorIntentId(context, intentString, error, solutionId);

        }
    }

    /**
     * Broadcasts a page of users. Success carries both the id and the offset, but failure
     * broadcasts carry only the id and lose the offset.
     */
    public static void sendResponseArrayListUser(Context context, String responseStr, String intentString, String id, String offset, int error) {
        if (responseStr != null) {
            try {

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ArrayList<UserBean>>>() {
                }.getType();

                ResponseBean<ArrayList<UserBean>> userBeanArrayList = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, userBeanArrayList.status, userBeanArrayList.errorCode, userBeanArrayList.message);

                if (STATUS_OK.equals(userBeanArrayList.status)) {
                    ArrayList<UserBean> userBeans = userBeanArrayList.result;
                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, userBeans);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    // The offset is echoed as given, so a receiver can tell which page this result
                    // belongs to.
                    intent.putExtra(KEY_OFFSET, offset);


                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // Failure goes through the String errorIntentId, so KEY_ID stays a String here
                    // as on the success path.
                    errorIntentId(context, intentString, userBeanArrayList.errorCode, id);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentId(context, intentString, 0, id);

            }
        } else {
            errorIntentId(context, intentString, error, id);

        }
    }

    /**
     * Broadcasts one user, parsing the same body twice so the receiver gets both a User and an
     * EditBean view of the result.
     */
    public static void sendResponseUser(Context context, String responseStr, String intentString, String id, int error) {
        if (responseStr != null) {
            try {

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();

                // First view: the result object read as a User.
                Type type = new TypeToken<ResponseBean<User>>() {
                }.getType();

                ResponseBean<User> userResponseBean = gson.fromJson(responseStr, type);

                // Second view: the same result JSON read again as an EditBean. Each class fills
                // only its own exposed fields, so the two objects can hold different subsets of
                // the same data.
                Type typeEdit = new TypeToken<ResponseBean<EditBean>>() {
                }.getType();

                // If this second parse throws, the whole call falls to the catch block and reports
                // error 0, even when the User parse succeeded.
                ResponseBean<EditBean> editResponseBean = gson.fromJson(responseStr, typeEdit);


                // Only the User wrapper's status and error are logged and checked; both parses
                // read the same status field.
                Logger.debug(TAG, userResponseBean.status, userResponseBean.errorCode, userResponseBean.message);

                if (STATUS_OK.equals(userResponseBean.status)) {

                    User userBean = userResponseBean.result;

                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, userBean);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    // The EditBean travels next to the User under a separate key. If the result is
                    // null, the extra is null too.
                    intent.putExtra(KEY_EDIT_BEAN, editResponseBean.result);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // The failure carries the caller's id as a String under KEY_ID.
                    errorIntentId(context, intentString, userResponseBean.errorCode, id);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());

                errorIntentId(context, intentString, 0, id);

            }
        } else {
            errorIntentId(context, intentString, error, id);

        }
    }

    /**
     * Broadcasts a page of challenges. The offset is attached only on success; failure broadcasts
     * through errorIntent carry just the error code.
     */
    public static void sendResponseArrayListChallenge(Context context, String responseStr, String intentString, String offset, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ArrayList<ChallengeBean>>>() {
                }.getType();

                // The list element type comes from the TypeToken, so each entry is built as a
                // ChallengeBean.
                ResponseBean<ArrayList<ChallengeBean>> challengeBeanArrayList = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, challengeBeanArrayList.status, challengeBeanArrayList.errorCode, challengeBeanArrayList.message);

                if (STATUS_OK.equals(challengeBeanArrayList.status)) {
                    ArrayList<ChallengeBean> challengeBeans = challengeBeanArrayList.result;
                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, challengeBeans);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_OFFSET, offset);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // No offset or id here, so a receiver handling several pages cannot tell which
                    // request failed from this broadcast alone.
                    errorIntent(context, intentString, challengeBeanArrayList.errorCode);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());

                errorIntent(context, intentString, 0);

            }
        } else {
            errorIntent(context, intentString, error);
        }
    }

    /**
     * Broadcasts a page of badges. Success carries both id and offset; failure uses errorIntent
     * and drops both.
     */
    public static void sendResponseArrayListBadge(Context context, String responseStr, String intentString, String offset, String id, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ArrayList<BadgeBean>>>() {
                }.getType();

                ResponseBean<ArrayList<BadgeBean>> badgeBeanArrayList = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, badgeBeanArrayList.status, badgeBeanArrayList.errorCode, badgeBeanArrayList.message);

                if (STATUS_OK.equals(badgeBeanArrayList.status)) {
                    ArrayList<BadgeBean> badgeBeans = badgeBeanArrayList.result;
                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, badgeBeans);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    // Together with KEY_ID, lets the receiver place the page under the right owner
                    // and position.
                    intent.putExtra(KEY_OFFSET, offset);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // Only the error code is sent, unlike sendResponseBadge below, which keeps an
                    // identifier on failure.
                    errorIntent(context, intentString, badgeBeanArrayList.errorCode);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());

                errorIntent(context, intentString, 0);

            }
        } else {
            errorIntent(context, intentString, error);

        }
    }

    /**
     * Broadcasts one badge. Success carries id under KEY_ID and badgeId under KEY_BADGE_ID, while
     * every failure path writes badgeId under KEY_ID and sends no KEY_BADGE_ID.
     */
    public static void sendResponseBadge(Context context, String responseStr, String intentString, String id, String badgeId, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<BadgeBean>>() {
                }.getType();

                ResponseBean<BadgeBean> badgeBeanResponse = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, badgeBeanResponse.status, badgeBeanResponse.errorCode, badgeBeanResponse.message);

                if (STATUS_OK.equals(badgeBeanResponse.status)) {
                    BadgeBean badgeBean = badgeBeanResponse.result;
                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, badgeBean);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    // Both identifiers are present only on this success path.
                    intent.putExtra(KEY_BADGE_ID, badgeId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // Here badgeId, not id, is written under KEY_ID, so that key holds different
                    // values on the success and failure paths.
                    errorIntentId(context, intentString, badgeBeanResponse.errorCode, badgeId);

                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());

                errorIntentId(context, intentString, 0, badgeId);

            }
        } else {
            errorIntentId(context, intentString, error, badgeId);

        }
    }

    /**
     * As with challenges, the offset is sent only on success.
     */
    public static void sendResponseArrayListNotification(Context context, String responseStr, String intentString, String offset, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ArrayList<NotificationBean>>>() {
                }.getType();

                // Parsed the same way as the challenge and badge lists, with NotificationBean as
                // the element type.
                ResponseBean<ArrayList<NotificationBean>> notificationBeanArrayList = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, notificationBeanArrayList.status, notificationBeanArrayList.errorCode, notificationBeanArrayList.message);

                if (STATUS_OK.equals(notificationBeanArrayList.status)) {
                    ArrayList<NotificationBean> notificationBeans = notificationBeanArrayList.result;
                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, notificationBeans);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_OFFSET, offset);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // Failures carry only the error code, without the offset.
                    errorIntent(context, intentString, notificationBeanArrayList.errorCode);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());

                errorIntent(context, intentString, 0);

            }
        } else {
            errorIntent(context, intentString, error);
        }
    }

    /**
     * Broadcasts a single challenge, echoing an int id under KEY_ID on every path through the int
     * errorIntentId.
     */
    public static void sendResponseChallenge(Context context, String responseStr, String intentString, int id, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<ChallengeBean>>() {
                }.getType();

                // The result is one ChallengeBean object, not a list; a body whose result is an
                // array would fail here and be reported as error 0.
                ResponseBean<ChallengeBean> challengeResponseBean = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, challengeResponseBean.status, challengeResponseBean.errorCode, challengeResponseBean.message);

                if (STATUS_OK.equals(challengeResponseBean.status)) {
                    ChallengeBean challengeBean = challengeResponseBean.result;
                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, challengeBean);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // The server's errorCode is sent with the same int id the success path would
                    // have carried.
                    errorIntentId(context, intentString, challengeResponseBean.errorCode, id);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());

                errorIntentId(context, intentString, 0, id);

            }
        } else {
            errorIntentId(context, intentString, error, id);
        }
    }

    /**
     * Broadcasts a single solution in the same way as sendResponseChallenge, with an int id under
     * KEY_ID on every path.
     */
    public static void sendResponseSolution(Context context, String responseStr, String intentString, int id, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<SolutionBean>>() {
                }.getType();

                // Reads the result as one SolutionBean object.
                ResponseBean<SolutionBean> solutionResponseBean = gson.fromJson(responseStr, collectionType);


                Logger.debug(TAG, solutionResponseBean.status, solutionResponseBean.errorCode, solutionResponseBean.message);

                if (STATUS_OK.equals(solutionResponseBean.status)) {
                    SolutionBean solutionBean = solutionResponseBean.result;
                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, solutionBean);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    intent.putExtra(KEY_ID, id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // The id goes with the failure so the receiver knows which solution could not
                    // be loaded.
                    errorIntentId(context, intentString, solutionResponseBean.errorCode, id);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentId(context, intentString, 0, id);

            }
        } else {
            errorIntentId(context, intentString, error, id);
        }
    }

    /**
     * Broadcasts the sign-in result with no extra context: success carries only the
     * SignInResponseBean and SUCCESS, and failure only the error code.
     */
    public static void sendResponseSignIn(Context context, String responseStr, String intentString, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<SignInResponseBean>>() {
                }.getType();

                ResponseBean<SignInResponseBean> responseBean = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, responseBean.status, responseBean.errorCode, responseBean.message);

                if (STATUS_OK.equals(responseBean.status)) {
                    SignInResponseBean signInResponseBean = responseBean.result;
                    Intent intent = new Intent(intentString);
                    // The whole SignInResponseBean is put under KEY_RESPONSE; its fields are only
                    // those that Gson filled from exposed fields.
                    intent.putExtra(KEY_RESPONSE, signInResponseBean);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // As everywhere else, a status other than STATUS_OK, including a null one,
                    // lands here.
                    errorIntent(context, intentString, responseBean.errorCode);

                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntent(context, intentString, 0);

            }
        } else {
            errorIntent(context, intentString, error);

        }
    }

    /**
     * For replies whose only content is a status. Success sends only SUCCESS through errorIntent,
     * with no tag, while every failure carries the int id under KEY_TAG.
     */
    public static void sendResponseString(Context context, String responseStr, String intentString, int id, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                // Response is not generic, so this TypeToken resolves to the plain Response class.
                Type collectionType = new TypeToken<Response>() {
                }.getType();

                Response responseBean = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, responseBean.status, responseBean.errorCode, responseBean.message);

                if (STATUS_OK.equals(responseBean.status)) {
                    // errorIntent is used for success here: the broadcast contains just KEY_ERROR
                    // = -1.
                    errorIntent(context, intentString, ServiceHelper.SUCCESS);
                } else {
                    // The int errorIntentTag is chosen because id is an int, so a receiver must
                    // read KEY_TAG with getIntExtra.
                    errorIntentTag(context, intentString, responseBean.errorCode, id);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentTag(context, intentString, 0, id);
            }
        } else {
            errorIntentTag(context, intentString, error, id);
        }
    }

    /**
     * Same as the int overload above, but the tag is a String and is written under KEY_TAG as a
     * String on failure; success again carries no tag.
     */
    public static void sendResponseString(Context context, String responseStr, String intentString, String tag, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<Response>() {
                }.getType();

                // Only the status, errorCode and message of the wrapper are used; no result is
                // read.
                Response responseBean = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, responseBean.status, responseBean.errorCode, responseBean.message);

                if (STATUS_OK.equals(responseBean.status)) {
                    errorIntent(context, intentString, ServiceHelper.SUCCESS);
                } else {
                    // The caller's tag goes back with the error so the receiver can match it to
                    // the request it made.
                    errorIntentTag(context, intentString, responseBean.errorCode, tag);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentTag(context, intentString, 0, tag);
            }
        } else {
            errorIntentTag(context, intentString, error, tag);
        }
    }

    /**
     * For replies whose result is a plain string: on success the string is broadcast under
     * KEY_RESPONSE, and on failure the tag is null.
     */
    public static void sendResponseString(Context context, String responseStr, String intentString, int error) {
        if (responseStr != null) {
            try {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Type collectionType = new TypeToken<ResponseBean<String>>() {
                }.getType();

                // Parsed as ResponseBean<String>, so the result must be a JSON string. A JSON
                // object in that place would fail and be reported as error 0.
                ResponseBean<String> responseBean = gson.fromJson(responseStr, collectionType);

                Logger.debug(TAG, responseBean.status, responseBean.errorCode, responseBean.message);

                if (STATUS_OK.equals(responseBean.status)) {

                    Intent intent = new Intent(intentString);
                    intent.putExtra(KEY_RESPONSE, responseBean.result);
                    intent.putExtra(KEY_ERROR, ServiceHelper.SUCCESS);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                } else {
                    // The null literal cannot bind to an int parameter, so Java selects the String
                    // errorIntentTag overload and KEY_TAG holds null.
                    errorIntentTag(context, intentString, responseBean.errorCode, null);
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
                errorIntentTag(context, intentString, 0, null);

            }
        } else {
            errorIntentTag(context, intentString, error, null);
        }
    }

    /**
     * Builds a broadcast with the error code and an int id. Callers use it for both server and
     * parse failures of the int-id methods.
     */
    public static void errorIntentId(Context context, String intentString, int error, int id) {
        Intent intent = new Intent(intentString);
        intent.putExtra(KEY_ERROR, error);
        intent.putExtra(KEY_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same as the overload above, but the id is a String; KEY_ID is then read with getStringExtra.
     */
    public static void errorIntentId(Context context, String intentString, int error, String id) {
        Intent intent = new Intent(intentString);
        intent.putExtra(KEY_ERROR, error);
        intent.putExtra(KEY_ID, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Builds a broadcast with the error code and an int under KEY_TAG, used by the int-id
     * sendResponseString.
     */
    public static void errorIntentTag(Context context, String intentString, int error, int tag) {
        Intent intent = new Intent(intentString);
        intent.putExtra(KEY_ERROR, error);
        intent.putExtra(KEY_TAG, tag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * String-tag variant. The tag may be null, as passed by the ResponseBean<String> method.
     */
    public static void errorIntentTag(Context context, String intentString, int error, String tag) {
        Intent intent = new Intent(intentString);
        intent.putExtra(KEY_ERROR, error);
        intent.putExtra(KEY_TAG, tag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends only KEY_ERROR. Besides failures without context, it carries SUCCESS (-1) for the
     * status-only sendResponseString overloads.
     */
    public static void errorIntent(Context context, String intentString, int error) {
        Intent intent = new Intent(intentString);
        intent.putExtra(KEY_ERROR, error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
