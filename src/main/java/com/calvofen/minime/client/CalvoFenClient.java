/*
 * Builds the Retrofit REST services for logging in and for uploading a profile photo. The endpoint
 * comes from LBUtil.getIP. The constructor creates both service proxies from one RestAdapter, so
 * they share that base URL. Callers take a service from a getter and call its method, which
 * returns nothing and delivers the parsed response object through the Callback.
 */
package com.calvofen.minime.client;

import android.content.Context;

import com.calvofen.minime.util.LBUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public class CalvoFenClient {
    private UserLoginService userLoginService;

    private ProfilePhotoService profilePhotoService;

    /**
     * The endpoint is read once, here, so a changed address only takes effect in a newly built
     * client.
     */
    public CalvoFenClient(Context context) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(LBUtil.getIP(context))
                .build();
        userLoginService = restAdapter.create(UserLoginService.class);
        profilePhotoService = restAdapter.create(ProfilePhotoService.class);
    }

    public UserLoginService getUserLoginService() {
        return userLoginService;
    }

    public ProfilePhotoService getProfilePhotoService() {
        return profilePhotoService;
    }

    /**
     * The fields are filled by Retrofit's default converter, which matches them by name against
     * the login response, so renaming a field breaks the mapping.
     */
    public static class User {
        public final int id;
        public final String authentication_token;

        User(
                int id,
                String authentication_token
        ) {
            this.id = id;
            this.authentication_token = authentication_token;
        }
    }

    public static class UpdatedPhotoUrl {
        public final String url;

        UpdatedPhotoUrl(
                String url
        ){
            this.url = url;
        }
    }

    public interface UserLoginService {
        /**
         * Email and password go as form fields in the body, not in the URL. The result comes back
         * through the callback.
         */
        @FormUrlEncoded
        @POST("/v2/auth/login")
        void login(@Field("email") String email, @Field("password") String password,
                   Callback<User> callback);
    }

    public interface ProfilePhotoService {
        /**
         * The token travels in the URL query string while the image is sent as a multipart part
         * named "file".
         */
        @Multipart
        @POST("/v2/my/status_photo")
        void updateProfilePhoto(@Query("auth_token") String auth_token,
                                @Part("file") TypedFile file,Callback<UpdatedPhotoUrl> callback);
    }

}
