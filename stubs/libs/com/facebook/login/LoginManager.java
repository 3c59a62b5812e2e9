// Stand-in for the Facebook SDK LoginManager: grants the asked permissions locally, at once.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // Succeeds at once; the SDK opens a login screen and answers later.
        AccessToken.setCurrentAccessToken(new AccessToken(permissions));
        if (mCallback != null) mCallback.onSuccess(new LoginResult());
    }
}
