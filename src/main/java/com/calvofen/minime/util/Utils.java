package com.calvofen.minime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import retrofit.mime.TypedString;

public class Utils {

    /**
     * The same preferences for every context: an Activity and the application context share them.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * A JSON request body that Retrofit sends as it is.
     */
    public static class TypedJsonString extends TypedString {
        public TypedJsonString(String body) {
            super(body);
        }

        @Override
        public String mimeType() {
            return "application/json; charset=UTF-8";
        }
    }
}
