/*
 * Obtains an access token for the avatar API by logging in with the user ID and token already
 * stored in LBApplication, then hands the token to a listener. authorize must run first, because
 * it saves the context and listener that the callbacks rely on and creates the REST client once
 * per session. A password grant is tried first. If it fails, a refresh-token grant follows, and if
 * that also fails, the stored credentials are cleared and the activity is closed.
 */
package com.calvofen.minime.minime;

import android.content.Context;
import android.widget.Toast;

import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.application.LBApplication;
import com.calvofen.minime.custom.LBProgressDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MiniMeSession {

    private static final String TAG = "MiniMeSession";
    private Context mContext;
    private LBProgressDialog dialog;
    private AccessTokenCallback mListener;
    private boolean checkedInternetPermission;
    private MiniMeOAuthClient mMiniMeOAuthClient;

    static final String REDIRECT_URI = "minime://migme/oauth/callback";

    public interface AccessTokenCallback {
        public void onComplete(String access_token);
    }

    /**
     * Overwrites the context and listener on every call, so a login still in flight reports to
     * whichever listener was set last.
     */
    public void authorize(Context context, AccessTokenCallback accessTokenListener){
        mContext = context;
        mListener = accessTokenListener;
        if (mMiniMeOAuthClient == null) {
            mMiniMeOAuthClient = new MiniMeOAuthClient();
        }

        if (checkInternetPermission()) {
            handleAuthorizationResult();
        }
    }
    /**
     * Shows a progress dialog that every callback path dismisses.
     */
    private void handleAuthorizationResult() {
        dialog = LBProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.item_loading));

        // userName is final because the anonymous callbacks capture it for the refresh retry.
        final String userName = ((LBApplication) mContext.getApplicationContext()).getMigmeUserID();
        String passWord = ((LBApplication) mContext.getApplicationContext()).getMigmeAccessToken();
        String grantType = "password";

        Callback<MiniMeOAuthClient.User> loginCallback = new Callback<MiniMeOAuthClient.User>() {

            @Override
            public void success(MiniMeOAuthClient.User authUser, Response response) {

                String mylocalToken = authUser.access_token;
                String refreshToken = authUser.refresh_token;

                if (dialog != null) {
                    dialog.dismiss();
                }

                // When the access token is null, nothing is stored and the listener is never
                // called, and the dialog is already gone.
                if (mylocalToken != null) {
                    ((LBApplication) mContext.getApplicationContext()).setMiniMeAccessToken(mylocalToken);
                    ((LBApplication) mContext.getApplicationContext()).setMiniMeRefreshToken(refreshToken);
                    mListener.onComplete(mylocalToken);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Password login failed: retry with the stored refresh token
                Callback<MiniMeOAuthClient.User> refreshCB= new Callback<MiniMeOAuthClient.User>() {

                    @Override
                    public void success(MiniMeOAuthClient.User authrefreshUser, Response response) {
                        String newAccessToken = authrefreshUser.access_token;
                        String newRefreshToken =  authrefreshUser.refresh_token;

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // A successful refresh replaces both stored tokens, so the next refresh
                        // uses the new refresh token.
                        if (newAccessToken != null) {
                            ((LBApplication) mContext.getApplicationContext()).setMiniMeAccessToken(newAccessToken);
                            ((LBApplication) mContext.getApplicationContext()).setMiniMeRefreshToken(newRefreshToken);
                            mListener.onComplete(newAccessToken);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String error_try_later = mContext.getString(R.string.sign_in_error_try_later);
                        Toast.makeText(mContext, error_try_later, Toast.LENGTH_LONG).show();
                        ((LBApplication) mContext.getApplicationContext()).setMigmeUserID(null);
                        ((LBApplication) mContext.getApplicationContext()).setMiniMeAccessToken(null);
                        ((LBApplication) mContext.getApplicationContext()).setMiniMeRefreshToken(null);
                        // Requires mContext to be an LBActivity, since the cast throws otherwise.
                        // The user ID and both tokens have already been set to null by this point.
                        LBActivity activity = (LBActivity)mContext;
                        activity.finish();
                    }
                };

                String gType = "refresh_token";
                String rToken = ((LBApplication) mContext.getApplicationContext()).getMiniMeRefreshToken();
                // password is null, so Retrofit leaves it out of the form, and the refresh grant
                // carries only the username, the grant type and the stored refresh token.
                String password = null;
                mMiniMeOAuthClient.getUserLoginService().login(userName,password,gType, rToken, refreshCB);

            }
        };
        mMiniMeOAuthClient.getUserLoginService().login(userName,passWord, grantType,  null, loginCallback);


    }

    /**
     * Sets the flag on first use but returns true in every case, so authorize always goes on to
     * the login request.
     */
    boolean checkInternetPermission() {
        if (!this.checkedInternetPermission) {
            checkedInternetPermission = true;
        }
        return true;
    }
}
