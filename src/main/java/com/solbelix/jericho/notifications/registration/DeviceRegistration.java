package com.solbelix.jericho.notifications.registration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.solbelix.jericho.network.beans.request.DeviceRegistrationBean;
import com.solbelix.jericho.preferences.SessionManager;
import com.solbelix.jericho.service.NetworkService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registration is skipped whenever a usable ID is already stored, so repeated calls cost no
 * network traffic until the app's versionCode changes.
 */
public class DeviceRegistration {
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Substitute your own project number here as a String.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String TAG = "DeviceRegistration";

    protected static GoogleCloudMessaging gcm;
    protected static DeviceRegistration instance = null;

    private Context mContext;

    public DeviceRegistration(Context context) {
        this.mContext = context;
    }

    public void registerDevice() {
        String regid = getRegistrationId();
        if(regid.isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID or the app version has changed since it was stored.
     */
    private String getRegistrationId() {
        String registrationId = "";

        SessionManager sm = SessionManager.getInstance(mContext);

        registrationId = sm.getRegistrationId();

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the stored registration ID is discarded
        int registeredVersion = sm.getRegistrationAppVersion();
        int currentVersion = getAppVersion(mContext);

        // A missing saved version reads as Integer.MIN_VALUE, which never equals a real
        // versionCode, so a half-saved registration also forces a new one.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // This looks up the app's own package, and the checked exception is rethrown unchecked
            // so callers need no handler.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and app versionCode in the application's
     * shared prefs.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // gcm is static and shared by every instance, and it is created on first use
                    // inside a background task.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // This is a blocking network call, which is why it runs in doInBackground
                    // rather than on the main thread.
                    String regid = gcm.register(SENDER_ID);
                    msg = "Device registered";
                    Log.d(TAG, msg);

                    //now send to the backend
                    sendRegistrationIdToBackend(regid);

                    //save on preferences
                    int versionCode = getAppVersion(mContext);
                    // The ID and version are saved only after register and the backend request
                    // succeed, so an IOException leaves nothing stored and the next registerDevice
                    // call tries again.
                    SessionManager sm = SessionManager.getInstance(mContext);
                    sm.saveRegistration(regid, versionCode);
                } catch (IOException ex) {
                    // The error is only logged in onPostExecute, and nothing here retries it.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg + "\n");
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the registration ID to the backend through the NetworkService.
     */
    private void sendRegistrationIdToBackend(String regId) {
        //Get User Bean Object
        DeviceRegistrationBean registrationBean = new DeviceRegistrationBean(regId);

        //Create Intent and start NetworkService
        Intent intent = new Intent(mContext, NetworkService.class);
        intent.setAction("post_device_id");
        intent.putExtra("data", registrationBean);
        mContext.startService(intent);

    }

    /**
     * The backend delete request is started before the GCM unregister runs, and the ID saved in
     * SessionManager is left as it is.
     */
    public void unregisterDevice(String regId) {
        sendUnregisterIdToBackend(regId);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    gcm.unregister();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg + "\n");
            }
        }.execute(null, null, null);
    }

    private void sendUnregisterIdToBackend(String regId) {
        //Create Intent and start NetworkService
        Intent intent = new Intent(mContext, NetworkService.class);
        intent.setAction("delete_device_id");
        // Unregistering sends the bare ID string under "id", while registering sends a
        // DeviceRegistrationBean under "data".
        intent.putExtra("id", regId);
        mContext.startService(intent);
    }
}
