/*
 * Holds app-wide state for the life of the process. onCreate starts crash reporting, opens the
 * default SharedPreferences and builds the client. After that, each get/set pair reads or writes
 * one preference key, and the same-named field supplies the default when the key was never
 * written. Tokens, user details, flags, the store version and the avatar JSON therefore survive
 * restarts, while the auth token and both avatar bitmaps live only in fields. The analytics
 * tracker is created on first request.
 */
package com.calvofen.minime.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calvofen.minime.R;
import com.calvofen.minime.client.CalvoFenClient;
import com.calvofen.minime.util.LBLog;

import io.fabric.sdk.android.Fabric;

public class LBApplication extends Application{

	private static final String TAG = "LBApplication";

	private CalvoFenClient calvoFenClient;
	private Bitmap savedAvatar;
	private Bitmap halfBodySavedAvatar;
	private SharedPreferences mPref;
	/**
	 * Shared by all setters, but each one takes a fresh editor from edit() before writing.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Preference keys; renaming one hides values already stored under it, and its getter then
	 * returns the default.
	 */
	private final String migmeAccessTokenKey = "migmeAccessToken";
	private final String miniMeRefreshTokenKey = "miniMeRefreshToken";
	private final String migmeUserIDKey = "migmeUserID";
	private final String migmeUserNameKey = "migmeUserName";
	private final String miniMeAccessTokenKey = "miniMeAccessToken";
	private final String loginMiniMeKey = "loginMiniMe";

	/**
	 * Defaults only: no setter assigns them, so they stay null or false and are returned only when
	 * the key is absent.
	 */
	private String migmeAccessToken = null;   
	private String miniMeRefreshToken = null;
	private String migmeUserID = null;
	private String migmeUserName = null;
	private String miniMeAccessToken = null;
	private Boolean loginMiniMe = false;

	private final String firstTimeKey = "firstTime";
	private final String firstTimeEditKey = "firstTimeEdit";
	private final String storeVersionKey = "storeVersion";
	private final String avatarJsonStringKey = "avatarJsonString";
	private final String avatarDefaultKey = "avatarDefault";
	private final String updateAvatarsKey = "updateAvatars";
	private final String fromMigmeLinkKey = "fromMigmeLink";

	/**
	 * Both are null until onCreate sets them to true, so the first-time getters return true until
	 * a value is stored.
	 */
	private Boolean firstTimeFlag;
	private Boolean firstTimeEditFlag;
	/**
	 * getStoreVersion returns 0 until setStoreVersion is called.
	 */
	private Integer storeVersion = 0;
	/**
	 * Held in memory only, unlike the tokens below, so it is null again after the process
	 * restarts.
	 */
	private String authToken;
	private String avatarJsonString = null;
	private Boolean avatarDefaultFlag = false;
	private Boolean updateAvatarsFlag = true;
	private Boolean fromMigmeLink = false;

    public static final String MIGME_MINIBLOG_PROFILE_SCOPE = "miniblog profile";

	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up Crashlytics
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

		
		// Must be set before any getter or setter runs; Android calls Application.onCreate before
		// any activity starts.
		mPref = PreferenceManager.getDefaultSharedPreferences(this);   
		firstTimeFlag = true;
		firstTimeEditFlag = true;
		// Built after mPref is assigned, so the client can already use the preference accessors.
		calvoFenClient = new CalvoFenClient(this);
		
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

	}

	public CalvoFenClient getCalvoFenClient(){
		return calvoFenClient;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public Bitmap getSavedAvatar() {
		return savedAvatar;
	}

	public void setSavedAvatar(Bitmap savedAvatar){
		this.savedAvatar = savedAvatar;
	}

	public Bitmap getHalfBodySavedAvatar() {
		return halfBodySavedAvatar;
	}

	public void setHalfBodySavedAvatar(Bitmap halfBodySavedAvatar) {
		this.halfBodySavedAvatar = halfBodySavedAvatar;
	}

	/**
	 * Clears only the full-body bitmap; the half-body one stays.
	 */
	public void clearSavedAvatar(){
		savedAvatar = null;
	} 

	public String getMigmeAccessToken() {
		LBLog.v(TAG, "getMigmeAccessToken");
		// getString returns the default, here null, until setMigmeAccessToken has stored a value.
		return mPref.getString(migmeAccessTokenKey, migmeAccessToken); 
	}  

	public void setMigmeAccessToken(String migmeAccessToken) {
		editor = mPref.edit();
		editor.putString(migmeAccessTokenKey, migmeAccessToken);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next get already sees the new value.
		editor.apply();

		LBLog.v(TAG, "setMigmeAccessToken");
	}  

	public String getMiniMeRefreshToken() {
		LBLog.v(TAG, "getMiniMeRefreshToken");
		return mPref.getString(miniMeRefreshTokenKey, miniMeRefreshToken); 
	}  

	public void setMiniMeRefreshToken(String miniMeRefreshToken) {
		editor = mPref.edit();
		editor.putString(miniMeRefreshTokenKey, miniMeRefreshToken);
		editor.apply();

		LBLog.v(TAG, "setMiniMeRefreshToken");
	}

	public String getMigmeUserID() {
		// Reads the preference twice, once for the log line and once for the result.
		LBLog.v(TAG, "getMigmeUserID= " + mPref.getString(migmeUserIDKey, migmeUserID));
		return mPref.getString(migmeUserIDKey, migmeUserID); 
	}  

	public void setMigmeUserID(String migmeUserID) {
		editor = mPref.edit();
		editor.putString(migmeUserIDKey, migmeUserID);
		editor.apply();

		LBLog.v(TAG, "setMigmeUserID= " + migmeUserID);
	}

	public String getMigmeUserName() {
		LBLog.v(TAG, "getMigmeUserName= " + mPref.getString(migmeUserNameKey, migmeUserName));
		return mPref.getString(migmeUserNameKey, migmeUserName); 
	}  

	public void setMigmeUserName(String migmeUserName) {
		editor = mPref.edit();
		editor.putString(migmeUserNameKey, migmeUserName);
		editor.apply();

		LBLog.v(TAG, "setMigmeUserName= " + migmeUserName);
	}

	public String getMiniMeAccessToken() {
		LBLog.v(TAG, "getMiniMeAccessToken");
		return mPref.getString(miniMeAccessTokenKey, miniMeAccessToken); 
	}  

	public void setMiniMeAccessToken(String miniMeAccessToken) {
		editor = mPref.edit();
		editor.putString(miniMeAccessTokenKey, miniMeAccessToken);
		editor.apply();

		LBLog.v(TAG, "setMiniMeAccessToken");
	}

	public Boolean getLoginMiniMe() {
		// The Boolean default is unboxed by getBoolean; the login flag defaults to false.
		return mPref.getBoolean(loginMiniMeKey, loginMiniMe); 
	}  

	public void setLoginMiniMe(Boolean loginMiniMe) {
		editor = mPref.edit();
		// putBoolean takes a primitive, so callers must pass a non-null Boolean.
		editor.putBoolean(loginMiniMeKey, loginMiniMe);
		editor.apply();
	}

	public Boolean getFirstTimeUseFlag() {
		return mPref.getBoolean(firstTimeKey, firstTimeFlag); 
	}  

	public void setFirstTimeUseFlag(Boolean firstTimeFlag) {
		editor = mPref.edit();
		editor.putBoolean(firstTimeKey, firstTimeFlag);
		editor.apply();
	}

	public Boolean getFirstTimeEditFlag() {
		return mPref.getBoolean(firstTimeEditKey, firstTimeEditFlag); 
	}  

	public void setFirstTimeEditFlag(Boolean firstTimeEditFlag) {
		editor = mPref.edit();
		editor.putBoolean(firstTimeEditKey, firstTimeEditFlag);
		editor.apply();
	}

	public int getStoreVersion(){
		return mPref.getInt(storeVersionKey, storeVersion);
	}

	public void setStoreVersion(int storeVersion){
		editor = mPref.edit();
		editor.putInt(storeVersionKey, storeVersion);
		editor.apply();
	}

	public String getAvatarJsonString() {
		LBLog.v(TAG, "getAvatarJsonString=" + avatarJsonString);
		// Without a stored value this returns null, the field's default.
		return mPref.getString(avatarJsonStringKey, avatarJsonString);
	}

	public void setAvatarJsonString(String avatarJsonString) {
		LBLog.v(TAG, "setAvatarJsonString=" + avatarJsonString);
		editor = mPref.edit();
		editor.putString(avatarJsonStringKey, avatarJsonString);
		editor.apply();
	}  

	public Boolean getAvatarDefaultFlag() {
		return mPref.getBoolean(avatarDefaultKey, avatarDefaultFlag); 
	}  

	public void setAvatarDefaultFlag(Boolean avatarDefaultFlag) {
		editor = mPref.edit();
		editor.putBoolean(avatarDefaultKey, avatarDefaultFlag);
		editor.apply();
	}

	public Boolean getUpdateAvatarsFlag() {
		// Defaults to true, so an update is signalled until setUpdateAvatarsFlag(false) is stored.
		return mPref.getBoolean(updateAvatarsKey, updateAvatarsFlag);
	}

	public void setUpdateAvatarsFlag(Boolean updateAvatarsFlag) {
		editor = mPref.edit();
		editor.putBoolean(updateAvatarsKey, updateAvatarsFlag);
		editor.apply();
	}

	/**
	 * synchronized so concurrent first calls create only one tracker and every caller gets the
	 * same one.
	 */
	synchronized public Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}

	public Boolean getFromMigmeLink() {
        // Defaults to false until setFromMigmeLink stores a value.
        return mPref.getBoolean(fromMigmeLinkKey, fromMigmeLink);
    }

    public void setFromMigmeLink(Boolean fromMigmeLink) {
        editor = mPref.edit();
        editor.putBoolean(fromMigmeLinkKey, fromMigmeLink);
        editor.apply();
    }
}
