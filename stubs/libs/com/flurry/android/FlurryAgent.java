// Stand-in for the Flurry analytics agent: each call is one log line while logging is enabled; nothing leaves the device.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static volatile boolean sLogEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
        log("setLogEnabled " + enabled);
    }

    public static void init(Context context, String apiKey) {
        // The key is neither checked nor used, whereas Flurry's init ties later event reports to
        // it.
        log("init");
    }

    public static void logEvent(String eventId) {
        log("logEvent " + eventId);
    }

    public static void logEvent(String eventId, boolean timed) {
        log("logEvent " + eventId + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("logEvent " + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId) {
        log("endTimedEvent " + eventId);
    }

    private static void log(String message) {
        if (sLogEnabled) Log.i(TAG, message);
    }
}
