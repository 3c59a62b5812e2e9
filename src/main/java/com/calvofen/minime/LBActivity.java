package com.calvofen.minime;

import android.app.Activity;
import android.os.Bundle;

import com.calvofen.minime.application.LBApplication;

/**
 * Base of the app's screens: mApp is the application, set before a subclass's onCreate goes on.
 */
public class LBActivity extends Activity {

    public LBApplication mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (LBApplication) getApplication();
    }
}
