// Stand-in for the Facebook SDK entry point: keeps the application context, reaches no server.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sContext;

    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        // A new application (a new process) starts without a login.
        if (app != sContext) AccessToken.setCurrentAccessToken(null);
        sContext = app;
    }

    public static synchronized Context getApplicationContext() {
        return sContext;
    }
}
