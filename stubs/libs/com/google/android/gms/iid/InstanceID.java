// Stand-in for Google Instance ID: a URL-safe token made once on this device and kept in the stand-in's own preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "gms_instance_id";
    private static final String KEY_TOKEN = "token";
    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Sender and scope are ignored: one UUID for all, where Instance ID issues a token per
            // sender and scope.
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_TOKEN, token).commit()) throw new IOException("Cannot store the token");
            }
            return token;
        }
    }
}
