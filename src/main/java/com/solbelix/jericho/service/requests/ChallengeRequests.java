/*
 * Builds REST URLs for feeds, votes, comments, challenges and solutions. It makes the matching
 * GET, POST or DELETE call through RequestUtils and hands the raw JSON to the ServiceHelper
 * sendResponse method that fits the kind of result. Every request follows one pattern: an error
 * code starts at a default, is replaced by ERROR_ENCODING or ERROR_IO when the request throws, and
 * is passed with the response from a finally block, so a result is dispatched on success and on
 * failure alike. Paged lists take a timestamp or an offset from the bundle, and POST bodies are
 * written by a Gson that outputs only @Expose fields.
 */
package com.solbelix.jericho.service.requests;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solbelix.jericho.network.utils.RequestUtils;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.service.ErrorCodes;
import com.solbelix.jericho.service.ServiceHelper;
import com.solbelix.jericho.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * All members are static, and no state is shared between calls except the TAG used in log lines.
 */
public class ChallengeRequests {
    public static final String TAG = "ChallengeRequests";

    /**
     * A timestamp equal to this value means "first page", and no timestamp parameter is added. Any
     * other value is appended as "&timestamp=<value>", so the URL must already contain a query
     * string.
     */
    public static final String NO_TIMESTAMP = "0";

    /**
     * Loads one page of the feed chosen by action; an action not listed below sends no request and
     * no response. Every branch appends "&timestamp=" unless the bundle's timestamp is exactly
     * NO_TIMESTAMP, so a missing key is not treated as the first page and callers should pass "0"
     * for it.
     */
    public static void getFeed(Bundle bundle, String action, Context context) {
        String url = null;
        String jsonResponse = null;
        // A value of 0 means no error; it is what reaches ServiceHelper when the request returns
        // normally.
        int error = 0;

        String timestamp = bundle.getString("timestamp");

        if (TextUtils.equals("get_feed_hot", action)) {
            try {
                // A later page with timestamp "12345" becomes
                // FeedHotURL()+Limit10()+"&timestamp=12345".
                url = URLs.FeedHotURL() + URLs.Limit10();
                if (!TextUtils.equals(NO_TIMESTAMP, timestamp)) {
                    url += "&timestamp=" + timestamp;
                }

                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpGetRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                // Runs after success or after either caught exception, and tags the response with
                // the fixed name of this feed.
                ServiceHelper.sendResponseArrayListSolution(context, jsonResponse, "get_feed_hot", timestamp, error);
            }

        } else if (TextUtils.equals("get_feed_trending", action)) {
            try {
                url = URLs.FeedTrendingURL() + URLs.Limit10();
                if (!TextUtils.equals(NO_TIMESTAMP, timestamp)) {
                    url += "&timestamp=" + timestamp;
                }

                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpGetRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                ServiceHelper.sendResponseArrayListSolution(context, jsonResponse, "get_feed_trending", timestamp, error);
            }

        } else if (TextUtils.equals("get_feed_fresh", action)) {
            try {
                url = URLs.FeedFreshURL() + URLs.Limit10();
                if (!TextUtils.equals(NO_TIMESTAMP, timestamp)) {
                    url += "&timestamp=" + timestamp;
                }

                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpGetRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                ServiceHelper.sendResponseArrayListSolution(context, jsonResponse, "get_feed_fresh", timestamp, error);
            }

        } else if (TextUtils.equals("get_feed_home", action)) {
            try {
                url = URLs.FeedHomeURL() + URLs.Limit10();
                if (!TextUtils.equals(NO_TIMESTAMP, timestamp)) {
                    url += "&timestamp=" + timestamp;
                }

                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpGetRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                ServiceHelper.sendResponseArrayListSolution(context, jsonResponse, "get_feed_home", timestamp, error);
            }

        } else if (TextUtils.equals("get_feed_solved_by", action)) {
            // The id is read before the try so the finally block can forward it; a missing "id"
            // yields 0 from Bundle.getInt.
            int id = bundle.getInt("id");
            try {
                url = URLs.ChallengeURL()
                        + "/" + id + "/challengesolutions" + URLs.Limit10();
                if (!TextUtils.equals(NO_TIMESTAMP, timestamp)) {
                    url += "&timestamp=" + timestamp;
                }

                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpGetRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                // Unlike the other feeds, this call forwards the challenge id along with the
                // timestamp.
                ServiceHelper.sendResponseArrayListSolution(context, jsonResponse, "get_feed_solved_by", id, timestamp, error);
            }

        } else if (TextUtils.equals("get_feed_user", action) ||
                TextUtils.equals("get_feed_user_profile", action)) {
            // Here the id is read as a String, and both user actions share this branch. The
            // incoming action is forwarded unchanged, so each caller gets its own action back.
            String id = bundle.getString("id");
            try {
                String limit = bundle.getString("limit");
                // With id "42" and limit "20" the path becomes ".../42/?limit=20", with
                // "&timestamp=..." following when one is given.
                url = URLs.FeedUserURL()
                        + "/" + id + "/?limit=" + limit;
                if (!TextUtils.equals(NO_TIMESTAMP, timestamp)) {
                    url += "&timestamp=" + timestamp;
                }

                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpGetRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                ServiceHelper.sendResponseArrayListSolution(context, jsonResponse, action, id, timestamp, error);
            }
        }
    }

    /**
     * Posts an upvote or a downvote for solution "id". The error starts at ERROR_VOTING rather
     * than 0, and the bundle's "tag" is returned with the response. An action other than the two
     * below sends nothing.
     */
    public static void vote(Bundle bundle, String action, Context context) {
        String jsonResponse = null;
        String url = null;
        int error = ErrorCodes.ERROR_VOTING;

        String tag = bundle.getString("tag");
        int id = bundle.getInt("id");

        if (TextUtils.equals("post_vote_up", action)) {
            try {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String body = bundle.getString("data");
                // Gson writes a String as a JSON string literal, so the text in "data" is posted
                // quoted and escaped; for example, ab becomes "ab".
                body = gson.toJson(body);

                // For id 7 this gives ChallengeURL()+"/solutions/7/upvotes"; unvote sends a DELETE
                // to the same path.
                url = URLs.ChallengeURL() + "/solutions/" + id + "/upvotes";
                Logger.debugRequest(TAG, url, body);
                jsonResponse = RequestUtils.httpPostRequest(url, body, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                // Each branch reports under its own fixed action string together with the bundle's
                // tag.
                ServiceHelper.sendResponseString(context, jsonResponse, "post_vote_up", tag, error);
            }

        } else if (TextUtils.equals("post_vote_down", action)) {
            try {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String body = bundle.getString("data");
                body = gson.toJson(body);

                url = URLs.ChallengeURL() + "/solutions/" + id + "/downvotes";
                Logger.debugRequest(TAG, url, body);
                jsonResponse = RequestUtils.httpPostRequest(url, body, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                ServiceHelper.sendResponseString(context, jsonResponse, "post_vote_down", tag, error);
            }
        }
    }

    /**
     * Removes a vote with a bodyless HTTP DELETE on the same upvotes or downvotes path that vote
     * posts to; the default code is ERROR_UNVOTING.
     */
    public static void unvote(Bundle bundle, String action, Context context) {
        String jsonResponse = null;
        String url = null;
        int error = ErrorCodes.ERROR_UNVOTING;

        String tag = bundle.getString("tag");
        int id = bundle.getInt("id");

        if (TextUtils.equals("delete_vote_up", action)) {
            try {
                url = URLs.ChallengeURL() + "/solutions/" + id + "/upvotes";
                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpDeleteRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                ServiceHelper.sendResponseString(context, jsonResponse, "delete_vote_up", tag, error);
            }

        } else if (TextUtils.equals("delete_vote_down", action)) {
            try {
                url = URLs.ChallengeURL() + "/solutions/" + id + "/downvotes";
                Logger.debugRequest(TAG, url);
                jsonResponse = RequestUtils.httpDeleteRequest(url, context);
                Logger.debugResponse(TAG, jsonResponse);
            } catch (UnsupportedEncodingException e) {
                error = ErrorCodes.ERROR_ENCODING;
            } catch (IOException e) {
                error = ErrorCodes.ERROR_IO;
            }
            finally {
                ServiceHelper.sendResponseString(context, jsonResponse, "delete_vote_down", tag, error);
            }
        }
    }

    public static void getComments(Bundle bundle, Context context, String action) {
        String url = null;
        String jsonResponse = null;
        int error = 0;

        // The id is read before the try so the finally block can pass it along; the ids in the
        // methods below follow the same rule.
        int solutionId = bundle.getInt("id");
        String timestamp = bundle.getString("timestamp");

        try {
            // With id 5 and limit "10" the URL ends in "/solutions/5/comments/?limit=10", which
            // supplies the query string that the timestamp suffix relies on.
            url = URLs.ChallengeURL()
                    + "/solutions/" + solutionId
                    + "/comments/?limit=" + bundle.getString("limit");
            if (!TextUtils.equals(NO_TIMESTAMP, timestamp)) {
                url += "&timestamp=" + timestamp;
            }

            Logger.debugRequest(TAG, url);
            jsonResponse = RequestUtils.httpGetRequest(url, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            // The response goes out under the caller's action with the solution id, not the
            // timestamp.
            ServiceHelper.sendResponseArrayListComments(context, jsonResponse, action, solutionId, error);
        }
    }

    /**
     * Posts a new comment on solution "id" and reports the result as "post_comment" with that id;
     * the default code is ERROR_COMMENT.
     */
    public static void comment(Bundle bundle, Context context) {
        String jsonResponse = null;
        String url = null;

        int id = bundle.getInt("id");
        int error = ErrorCodes.ERROR_COMMENT;

        try {
            // prepare body
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // The cast pins getParcelable's generic return type to Parcelable, so the call
            // resolves to Gson's toJson(Object).
            String body = gson.toJson((Parcelable) bundle.getParcelable("data"));

            url = URLs.ChallengeURL()
                    + "/solutions/" + id
                    + "/comments";

            Logger.debugRequest(TAG, url, body);
            jsonResponse = RequestUtils.httpPostRequest(url, body, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseString(context, jsonResponse, "post_comment", id, error);
        }
    }

    /**
     * Fetches UserURL()+"/todaychallenges" with no paging parameters; "offset" is read only so it
     * can be forwarded with the response.
     */
    public static void todayChallenge(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = 0;

        String offset = bundle.getString("offset");

        try {
            url = URLs.UserURL()
                    + "/todaychallenges";

            Logger.debugRequest(TAG, url);
            jsonResponse = RequestUtils.httpGetRequest(url, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseArrayListChallenge(context, jsonResponse, "get_today_challenge", offset, error);
        }
    }

    public static void dareZone(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = 0;

        String offset = bundle.getString("offset");

        try {
            url = URLs.UserURL()
                    + "/dare_zone_challenges/public" + URLs.Limit10AndOffset() + offset;

            Logger.debugRequest(TAG, url);
            jsonResponse = RequestUtils.httpGetRequest(url, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseArrayListChallenge(context, jsonResponse, "get_dare_zone", offset, error);
        }
    }

    /**
     * Lists the public dare-zone challenges of user "id", paged the same way as dareZone and
     * reported under "get_challenges_user".
     */
    public static void createdChallenges(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = 0;

        String id = bundle.getString("id");
        String offset = bundle.getString("offset");

        try {
            url = URLs.UserURL()
                    + "/" + id + "/dare_zone_challenges/" + "public"
                    + URLs.Limit10AndOffset()
                    + offset;

            Logger.debugRequest(TAG, url);
            jsonResponse = RequestUtils.httpGetRequest(url, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseArrayListChallenge(context, jsonResponse, "get_challenges_user", offset, error);
        }
    }

    /**
     * Posts a solution as a JSON body only, with no file; VideoService.solveChallenge is the path
     * that sends the video file. The result goes to sendResponseSolution with -1 where other calls
     * pass an id.
     */
    public static void solveChallenge(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = ErrorCodes.ERROR_SUBMIT_CHALLENGE;

        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) bundle.getParcelable("data"));

            url = URLs.UserSolvedChallengesURL();

            Logger.debugRequest(TAG, url, body);
            jsonResponse = RequestUtils.httpPostRequest(url, body, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseSolution(context, jsonResponse, "post_solution", -1, error);
        }
    }

    /**
     * Fetches one challenge from ChallengeURL()+"/"+id and reports it with that id under
     * "get_challenge".
     */
    public static void getChallenge(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = 0;

        int id = bundle.getInt("id");

        try {
            url = URLs.ChallengeURL() + "/" + id;

            Logger.debugRequest(TAG, url);
            jsonResponse = RequestUtils.httpGetRequest(url, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseChallenge(context, jsonResponse, "get_challenge", id, error);
        }
    }

    /**
     * Works like getChallenge, but fetches a single solution from "/solutions/"+id and reports
     * under "get_solution".
     */
    public static void getSolution(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = 0;

        int id = bundle.getInt("id");

        try {
            url = URLs.ChallengeURL() + "/solutions/" + id;

            Logger.debugRequest(TAG, url);
            jsonResponse = RequestUtils.httpGetRequest(url, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseSolution(context, jsonResponse, "get_solution", id, error);
        }
    }

    /**
     * Deletes a solution with an HTTP DELETE on the same path getSolution reads. The default code
     * is ERROR_DELETE, and the result goes out as a plain string response carrying the id.
     */
    public static void deleteSolution(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = ErrorCodes.ERROR_DELETE;

        int id = bundle.getInt("id");

        try {
            url = URLs.ChallengeURL() + "/solutions/" + id;

            Logger.debugRequest(TAG, url);
            jsonResponse = RequestUtils.httpDeleteRequest(url, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseString(context, jsonResponse, "delete_solution", id, error);
        }
    }

    /**
     * Posts a challenge body as JSON. Unlike solveChallenge the default code is 0, and
     * sendResponseChallenge gets -1 in the id slot.
     */
    public static void createChallenge(Bundle bundle, Context context) {
        String url = null;
        String jsonResponse = null;
        int error = 0;

        try {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String body = gson.toJson((Parcelable) bundle.getParcelable("data"));

            url = URLs.ChallengeURL();

            Logger.debugRequest(TAG, url, body);
            jsonResponse = RequestUtils.httpPostRequest(url, body, context);
            Logger.debugResponse(TAG, jsonResponse);
        } catch (UnsupportedEncodingException e) {
            error = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            error = ErrorCodes.ERROR_IO;
        }
        finally {
            ServiceHelper.sendResponseChallenge(context, jsonResponse, "post_challenge", -1, error);
        }
    }


}
