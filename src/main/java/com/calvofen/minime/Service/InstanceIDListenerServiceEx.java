/*
 * Handles an Instance ID token refresh by asking GcmServiceManager to register again and, once
 * that succeeds, to send the registration ID to the app server; a failure is only logged with its
 * message.
 */
package com.calvofen.minime.Service;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.calvofen.minime.helper.GcmServiceManager;
import com.calvofen.minime.util.LBLog;

/**
 *  
 *  received GCM  token handler service
 *
 */
public class InstanceIDListenerServiceEx extends InstanceIDListenerService {
    private static final String TAG = "InstanceIDListenerServiceEx";

    @Override
    public void onTokenRefresh() {
        final GcmServiceManager gcmServiceManager = new GcmServiceManager(getApplicationContext());
        gcmServiceManager.registerIfNeeded(new GcmServiceManager.RegistrationCompleteListener() {

            @Override
            public void onSuccess(String token, boolean isNewRegister) {
                // Reached only on a successful registration, so nothing is sent to the server when
                // registration fails.
                LBLog.v(TAG,"onTokenRefresh successfully token :"+token);
                //send to our app server
                gcmServiceManager.sendRegistrationIdToServer();

            }

            @Override
            public void onFailed(String errorMsg) {
                LBLog.v(TAG,"onTokenRefresh failed :"+errorMsg);
            }
        },null,true);
    }
    
}
