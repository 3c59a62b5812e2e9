/*
 * Signs a user in to the OAuth service in two ways and reports the resulting token through
 * AccessTokenCallback. authorize opens a web dialog on the authorization page, and
 * handleAuthorizationResult then exchanges the returned code for a token. The two SignIn methods
 * instead post a user name and password directly, with scope profile or miniblog. Each path shows
 * a progress dialog, calls the shared MIGOAuthClient, dismisses the dialog in the Retrofit
 * callback, then either passes the token to the listener or shows a toast. The listener, context
 * and dialog live in fields, so a new call replaces those of any call still in progress.
 */
package com.calvofen.minime.migme;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calvofen.minime.R;
import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.custom.LBProgressDialog;
import com.calvofen.minime.util.LBUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MIGSession {

    private static final String TAG = "MIGSession";
    /**
     * Sent in both the authorization URL and the later code exchange. OAuth 2.0 requires the token
     * request to repeat the value used in the authorization request.
     */
    static final String REDIRECT_URI= "minime://migme/oauth/callback";

    /**
     * Created by whichever entry point runs first, then reused by all later calls.
     */
    private MIGOAuthClient mMIGOAuthClient;
    private boolean checkedInternetPermission;
    private AccessTokenCallback mListener;
    private MIGWebDialog loginDialog;
    private Context mContext;

    private LBCustomDialog mLBCustomDialog;
    private LBProgressDialog dialog;


    public interface AccessTokenCallback {
        public void onComplete(String access_token, String userid, int expires_in);
    }

    /**
     * handleAuthorizationResult uses mContext later, so the code exchange runs against the context
     * of the most recent authorize call.
     */
    public void authorize(final Context context, String scope, final AccessTokenCallback accessTokenCallback){
        this.mContext = context;
        this.mListener = accessTokenCallback;

        if (mMIGOAuthClient== null)
            mMIGOAuthClient = new MIGOAuthClient();

        if (checkInternetPermission()){
            MIGWebDialog.OnCompleteListener listener = new MIGWebDialog.OnCompleteListener() {

                @Override
                public void onComplete(Bundle values, Exception error) {
                    // The error argument is ignored; only the code inside values decides what
                    // happens next.
                    handleAuthorizationResult(values);
                }
            };

            MIGWebDialog.OnFailListener failListener = new MIGWebDialog.OnFailListener() {

                @Override
                public void onFail(int errorcode) {
                    // The message is the localized error text with the numeric code appended; code
                    // 404, for example, appears as that text followed by 404.
                    mLBCustomDialog = new LBCustomDialog(mContext, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.singleChoice, mContext.getResources().getString(R.string.sign_in_alert_title), mContext.getResources().getString(R.string.sign_in_error_code_alert_message) + Integer.toString(errorcode));
                    mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {
                        @Override
                        public void onCancelClick() {

                            if (mLBCustomDialog.isShowing() && mLBCustomDialog != null) {
                                mLBCustomDialog.dismiss();
                            }
                        }
                        @Override
                        public void onRightClick(String txt) {

                            if (mLBCustomDialog.isShowing() && mLBCustomDialog != null) {
                                mLBCustomDialog.dismiss();
                            }
                        }
                    });
                    mLBCustomDialog.show();

                }
            };

            // Builds the authorization URL as base/oauth/auth with client_id, redirect_uri, scope
            // and response_type=code. The base follows the same migme.oauth.url override as
            // MIGOAuthClient.
            Uri uri = Uri.parse(System.getProperty("migme.oauth.url", "https://oauth.mig.me")).buildUpon()
                                        .appendPath("oauth")
                                        .appendPath("auth")
                                        .appendQueryParameter("client_id", context.getString(R.string.migme_client_id))
                                        .appendQueryParameter("redirect_uri", REDIRECT_URI)
                                        .appendQueryParameter("scope", scope)
                                        .appendQueryParameter("response_type", "code")
                                        .build();

            loginDialog = new MIGWebDialog(mContext, uri.toString(), listener, failListener);
            loginDialog.show();
        }
    }

    private void handleAuthorizationResult(final Bundle values) {
        String code = values.getString("code");

        // An absent or empty code ends the flow silently: no progress dialog, no request and no
        // callback.
        if (!MIGUtility.isNullOrEmpty(code)){

            dialog = LBProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.item_loading));

            String clientId = mContext.getString(R.string.migme_client_id);

            Callback<MIGOAuthClient.User> callback = new Callback<MIGOAuthClient.User>(){
                @Override
                public void success(MIGOAuthClient.User user, Response response) {

                    // userid and expires_in are passed on as received. A null token skips the
                    // listener, so the caller gets no result.
                    String access_token = user.access_token;
                    String userid = user.userid;
                    int expires_in = user.expires_in;

                    dialog.dismiss();

                    if (access_token!=null)
                        mListener.onComplete(access_token, userid, expires_in);

                }
                @Override
                public void failure(RetrofitError retrofitError) {

                    dialog.dismiss();

                    // Every failure on this path shows the generic error toast. Unlike the
                    // password paths, a 400 status gets no special message.
                    String errorMessage = mContext.getString(R.string.error)+": "+retrofitError.getLocalizedMessage();
                    Toast.makeText(mContext,errorMessage,Toast.LENGTH_LONG).show();
                }

            };

            // Retrofit runs the request off the main thread and delivers success or failure on the
            // main thread. This lets the callbacks dismiss dialogs and show toasts directly.
            mMIGOAuthClient.getUserLoginService().token("authorization_code", code, REDIRECT_URI, clientId, callback);
        }
    }

    boolean checkInternetPermission(){
        if (!checkedInternetPermission){
            checkedInternetPermission = true;
        }

        return true;
    }

    /**
     * Unlike authorize, this does not set mContext; the callbacks use the context passed in here.
     */
    public void SignInToMigme(final Context context, String userName, String password, final AccessTokenCallback accessTokenCallback){

        this.mListener = accessTokenCallback;

        if (mMIGOAuthClient == null)
            mMIGOAuthClient = new MIGOAuthClient();

        // The progress dialog goes into the shared field, so the handlers dismiss whichever dialog
        // was shown most recently.
        dialog = LBProgressDialog.show(context, "", context.getResources().getString(R.string.item_loading));

        // Uses the mobile client id, not the one authorize sends.
        String clientId = context.getString(R.string.migme_client_id_for_mobile);
        String grantType = "password";
        String scope = "profile";

        Callback<MIGOAuthClient.User> callback = new Callback<MIGOAuthClient.User>(){

            @Override
            public void success(MIGOAuthClient.User user, Response response) {

                String access_token = user.access_token;
                String userid = user.userid;
                int expires_in = user.expires_in;

                dialog.dismiss();

                if (access_token!=null)
                    mListener.onComplete(access_token, userid, expires_in);

            }

            @Override
            public void failure(RetrofitError retrofitError) {

                dialog.dismiss();

                // A 400 from the token endpoint is reported as incorrect credentials. Other
                // statuses, such as 500, and errors with no response at all, such as network
                // failures, show the error prefix with Retrofit's message.
                if (retrofitError.getResponse() != null) {

                    if ( retrofitError.getResponse().getStatus() == 400) {
                        Toast.makeText(context, context.getString(R.string.sign_in_migme_incorrect), Toast.LENGTH_LONG).show();
                    } else {
                        String errorMessage = context.getString(R.string.error) + ": " + retrofitError.getLocalizedMessage();
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorMessage = context.getString(R.string.error) + ": " + retrofitError.getLocalizedMessage();
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

        };

        mMIGOAuthClient.getUserLoginService().login(grantType,userName, password, scope, clientId , callback);


    }

    /**
     * Same flow as SignInToMigme, but with scope miniblog. Its failure handler folds the
     * null-response and 400 checks into one condition with the same outcome.
     */
    public void SignInToMigmeForMiniBlog(final Context context, String userName, String password, final AccessTokenCallback accessTokenCallback){

        this.mListener = accessTokenCallback;

        if (mMIGOAuthClient == null)
            mMIGOAuthClient = new MIGOAuthClient();

        dialog = LBProgressDialog.show(context, "", context.getResources().getString(R.string.item_loading));

        String clientId = context.getString(R.string.migme_client_id_for_mobile);
        String grantType = "password";
        String scope = "miniblog";

        Callback<MIGOAuthClient.User> callback = new Callback<MIGOAuthClient.User>(){

            @Override
            public void success(MIGOAuthClient.User user, Response response) {

                String access_token = user.access_token;
                String userid = user.userid;
                int expires_in = user.expires_in;

                dialog.dismiss();

                if (access_token!=null)
                    mListener.onComplete(access_token, userid, expires_in);

            }

            @Override
            public void failure(RetrofitError retrofitError) {

                dialog.dismiss();

                if ( retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 400){
                    Toast.makeText(context,context.getString(R.string.sign_in_migme_incorrect), Toast.LENGTH_LONG).show();
                } else{
                    String errorMessage = context.getString(R.string.error)+": "+retrofitError.getLocalizedMessage();
                    Toast.makeText(context,errorMessage,Toast.LENGTH_LONG).show();
                }

            }

        };

        mMIGOAuthClient.getUserLoginService().login(grantType,userName, password, scope, clientId , callback);

    }


}
