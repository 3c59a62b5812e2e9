/*
 * Passes each message to Log.v at verbose level under the given tag.
 */
package com.calvofen.minime.util;

import android.util.Log;

public class LBLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
