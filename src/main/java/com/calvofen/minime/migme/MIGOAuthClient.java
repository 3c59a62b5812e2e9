/*
 * Builds a Retrofit client for an OAuth token endpoint and exposes it as a service with a
 * password-grant login call and an authorization-code exchange call. The constructor first wires
 * an OkHttp client whose hostname verifier accepts a connection only when the host name equals the
 * fixed OAuth host. It then points the RestAdapter at that host, unless the migme.oauth.url system
 * property names another base. Responses are converted into User objects and handed to Retrofit
 * callbacks.
 */
package com.calvofen.minime.migme;

import com.calvofen.minime.util.LBLog;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Query;

public class MIGOAuthClient {

    private static final String TAG = "MIGOAuthClient";
    private static final String OAUTH_MIGME_TOKEN_URL = "https://oauth.mig.me";
    private static final String OAUTH_MIGME_HOST_NAME = "oauth.mig.me";

    private MIGOAuthClient.UserLoginService userLoginService;

    /**
     * login sends its arguments, including the password, as form fields in the body of the POST,
     * and token sends its arguments as query parameters. The token result arrives asynchronously
     * through the callback.
     */
    public static interface UserLoginService{
        @FormUrlEncoded
        @POST("/oauth/token")
        void login(@Field("grant_type") String grant_type,
                   @Field("username") String username,
                   @Field("password") String password,
                   @Field("scope") String scope,
                   @Field("client_id") String client_id,
                   Callback<User> callback);

        @POST("/oauth/token")
        void token(@Query("grant_type") String grant_type,
                   @Query("code") String code,
                   @Query("redirect_uri") String redirect_uri,
                   @Query("client_id") String client_id,
                   Callback<User> callback);
    }

    /**
     * Filled from the token response by Retrofit's JSON converter, which maps by field name, so
     * these names must match the response keys.
     */
    public static class User {
        public final String access_token;
        public final String userid;
        public final int expires_in;

        User(String access_token, String userid, int expires_in) {
            this.access_token = access_token;
            this.userid = userid;
            this.expires_in = expires_in;
        }
    }

    public MIGOAuthClient(){
        VerifiedOKHttpClient verifiedOKHttpClient = new VerifiedOKHttpClient();

        // The migme.oauth.url override changes only the endpoint. The hostname verifier still
        // rejects any other host, so an HTTPS endpoint on a different host fails verification.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("migme.oauth.url", OAUTH_MIGME_TOKEN_URL))
                .setClient(new OkClient(verifiedOKHttpClient.getOkHttpClient()))
                .build();

        // create returns a proxy whose methods issue the annotated requests. getUserLoginService
        // returns this same instance on every call.
        userLoginService = restAdapter.create(MIGOAuthClient.UserLoginService.class);
    }
    public MIGOAuthClient.UserLoginService getUserLoginService(){
        return userLoginService;
    }

    public class VerifiedOKHttpClient {
        private OkHttpClient mOkHttpClient;

        public VerifiedOKHttpClient(){
            mOkHttpClient = new OkHttpClient();
            mOkHttpClient.setHostnameVerifier(getHostnameVerifier());
        }

        public OkHttpClient getOkHttpClient(){
            return mOkHttpClient;
        }

        /**
         * An X509HostnameVerifier also satisfies the javax HostnameVerifier interface, so one
         * object serves both the session check and the Apache-style overloads.
         */
        private HostnameVerifier getHostnameVerifier(){
            HostnameVerifier hostnameVerifier= new X509HostnameVerifier() {
                @Override
                public boolean verify(String host, SSLSession session) {
                    // Starts false, so a host mismatch, whose exception is caught and printed,
                    // rejects the session.
                    boolean retval = false;
                    try {
                        // A different host name throws here, before the certificate check runs,
                        // and the method returns false.
                        verifyHost(host);
                        // Also require the server certificate to match the host name
                        retval = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                    } catch (SSLException e) {
                        e.printStackTrace();
                    }
                    return retval;
                }

                // The socket, name-list and certificate overloads compare the requested host name
                // with the constant. They return normally on a match and throw SSLException when
                // the names differ.
                @Override
                public void verify(String host, SSLSocket ssl) throws IOException {
                    verifyHost(host);
                }

                @Override
                public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                    verifyHost(host);
                }

                @Override
                public void verify(String host, X509Certificate cert) throws SSLException {
                    verifyHost(host);
                }

                private void verifyHost(String sourceHost) throws SSLException {
                    LBLog.v(TAG, "Received host name from server = " + sourceHost);
                    // The comparison is exact and case-sensitive, so a subdomain or a differently
                    // cased name fails.
                    if (!OAUTH_MIGME_HOST_NAME.equals(sourceHost)) {
                        throw new SSLException("Hostname OAUTH_MIGME_HOST_NAME was not verified");
                    }
                }
            };
            return hostnameVerifier;
        }
    }
}
