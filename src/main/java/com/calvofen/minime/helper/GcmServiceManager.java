package com.calvofen.minime.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.Utils;

import java.io.IOException;

/**
 * Obtains a GCM token through InstanceID and caches it in shared preferences with the app version
 * code, so that an app update makes the cached token count as missing.
 */
public class GcmServiceManager {

    private static final String TAG = "GcmServiceManager";

    /**
     * Request code for the Play Services error dialog
     */
    private static final int PLAY_SERVICES_REQUEST_CODE = 1000;
    /**
     * Version code saved next to the token; getRegistrationId discards the token when this differs
     * from the running version.
     */
    private static final String PREFS_APP_VERSION = "PREFS_APP_VERSION";
    public static final String PREFS_REGISTRATION_ID = "PREFS_REGISTRATION_ID";
    private static final String SENDER_ID = "959041025859";

    /**
     * onSuccess gets isRefreshedToken true when the token was just fetched, and false when it came
     * from the cache.
     */
    public interface RegistrationCompleteListener{
        void onFailed(String errorId);

        public void onSuccess(String registrationId, boolean isRefreshedToken);
    }

    private Context mContext;
    private GoogleCloudMessaging mGcm;
    private String mRegistrationId;

    public GcmServiceManager(Context context) {
        mContext = context;
        mGcm = GoogleCloudMessaging.getInstance(mContext);
    }

    /**
     * getToken does blocking network I/O, so it runs in an AsyncTask. onFailed is called on the
     * worker thread from doInBackground, while onSuccess is called on the UI thread from
     * onPostExecute, only when the fetch did not fail.
     */
    private void registerGcm(final RegistrationCompleteListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (mGcm == null) {
                        mGcm = GoogleCloudMessaging.getInstance(mContext);
                    }

                    InstanceID instanceID = InstanceID.getInstance(mContext);
                    mRegistrationId = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    LBLog.v(TAG, "getToken -> RegistrationId = " + mRegistrationId);

                    // Stores the token together with the current version code so later calls can
                    // skip the network.
                    storeRegistrationId(mContext, mRegistrationId);
                } catch (IOException ex) {
                    listener.onFailed("Error :" + ex.getMessage());
                    return null;
                }
                return mRegistrationId;
            }

            @Override
            protected void onPostExecute(String regId) {
                if (regId != null) {
                    listener.onSuccess(mRegistrationId, true);
                }
            }
        }.execute(null, null, null);
    }

    public void sendRegistrationIdToServer() {
        MiniMeOAuthClientHelper.getInstance(mContext).registerDeviceToServer(getAppVersion()).execute();
    }

    /**
     * A missing entry for the app's own package is not expected, so it is rethrown unchecked and
     * callers need not handle it.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * commit() writes synchronously; this is called from doInBackground, off the UI thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = Utils.getPreferences(context);
        int appVersion = getAppVersion();
        LBLog.v(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_REGISTRATION_ID, regId);
        editor.putInt(PREFS_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * When Play Services are unavailable, only a log line is written and the listener is never
     * called. Otherwise a fetch starts if the cache is empty (no token, or the version changed) or
     * isNeedRefresh forces one. A cached token is reported synchronously with isRefreshedToken
     * false.
     */
    public void registerIfNeeded(RegistrationCompleteListener listener, Activity activity, boolean isNeedRefresh) {
        if (checkPlayServices(activity)) {
            // getRegistrationId returns "" rather than null when there is no usable token.
            mRegistrationId = getRegistrationId();

            if (mRegistrationId.isEmpty() || isNeedRefresh) {
                registerGcm(listener);
            } else {
                LBLog.v(TAG, "already has GCM stored token : " + mRegistrationId);
                listener.onSuccess(mRegistrationId, false);
            }
        } else {
            LBLog.v(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(Activity activity) {
        // Returns true only for ConnectionResult.SUCCESS. The error dialog needs an Activity, so a
        // null activity just logs. The dialog's result comes back to that activity under
        // PLAY_SERVICES_REQUEST_CODE.
        boolean pServiceReady = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && activity != null) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_REQUEST_CODE).show();
            } else {
                LBLog.v(TAG, "This device is not supported.");
            }
        } else {
            pServiceReady = true;
        }
        return pServiceReady;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration ID is not found or the application
     * was updated. In this case the device must be registered again.
     *
     * @return registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = Utils.getPreferences(mContext);
        String registrationId = prefs.getString(PREFS_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            LBLog.v(TAG, "Registration not found.");
            return "";
        }

        // A missing version reads as Integer.MIN_VALUE, which differs from any ordinary positive
        // version code, so such a token is discarded.
        int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            LBLog.v(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
}
