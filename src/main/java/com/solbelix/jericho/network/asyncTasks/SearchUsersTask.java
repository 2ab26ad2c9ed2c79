/*
 * Runs a debounced user search in the background: the caller sets the search string, offset and
 * key-press time, then executes the task. The task waits until typing has paused, sends a GET with
 * the user's token to the user search endpoint, and passes the raw body to onPostExecute. There
 * the body is parsed by Gson into a ResponseBean of UserBean lists and handed to Callback, or an
 * error code is reported instead. lastPressed and loopFinished are volatile because the caller's
 * thread writes or reads them while doInBackground runs.
 */
package com.solbelix.jericho.network.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.solbelix.jericho.network.beans.response.ResponseBean;
import com.solbelix.jericho.network.beans.response.UserBean;
import com.solbelix.jericho.network.utils.RequestUtils;
import com.solbelix.jericho.network.utils.URLs;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.ErrorCodes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SearchUsersTask extends AsyncTask<Void, Void, String> {
    /**
     * Polling step of the debounce loop in milliseconds; WAIT_INTERVAL is the quiet time required
     * after the last key press.
     */
    public static final long DELAY_INTERVAL = 200;
    public static final long WAIT_INTERVAL = 500;

    private Context mContext;
    private String searchString;
    /**
     * Written from the caller's thread through setLastPressed while the background loop reads it,
     * so each poll sees the newest press.
     */
    private volatile long lastPressed;

    protected int errorCode;
    protected Callback callback;
    protected static final String TAG = "SearchUsersTask";
    /**
     * Becomes true once the debounce wait has ended; after that, calls to setLastPressed no longer
     * delay the request.
     */
    private volatile boolean loopFinished = false;
    private boolean mFilter;
    private int mOffset;

    public SearchUsersTask(Context context, boolean filter) {
        mContext = context;
        mFilter = filter;
        mOffset = 0;
    }

    public SearchUsersTask(Context context) {
        this(context, false);
    }

    @Override
    protected String doInBackground(Void... params) {
        String responseBody = null;

        // Debounce: wait until no key press happened for WAIT_INTERVAL ms
        while (System.currentTimeMillis() - lastPressed < WAIT_INTERVAL) {
            try {
                synchronized (this) {
                    // The timed wait works as a sleep that ends every DELAY_INTERVAL so the
                    // condition is checked again. With lastPressed 1000 and now 1300, 300 < 500,
                    // so it waits 200; at 1500 the gap is 500 and the loop exits. If lastPressed
                    // was never set it stays 0, and the loop ends at once.
                    this.wait(DELAY_INTERVAL);
                }
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop keeps waiting until the quiet time
                // has passed.
                e.printStackTrace();
            }
        }
        loopFinished = true;

        // Reset here so that onPostExecute sees only a failure from this run.
        errorCode = 0;
        try {
            // searchString must be set before execute because it is URL-encoded here. The offset
            // and the limit suffix select the page, and the filter flag adds only_following=1.
            String url = URLs.UserSearch() + "/?search_term=" +
                    URLEncoder.encode(searchString, "utf-8") + "&offset="
                    + Integer.toString(mOffset) + URLs.SearchLimit30() + (mFilter ? "&only_following=1" : "");
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, RequestUtils.HTTP_REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, RequestUtils.HTTP_REQUEST_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("authorization", SessionManager.getInstance(mContext).getUserToken());
            HttpResponse response = httpClient.execute(httpget);
            HttpEntity entity = response.getEntity();

            // Without an entity responseBody stays null, and with errorCode still 0 onPostExecute
            // calls neither callback method.
            if (entity != null) {
                responseBody = EntityUtils.toString(entity);
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so this catch must come
            // before the IOException one to keep its own code.
            errorCode = ErrorCodes.ERROR_ENCODING;
        } catch (IOException e) {
            errorCode = ErrorCodes.ERROR_IO;
        }

        return responseBody;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);

        if (errorCode != 0) {
            if (callback != null) {
                callback.searchUserError(errorCode);
            }
        } else {
            if (callback != null && response != null) {
                try {
                    // Only fields marked @Expose are mapped, so a new bean field needs that
                    // annotation to be filled.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                    Type type = new TypeToken<ResponseBean<ArrayList<UserBean>>>() {
                    }.getType();

                    ResponseBean<ArrayList<UserBean>> parsedBean = gson.fromJson(response, type);
                    callback.searchUsersResponse(parsedBean);
                } catch (JsonSyntaxException e) {
                    // A body that is not valid JSON for this type is reported through
                    // searchUserError with code 0.
                    errorCode = 0;
                    callback.searchUserError(errorCode);
                }
            }
        }
    }

    public void setSearchString(String str) {
        this.searchString = str;
    }

    public void setLastPressed(long lastPressed) {
        this.lastPressed = lastPressed;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isLoopFinished() {
        return loopFinished;
    }

    /**
     * Position of the first result to request; the constructor starts it at 0.
     */
    public void setOffset(int offset) {
        mOffset = offset;
    }

    public interface Callback {
        public void searchUsersResponse(ResponseBean<ArrayList<UserBean>> bean);

        public void searchUserError(int errorCode);
    }

}
