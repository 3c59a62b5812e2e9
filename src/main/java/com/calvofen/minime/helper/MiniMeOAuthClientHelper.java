/*
 * Wraps the MiniMe REST services behind a deferred request queue: each request method only appends
 * a one-shot token listener and returns the helper, and nothing is sent until execute() supplies
 * an access token. That token is either the cached one or a fresh one from MiniMeSession. When it
 * arrives, every queued listener runs once and is dropped, so a caller chains calls such as
 * getItems().execute(), and requests queued before one execute() share that token. Most requests
 * show a progress dialog and build the Retrofit client lazily. On success they hand converted
 * results to a single-slot listener field, an adapter or the local database; on failure they
 * dismiss the dialog and show a toast. Device push registration adds a timed retry loop and
 * records its outcome in shared preferences.
 */
package com.calvofen.minime.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.adapter.StoreStylePagerAdapter;
import com.calvofen.minime.custom.LBProgressDialog;
import com.calvofen.minime.minime.MiniMeOAuthClient;
import com.calvofen.minime.minime.MiniMeOAuthClient.AvatarItem;
import com.calvofen.minime.minime.MiniMeOAuthClient.BuyItem;
import com.calvofen.minime.minime.MiniMeOAuthClient.GcmRegistrationService;
import com.calvofen.minime.minime.MiniMeOAuthClient.Gift;
import com.calvofen.minime.minime.MiniMeOAuthClient.MultiUserProfileService;
import com.calvofen.minime.minime.MiniMeOAuthClient.Profile;
import com.calvofen.minime.minime.MiniMeOAuthClient.RegistrationBody;
import com.calvofen.minime.minime.MiniMeOAuthClient.ServerItemService;
import com.calvofen.minime.minime.MiniMeOAuthClient.Store;
import com.calvofen.minime.minime.MiniMeOAuthClient.User;
import com.calvofen.minime.minime.MiniMeOAuthClient.UserGiftService;
import com.calvofen.minime.minime.MiniMeOAuthClient.UserProfileService;
import com.calvofen.minime.minime.MiniMeSession;
import com.calvofen.minime.minime.MiniMeSession.AccessTokenCallback;
import com.calvofen.minime.model.InboxItem;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.model.LBAvatarsColor;
import com.calvofen.minime.model.LBAvatarsID;
import com.calvofen.minime.model.LBItem;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.util.Utils;
import com.calvofen.minime.util.Utils.TypedJsonString;
import com.calvofen.minime.view.LBAvatarView;
import com.calvofen.minime.view.LBSignInAvatarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * All state lives on one instance per construction. getInstance keeps a process-wide one, while
 * the public constructor makes a separate object with its own token cache and request queue, which
 * the singleton's execute() does not reach.
 */
public class MiniMeOAuthClientHelper {

    private static final String TAG = "MiniMeOAuthClientHelper";
    /**
     * Pending one-shot requests, appended by every request method and drained by
     * dispatchMiniMeUserTokenEvent, which empties the list on each dispatch.
     */
    private ArrayList<OnMiniMeUserTokenEvent> mOnMiniMeUserTokenEventList;
    /**
     * Each result listener below is a single slot: a later setter call replaces the earlier
     * listener. Every request of that kind, including ones already in flight, reports to whichever
     * listener is set when its response arrives.
     */
    private OnGiftReceivedListener mOnGiftReceivedListener;
    private OnLBItemReceivedListener mOnLBItemReceivedListener;
    private OnStoreReceivedListener mOnStoreReceivedListener;
    private OnServerLBItemReceivedListener mOnServerLBItemReceivedListener;
    private OnCreditsReceivedListener mOnCreditsReceivedListener;
    private OnProfileReceivedListener mOnProfileReceivedListener;
    private OnUpdateCreditsReceivedListener mOnUpdateCreditsReceivedListener;
    private OnSetAvatarReceivedListener mOnSetAvatarReceivedListener;
    private OnUpdateAvatarReceivedListener mOnUpdateAvatarReceivedListener;
    /**
     * Replaced by each getInstance call. Dialogs, toasts and preferences use whatever context is
     * current when a token arrives or a response returns, not the one present when the request was
     * queued.
     */
    private Context mContext;
    /**
     * Preference key whose boolean records the outcome of the last push call: true after a
     * successful register, false after a failed register or a successful unregister; written only
     * through setGcmTokenSynced.
     */
    public static final String PREFS_GCM_TOKEN_SYNCED = "PREFS_GCM_TOKEN_SYNCED";
    /**
     * Cached access token. When null or empty, execute() asks MiniMeSession for a new one; the
     * authorize callback sets it and clearMiniMeAccesstoken resets it.
     */
    private String mMiniMiUserToken;
    /**
     * Created by whichever request body runs first after construction, then reused by all later
     * requests on this instance.
     */
    private MiniMeOAuthClient mMiniMeOAuthClient;
    private static MiniMeOAuthClientHelper sInstance;

    /**
     * Shared by the register and unregister retry loops. A success in either, or a failure at the
     * limit, resets it to 0, which also restores the other loop's budget.
     */
    private int mRetryCount = 0;
    /**
     * Upper bound on delayed retries per loop. With the check-before-increment order, a loop that
     * keeps failing sends at most 11 requests: the first attempt plus 10 retries.
     */
    private static final int MAX_RETRY_LIMIT = 10;
    /**
     * Delay in milliseconds for Handler.postDelayed, so each retry waits 20 seconds; a loop that
     * fails every time spends about 200 seconds across its 10 retries.
     */
    private static final int RETRY_INTERVAL = 20000;

    /**
     * Each call makes its context the one the instance uses, so dialogs show on the screen that
     * asked last. getUserProfile() casts it to LBActivity, so its caller must pass one.
     */
    public static synchronized MiniMeOAuthClientHelper getInstance(Context context) {
        // The class-level lock makes the null check and the creation one step, so concurrent first
        // calls still end with a single shared instance.
        if (sInstance == null) {
            sInstance = new MiniMeOAuthClientHelper(context);
        }
        sInstance.mContext = context;
        return sInstance;
    }

    /**
     * Starts with an empty queue and no token or client; execute() and the first request to run
     * fill those in later.
     */
    public MiniMeOAuthClientHelper(Context context) {
        mContext = context;
        mOnMiniMeUserTokenEventList = new ArrayList<MiniMeOAuthClientHelper.OnMiniMeUserTokenEvent>();
    }

    /**
     * The list keeps insertion order and allows duplicates, so adding the same listener twice
     * makes it run twice on the next dispatch.
     */
    public void addOnTokenReceivedListener(OnMiniMeUserTokenEvent onMiniMeUserTokenEvent) {
        mOnMiniMeUserTokenEventList.add(onMiniMeUserTokenEvent);
    }

    /**
     * Triggers every queued request. With a cached token, dispatch happens before this method
     * returns. Otherwise it happens later in the authorize callback, so listeners added between
     * this call and that callback also run with the new token.
     */
    public void execute() {
        String token = mMiniMiUserToken;
        // TextUtils.isEmpty treats both null, as left by clearMiniMeAccesstoken, and the empty
        // string as no token.
        if (TextUtils.isEmpty(token)) {
            // A new session object per authorization; the helper keeps only the token the callback
            // delivers.
            MiniMeSession miniMeSession = new MiniMeSession();
            miniMeSession.authorize(mContext, new AccessTokenCallback() {

                @Override
                public void onComplete(String token) {
                    LBLog.v(TAG, "request new user token");
                    // save user token
                    mMiniMiUserToken = token;
                    dispatchMiniMeUserTokenEvent(token);
                }
            });
        } else {
            LBLog.v(TAG, "Already has MiniMe user token");
            // Runs on the caller's thread, synchronously inside execute().
            dispatchMiniMeUserTokenEvent(token);
        }
    }

    /**
     * Runs listeners in the order they were queued and removes each right after it runs, so every
     * request is one-shot: a second execute() does not resend requests that were already
     * dispatched, and the list ends empty.
     */
    private void dispatchMiniMeUserTokenEvent(String token) {
        Iterator<OnMiniMeUserTokenEvent> is = mOnMiniMeUserTokenEventList.iterator();
        while (is.hasNext()) {
            OnMiniMeUserTokenEvent l = is.next();
            l.OnTokenReceived(token);
            // remove the listener from list
            is.remove();
        }
    }

    public void setOnGiftReceivedListener(OnGiftReceivedListener onGiftReceivedListener) {
        mOnGiftReceivedListener = onGiftReceivedListener;
    }

    /**
     * Fetches the gifts the user received, converts each into an InboxItem in server order, and
     * hands the whole list to the gift listener. The collected flag goes to the server unchanged.
     */
    public MiniMeOAuthClientHelper getReceivedGifts(final boolean collected) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                // The dialog appears only once the token arrives, on the context current at that
                // moment. Both callback paths dismiss it.
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<ArrayList<Gift>> receivedGiftCallback = new Callback<ArrayList<Gift>>() {

                    // Belongs to this callback instance, and a new callback is built for each
                    // token dispatch, so results of separate requests are never mixed in one list.
                    ArrayList<InboxItem> mInboxItemList = new ArrayList<InboxItem>();

                    @Override
                    public void success(ArrayList<Gift> gifts, Response response) {
                        for (Gift gift : gifts) {
                            InboxItem item;
                            // Gifts without a sender get the default_name string as both sender
                            // name and sender id, so consumers see a readable placeholder instead
                            // of null.
                            if (gift.from_user != null) {
                                item = new InboxItem(gift.id, gift.item_id,
                                        gift.collected_at, gift.created_at,
                                        gift.item.name, gift.item.description,
                                        gift.item.image_url,
                                        gift.item.preview_image_url,
                                        gift.item.preview_svg_url,
                                        gift.item.price, gift.item.category,
                                        gift.item.priority,
                                        gift.item.published,
                                        gift.from_user.migme_username,
                                        gift.from_user.migme_id);
                            } else {
                                item = new InboxItem(
                                        gift.id,
                                        gift.item_id,
                                        gift.collected_at,
                                        gift.created_at,
                                        gift.item.name,
                                        gift.item.description,
                                        gift.item.image_url,
                                        gift.item.preview_image_url,
                                        gift.item.preview_svg_url,
                                        gift.item.price,
                                        gift.item.category,
                                        gift.item.priority,
                                        gift.item.published,
                                        mContext.getResources().getString(
                                                R.string.default_name),
                                        mContext.getResources().getString(
                                                R.string.default_name));
                            }
                            mInboxItemList.add(item);
                        }
                        // The dialog is dismissed before the listener runs, so the listener can
                        // open its own UI without the loading dialog on top.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Without a registered listener, the converted list is built and then
                        // dropped.
                        if (mOnGiftReceivedListener != null) {
                            mOnGiftReceivedListener.OnGiftReceived(mInboxItemList);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Failure path used by every request in this class: dismiss the dialog and
                        // toast the error resource text followed by the error's localized message.
                        // No listener is notified, so listeners only ever see successful results.
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                // The same lazy creation is repeated in each request body because any of them may
                // be the first to run after construction.
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                UserGiftService service = mMiniMeOAuthClient.getUserGiftService();
                // The token travels as a Bearer authorization value; a token abc is sent as
                // "Bearer abc".
                String prefix = "Bearer ";
                service.getReceivedGift(prefix + token, collected, receivedGiftCallback);
            }
        });
        return this;
    }

    /**
     * Marks gifts as collected on the server, then prunes them from the caller's list and
     * refreshes the adapter directly rather than through a listener. For the refresh to show,
     * inboxItemList must be the list backing adapter.
     */
    public MiniMeOAuthClientHelper collectGifts(final String[] ids, final BaseAdapter adapter,
            final ArrayList<InboxItem> inboxItemList) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));
                // The reply is taken as the list of gifts the server actually collected, and only
                // those are removed locally.
                Callback<ArrayList<Gift>> collectGiftCallback = new Callback<ArrayList<Gift>>() {

                    @Override
                    public void success(ArrayList<Gift> gifts, Response response) {
                        // delete collected gifts
                        for (Gift gift : gifts) {
                            // Only gifts echoed back by the server are removed. If ids a and b are
                            // sent and only gift a returns, the item with id a goes and b stays.
                            // Every inbox item is compared with every returned gift, and all items
                            // with a matching id are removed, duplicates included.
                            Iterator<InboxItem> it = inboxItemList.iterator();
                            while (it.hasNext()) {
                                InboxItem inboxItem = it.next();
                                if (inboxItem.getId().equals(gift.id)) {
                                    it.remove();
                                }
                            }
                        }
                        // Reached only on success; on failure the caller's list and adapter stay
                        // unchanged.
                        adapter.notifyDataSetChanged();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                UserGiftService service = mMiniMeOAuthClient.getUserGiftService();

                // Builds the body {"ids": [...]} in the order of ids; an empty array sends an
                // empty ids list.
                JSONArray jsonArray = new JSONArray();
                for (String id : ids) {
                    jsonArray.put(id);
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ids", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // TypedJsonString carries the serialized text as the raw request body.
                TypedJsonString json = new TypedJsonString(
                        jsonObject.toString());
                String prefix = "Bearer ";

                service.collectGift(prefix + token, json, collectGiftCallback);
            }
        });
        return this;
    }

    /**
     * Sends the avatar wrapped as {"user": {"avatar": avatar}}. Success only dismisses the dialog
     * and no listener exists for it, so callers see an outcome only through the failure toast.
     */
    public MiniMeOAuthClientHelper setProfile(final JSONObject avatar) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));
                Callback<User> callback = new Callback<User>() {

                    @Override
                    public void success(User user, Response response) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                UserProfileService service = mMiniMeOAuthClient.getUserProfileService();

                JSONObject avatarJsonObject = new JSONObject();
                JSONObject userJsonObject = new JSONObject();
                try {
                    avatarJsonObject.put("avatar", avatar);
                    userJsonObject.put("user", avatarJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TypedJsonString json = new TypedJsonString(
                        userJsonObject.toString());
                String prefix = "Bearer ";
                service.setProfile(prefix + token, json, callback);
            }
        });
        return this;
    }

    public void setOnCreditsReceivedListener(
            OnCreditsReceivedListener onCreditsReceivedListener) {
        mOnCreditsReceivedListener = onCreditsReceivedListener;
    }

    /**
     * Buys an item by id and reports the credit balance from the reply through the same credits
     * listener that confirmIAPTransaction uses.
     */
    public MiniMeOAuthClientHelper buyItem(final String item_id) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<BuyItem> callback = new Callback<BuyItem>() {

                    @Override
                    public void success(BuyItem item, Response response) {
                        // Here the listener runs before the dialog is dismissed, the reverse of
                        // the order in getReceivedGifts.
                        if (mOnCreditsReceivedListener != null) {
                            mOnCreditsReceivedListener.OnCreditsReceived(item.credits);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                UserProfileService service = mMiniMeOAuthClient.getUserProfileService();

                String prefix = "Bearer ";
                // item_id is forwarded as given.
                service.buyItem(prefix + token,
                        item_id, callback);
            }
        });
        return this;
    }

    /**
     * Registers this device's push id, with the app version as text, on the server and retries
     * failed attempts on a timer. Unlike unregister, it sends whatever getRegistrationId returns
     * as-is.
     */
    public MiniMeOAuthClientHelper registerDeviceToServer(final int appVersion) {
        LBLog.v(TAG, "GCM token start to register Minime server");
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(final String token) {

                // No progress dialog is shown for push registration, so only failures are visible
                // to the user, as toasts.
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                final GcmRegistrationService service = mMiniMeOAuthClient.getGcmRegistrationService();
                
                // The push id is read once, when the token arrives. Every retry reuses the same
                // RegistrationBody, so an id that changes between attempts is not picked up.
                GcmServiceManager gcmServiceManager = new GcmServiceManager(mContext);
                String gcmToken = gcmServiceManager.getRegistrationId();
                final RegistrationBody rb = new RegistrationBody(gcmToken,
                        String.valueOf(appVersion));
                final Callback<String> registrationCallback = new Callback<String>() {
                    // Holds a reference to this callback because inside the Runnable below, this
                    // would mean the Runnable. The retry passes the callback again so that each
                    // retry's failure can schedule the next one.
                    private Callback<String> thisCallback = this;
                    
                    @Override
                    public void success(String result, Response response) {
                        LBLog.v(TAG, "GCM token registration success");
                        mRetryCount = 0;
                        // Records success in preferences. Resetting the shared counter also
                        // restores the unregister loop's full retry budget.
                        setGcmTokenSynced(true);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LBLog.v(TAG, "GCM token registration failed and retry times : " 
                                + mRetryCount);
                        // Every failed attempt marks the token unsynced, even one that will be
                        // retried, so the flag reads false until a later success.
                        setGcmTokenSynced(false);
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                        // The count is checked here but only incremented when the delayed retry
                        // fires. Failures seen at counts 0 through 9 each schedule one retry; the
                        // failure seen at count 10 ends the loop and resets the count.
                        if (mRetryCount < MAX_RETRY_LIMIT) {
                            // Handler() binds to the looper of the thread running this failure
                            // callback, and the retry runs on that same thread after
                            // RETRY_INTERVAL.
                            new Handler().postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    if (service != null) {
                                        service.registerDeviceToServer
                                                ("Bearer " + token, rb, thisCallback);
                                        // The count goes up as each retry is sent; the third retry
                                        // raises it from 2 to 3, and that retry's failure then
                                        // sees 3.
                                        mRetryCount++;
                                    }
                                }
                            }, RETRY_INTERVAL); 
                        } else {
                            mRetryCount = 0;
                        }
                    }
                };
                // The first attempt is not counted. mRetryCount keeps whatever value the other
                // loop left, so a registration started while an unregister loop stands at 6 gets
                // only 4 retries: those sent at counts 6, 7, 8 and 9.
                service.registerDeviceToServer("Bearer " + token, rb, registrationCallback);
            }
        });
        return this;
    }

    /**
     * Removes this device's push id from the server, using the same timed retry scheme as
     * registration and the same shared counter.
     */
    public MiniMeOAuthClientHelper unregisterDeviceFromServer() {

        LBLog.v(TAG, "GCM toke start to unregister from MiniMe server");
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(final String token) {
                GcmServiceManager gcmServiceManager = new GcmServiceManager(mContext);
                final String gcmToken = gcmServiceManager.getRegistrationId();

                // With no stored push id, nothing is sent, and the synced flag and retry count
                // stay as they were.
                if (TextUtils.isEmpty(gcmToken)) {
                    // return if token is null or empty
                    return;
                }

                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                final GcmRegistrationService service = mMiniMeOAuthClient.getGcmRegistrationService();

                final Callback<String> unregistrationCallback = new Callback<String>() {
                    private Callback<String> thisCallback = this;
                    
                    @Override
                    public void success(String result, Response response) {
                        LBLog.v(TAG, "GCM token unregistration success");
                        mRetryCount = 0;
                        // A successful unregister stores false under the same key that a
                        // successful register sets to true.
                        setGcmTokenSynced(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LBLog.v(TAG, "GCM token unregistration failed and retry times : " 
                                + mRetryCount);
                        // Unlike registration, a failed unregister leaves the synced flag
                        // unchanged.
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                        // Same check-before-increment scheme as registration: up to 10 retries, 20
                        // seconds apart, after which the shared counter resets to 0.
                        if (mRetryCount < MAX_RETRY_LIMIT) {
                            new Handler().postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    if (service != null) {
                                        service.unregisterDeviceFromServer
                                                ("Bearer " + token, 
                                                        gcmToken, 
                                                        thisCallback);
                                        mRetryCount++;
                                    }
                                }
                            }, RETRY_INTERVAL); 
                        } else {
                            mRetryCount = 0;
                        }
                    }
                };

                service.unregisterDeviceFromServer("Bearer " + token, gcmToken, unregistrationCallback);
            }
        });
        return this;
    }

    /**
     * commit() writes synchronously and returns only after the value is stored, on whichever
     * thread runs the calling callback.
     */
    public void setGcmTokenSynced(boolean isSynced) {
        SharedPreferences prefs = Utils.getPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_GCM_TOKEN_SYNCED, isSynced);
        editor.commit();
    }

    public void setOnLBItemReceivedListener(
            OnLBItemReceivedListener onLBItemReceivedListener) {
        mOnLBItemReceivedListener = onLBItemReceivedListener;
    }

    /**
     * Fetches the user's items and converts each AvatarItem into an LBItem, keeping the server
     * order, then passes the list to the item listener.
     */
    public MiniMeOAuthClientHelper getItems() {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<ArrayList<AvatarItem>> callback = new Callback<ArrayList<AvatarItem>>() {

                    @Override
                    public void success(ArrayList<AvatarItem> avatarItemList,
                            Response response) {
                        ArrayList<LBItem> lbItemsList = new ArrayList<LBItem>();
                        for (AvatarItem avatarItem : avatarItemList) {
                            // LBItem takes fifteen values by position, so this argument order must
                            // match its constructor; getServerItemsByCategory repeats the same
                            // mapping.
                            LBItem lbItem = new LBItem(avatarItem.id,
                                    avatarItem.name,
                                    avatarItem.description,
                                    avatarItem.author,
                                    avatarItem.image_url,
                                    avatarItem.preview_image_url,
                                    avatarItem.preview_svg_url,
                                    avatarItem.price,
                                    avatarItem.category,
                                    avatarItem.priority,
                                    avatarItem.published,
                                    avatarItem.google_play_product_id,
                                    avatarItem.migme_product_id,
                                    avatarItem.created_at,
                                    avatarItem.updated_at);
                            lbItemsList.add(lbItem);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (mOnLBItemReceivedListener != null) {
                            mOnLBItemReceivedListener.OnLBItemReceived(lbItemsList);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };

                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }

                UserProfileService service = mMiniMeOAuthClient.getUserProfileService();

                String prefix = "Bearer ";
                service.getItems(prefix + token, callback);
            }
        });
        return this;
    }

    /**
     * Loads one store category and pushes the converted items straight into the pager adapter. The
     * token from execute() is not sent with this call, but the request still waits for execute()
     * to run.
     */
    public MiniMeOAuthClientHelper getServerItemsByCategory(final StoreStylePagerAdapter adapter,
            final String category) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<ArrayList<AvatarItem>> callback = new Callback<ArrayList<AvatarItem>>() {

                    @Override
                    public void success(ArrayList<AvatarItem> avatarItemList,
                            Response response) {
                        ArrayList<LBItem> lbItemsList = new ArrayList<LBItem>();

                        for (AvatarItem avatarItem : avatarItemList) {
                            LBItem lbItem = new LBItem(avatarItem.id,
                                    avatarItem.name,
                                    avatarItem.description,
                                    avatarItem.author,
                                    avatarItem.image_url,
                                    avatarItem.preview_image_url,
                                    avatarItem.preview_svg_url,
                                    avatarItem.price,
                                    avatarItem.category,
                                    avatarItem.priority,
                                    avatarItem.published,
                                    avatarItem.google_play_product_id,
                                    avatarItem.migme_product_id,
                                    avatarItem.created_at,
                                    avatarItem.updated_at);
                            lbItemsList.add(lbItem);
                        }

                        // With a null adapter, the items are fetched and discarded, and only the
                        // dialog is dismissed.
                        if (adapter != null) {
                            adapter.setItemList(lbItemsList);
                            adapter.notifyDataSetChanged();
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };

                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }

                // No Bearer value is built here; the category and the callback are the only
                // arguments.
                ServerItemService service = mMiniMeOAuthClient.getServerItemService();
                service.getServerItemsByCategory(category, callback);
            }
        });
        return this;
    }

    public void setOnServerLBItemReceivedListener(
            OnServerLBItemReceivedListener onServerLBItemReceivedListener) {
        mOnServerLBItemReceivedListener = onServerLBItemReceivedListener;
    }

    /**
     * Downloads the full item catalogue into the local database instead of returning it. The
     * listener receives no data and has to read the stored rows.
     */
    public MiniMeOAuthClientHelper getServerAllItems() {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));
                Callback<ArrayList<AvatarItem>> callback = new Callback<ArrayList<AvatarItem>>() {

                    @Override
                    public void success(
                            ArrayList<AvatarItem> avatarItemList,
                            Response response) {
                        // A new controller is made per response, and each item becomes one
                        // addValuesIntoTable call.
                        LBDataBaseController mLbDataBaseController = new LBDataBaseController(
                                mContext);
                        for (AvatarItem avatarItem : avatarItemList) {
                            // Each URL first loses its timestamp. The local path is the fixed
                            // images directory plus the name retrieveSVGName takes from the
                            // stripped URL, and the stripped remote URL is stored beside it. This
                            // happens once for image_url and once for preview_svg_url, and every
                            // row starts with the store_new status.
                            mLbDataBaseController.addValuesIntoTable(
                                    avatarItem.id,
                                    avatarItem.price,
                                    avatarItem.priority,
                                    avatarItem.updated_at,
                                    0,
                                    avatarItem.category,
                                    avatarItem.name,
                                    "/data/data/com.calvofen.minime/images/"
                                            + LBUtil.retrieveSVGName(LBUtil
                                                    .removeUrlTimeStamp(avatarItem.image_url)),
                                    LBUtil.removeUrlTimeStamp(avatarItem.image_url),
                                    "/data/data/com.calvofen.minime/images/"
                                            + LBUtil.retrieveSVGName(LBUtil
                                                    .removeUrlTimeStamp(avatarItem.preview_svg_url)),
                                    LBUtil.removeUrlTimeStamp(avatarItem.preview_svg_url),
                                    LBUtil
                                            .getAvatarItemStatus(LBUtil.AvatarItemStatus.store_new));
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // Called after all rows are written, so the listener can read the full
                        // catalogue.
                        if (mOnServerLBItemReceivedListener != null) {
                            mOnServerLBItemReceivedListener.OnServerLBItemReceived();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };

                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                ServerItemService service = mMiniMeOAuthClient.getServerItemService();
                service.getServerAllItems(callback);
            }
        });
        return this;
    }

    public void setOnStoreReceivedListener(OnStoreReceivedListener onStoreReceivedListener) {
        mOnStoreReceivedListener = onStoreReceivedListener;
    }

    /**
     * Fetches store data without sending the token and passes the Store object unchanged to the
     * store listener.
     */
    public MiniMeOAuthClientHelper getStoreVersion() {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<Store> callback = new Callback<Store>() {

                    @Override
                    public void success(Store store,
                            Response response) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (mOnStoreReceivedListener != null) {
                            mOnStoreReceivedListener.OnStoreReceived(store);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };

                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                ServerItemService service = mMiniMeOAuthClient.getServerItemService();
                service.getStoreVersion(callback);
            }
        });
        return this;
    }

    public void setOnProfileReceivedListener(
            OnProfileReceivedListener onProfileReceivedListener) {
        mOnProfileReceivedListener = onProfileReceivedListener;
    }

    /**
     * Loads the user's profile and turns its avatars into parallel lists, plus id and color maps
     * for the first entry. mContext must be an LBActivity, because the login flag is set through
     * it.
     */
    public MiniMeOAuthClientHelper getUserProfile() {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));
                ((LBActivity) mContext).mApp.setLoginMiniMe(true);
                // The login flag above is set when the token arrives, before the request is sent,
                // so it stays true even if this profile request fails.
                Callback<Profile> profileCallback = new Callback<Profile>() {

                    @Override
                    public void success(Profile profile, Response response) {
                        HashMap<Integer, Integer> stylesIdMap = new HashMap<Integer, Integer>();
                        HashMap<Integer, String> stylesColorMap = new HashMap<Integer, String>();
                        // The four lists are parallel: index i of each holds the id, name, part
                        // ids and part colors of the same avatar.
                        ArrayList<Integer> avatarsIDList = new ArrayList<Integer>();
                        ArrayList<String> avatarsNameList = new ArrayList<String>();
                        ArrayList<LBAvatarsID> avatarsStylesIDs = new ArrayList<LBAvatarsID>();
                        ArrayList<LBAvatarsColor> avatarsStylesColors = new ArrayList<LBAvatarsColor>();
                        Boolean isMiniMePlaceHolderOn;
                        // No avatars yields one placeholder entry: id 0, the username as its name,
                        // default part ids and colors, and the placeholder flag set to true.
                        if (profile.avatars.length == 0) {
                            avatarsIDList.add(0);
                            avatarsNameList.add(profile.migme_username);
                            isMiniMePlaceHolderOn = true;
                            // set default svg IDs and svg colors
                            LBAvatarsID lbAvatarsID = new LBAvatarsID(
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_FACE),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_HAIR_FRONT),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_HAIR_BACK),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_EYES),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_MOUTH),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_NOSE),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_FACIAL),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_CHEEKS),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_SPECS),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_ACCESSORY),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_TOP),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_BOTTOM),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_SHOES),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP),
                                    LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_SPEECH));
                            avatarsStylesIDs.add(lbAvatarsID);

                            LBAvatarsColor lbAvatarsColor = new LBAvatarsColor(
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_FACE),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_HAIR_FRONT),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_HAIR_BACK),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_EYES),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_MOUTH),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_NOSE),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_FACIAL),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_CHEEKS),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_SPECS),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_ACCESSORY),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_TOP),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_BOTTOM),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_SHOES),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP),
                                    LBSignInAvatarView
                                            .getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_SPEECH));
                            avatarsStylesColors.add(lbAvatarsColor);
                        } else {
                            // One entry per server avatar, in server order. Each of the fifteen
                            // parts in data is read twice, once for its id and once for its color.
                            for (int i = 0; i < profile.avatars.length; i++) {
                                avatarsIDList.add(profile.avatars[i].id);
                                avatarsNameList.add(profile.avatars[i].name);
                                // styles id
                                LBAvatarsID lbAvatarsID = new LBAvatarsID(
                                        profile.avatars[i].data.face.id,
                                        profile.avatars[i].data.hair_front.id,
                                        profile.avatars[i].data.hair_back.id,
                                        profile.avatars[i].data.eyes.id,
                                        profile.avatars[i].data.mouth.id,
                                        profile.avatars[i].data.nose.id,
                                        profile.avatars[i].data.facial.id,
                                        profile.avatars[i].data.cheeks.id,
                                        profile.avatars[i].data.specs.id,
                                        profile.avatars[i].data.accessory.id,
                                        profile.avatars[i].data.top.id,
                                        profile.avatars[i].data.bottom.id,
                                        profile.avatars[i].data.shoes.id,
                                        profile.avatars[i].data.backdrop.id,
                                        profile.avatars[i].data.speech.id);
                                avatarsStylesIDs.add(lbAvatarsID);
                                // styles color
                                LBAvatarsColor lbAvatarsColor = new LBAvatarsColor(
                                        profile.avatars[i].data.face.color,
                                        profile.avatars[i].data.hair_front.color,
                                        profile.avatars[i].data.hair_back.color,
                                        profile.avatars[i].data.eyes.color,
                                        profile.avatars[i].data.mouth.color,
                                        profile.avatars[i].data.nose.color,
                                        profile.avatars[i].data.facial.color,
                                        profile.avatars[i].data.cheeks.color,
                                        profile.avatars[i].data.specs.color,
                                        profile.avatars[i].data.accessory.color,
                                        profile.avatars[i].data.top.color,
                                        profile.avatars[i].data.bottom.color,
                                        profile.avatars[i].data.shoes.color,
                                        profile.avatars[i].data.backdrop.color,
                                        profile.avatars[i].data.speech.color);
                                avatarsStylesColors.add(lbAvatarsColor);
                            }
                            isMiniMePlaceHolderOn = false;
                        }
                        // Index 0 selects the first entry, so the maps describe the first avatar
                        // or the placeholder. With three avatars, the lists hold three entries and
                        // the maps come from avatars[0].
                        stylesIdMap = LBUtil
                                .parsingStylesId(
                                        0,
                                        avatarsStylesIDs);
                        stylesColorMap = LBUtil
                                .parsingStylesColor(
                                        0,
                                        avatarsStylesColors);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (mOnProfileReceivedListener != null) {
                            // Credits are converted from int to text; 250 becomes "250".
                            mOnProfileReceivedListener.OnProfileReceived(
                                    profile.migme_username,
                                    Integer
                                            .toString(profile.credits),
                                    stylesIdMap, stylesColorMap,
                                    avatarsIDList, avatarsNameList,
                                    avatarsStylesIDs, avatarsStylesColors,
                                    isMiniMePlaceHolderOn);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                UserProfileService service = mMiniMeOAuthClient.getUserProfileService();

                String prefix = "Bearer ";
                // updateCredits calls the same endpoint with null in place of 1.1.
                service.getProfile(prefix + token,
                        1.1,
                        profileCallback);
            }
        });
        return this;
    }

    /**
     * Sends purchase data to the server as the request body and reports the credit balance from
     * the returned profile through the shared credits listener.
     */
    public MiniMeOAuthClientHelper confirmIAPTransaction(final String purchasedData) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<Profile> callback = new Callback<Profile>() {

                    @Override
                    public void success(Profile profile, Response response) {
                        Log.d(TAG, "confirmIAPTransaction success");
                        if (mOnCreditsReceivedListener != null) {
                            mOnCreditsReceivedListener.OnCreditsReceived(
                                    Integer.toString(profile.credits));
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "confirmIAPTransaction fail");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                UserProfileService service = mMiniMeOAuthClient.getUserProfileService();

                // purchasedData is sent unparsed, so it must already be JSON text; nothing here
                // checks it.
                TypedJsonString json = new TypedJsonString(purchasedData);
                String prefix = "Bearer ";
                service.confirmIAPTransaction(prefix + token,
                        json, callback);
            }
        });
        return this;
    }

    public void setOnUpdateCreditsReceivedListener(
            OnUpdateCreditsReceivedListener onUpdateCreditsReceivedListener) {
        mOnUpdateCreditsReceivedListener = onUpdateCreditsReceivedListener;
    }

    /**
     * Refreshes only the credit balance by requesting the profile again. The result goes to its
     * own listener, separate from the one that buyItem and confirmIAPTransaction use.
     */
    public MiniMeOAuthClientHelper updateCredits() {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<Profile> callback = new Callback<Profile>() {

                    @Override
                    public void success(Profile profile, Response response) {
                        if (mOnUpdateCreditsReceivedListener != null) {
                            mOnUpdateCreditsReceivedListener.OnUpdateCreditsReceived(
                                    Integer.toString(profile.credits));
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                UserProfileService service = mMiniMeOAuthClient.getUserProfileService();
                
                String prefix = "Bearer ";
                // Passes null where getUserProfile passes 1.1, and reads only credits from the
                // reply.
                service.getProfile(prefix + token, null, callback);
            }
        });
        return this;
    }

    public void setOnSetAvatarReceivedListener(
            OnSetAvatarReceivedListener onSetAvatarReceivedListener) {
        mOnSetAvatarReceivedListener = onSetAvatarReceivedListener;
    }

    /**
     * Creates a new avatar from part data and a name. The id the server returns for it goes to the
     * set-avatar listener.
     */
    public MiniMeOAuthClientHelper setAvatar(final JSONObject data,
            final String name) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<Profile.avatars> callback = new Callback<Profile.avatars>() {

                    @Override
                    public void success(Profile.avatars avatar, Response response) {
                        if (mOnSetAvatarReceivedListener != null) {
                            mOnSetAvatarReceivedListener.OnSetAvatarReceived(avatar.id);

                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };

                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }

                MultiUserProfileService service = mMiniMeOAuthClient.getMultiUserProfileService();

                // Builds the body {"avatar": {"data": data, "name": name}}, the same shape
                // updateAvatar sends.
                JSONObject dataJsonObject = new JSONObject();
                JSONObject avatarJsonObject = new JSONObject();
                try {
                    dataJsonObject.put("data", data);
                    dataJsonObject.put("name", name);
                    avatarJsonObject.put("avatar", dataJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TypedJsonString json = new TypedJsonString(
                        avatarJsonObject.toString());
                String prefix = "Bearer ";
                service.setAvatar(prefix + token, json, callback);
            }
        });
        return this;
    }

    public void setOnUpdateAvatarReceivedListener(
            OnUpdateAvatarReceivedListener onUpdateAvatarReceivedListener) {
        mOnUpdateAvatarReceivedListener = onUpdateAvatarReceivedListener;
    }

    /**
     * Replaces the data and name of the avatar with the given id. The listener receives the name
     * passed in here, not one read from the server's reply.
     */
    public MiniMeOAuthClientHelper updateAvatar(final String id, final JSONObject data,
            final String name) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<User> callback = new Callback<User>() {

                    @Override
                    public void success(User user, Response response) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (mOnUpdateAvatarReceivedListener != null) {
                            mOnUpdateAvatarReceivedListener.OnUpdateAvatarReceived(name);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                MultiUserProfileService service = mMiniMeOAuthClient.getMultiUserProfileService();

                JSONObject dataJsonObject = new JSONObject();
                JSONObject avatarJsonObject = new JSONObject();
                try {
                    dataJsonObject.put("data", data);
                    dataJsonObject.put("name", name);
                    avatarJsonObject.put("avatar", dataJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TypedJsonString json = new TypedJsonString(
                        avatarJsonObject.toString());
                String prefix = "Bearer ";
                // Unlike setAvatar, this sends the target id as its own argument alongside the
                // body.
                service.updateAvatar(prefix + token, id, json, callback);
            }
        });
        return this;
    }

    /**
     * Deletes an avatar by id. No listener exists for this call, so the only visible outcome is
     * the dialog closing or the error toast.
     */
    public MiniMeOAuthClientHelper deleteAvatar(final String id) {
        addOnTokenReceivedListener(new OnMiniMeUserTokenEvent() {

            @Override
            public void OnTokenReceived(String token) {
                final LBProgressDialog dialog = LBProgressDialog
                        .show(
                                mContext,
                                "",
                                mContext.getResources().getString(
                                        R.string.item_loading));

                Callback<String> callback = new Callback<String>() {

                    @Override
                    public void success(String result, Response response) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String errorMessage = mContext.getString(R.string.error) + ": "
                                + error.getLocalizedMessage();
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                };
                if (mMiniMeOAuthClient == null) {
                    mMiniMeOAuthClient = new MiniMeOAuthClient();
                }
                MultiUserProfileService service = mMiniMeOAuthClient.getMultiUserProfileService();
                
                String prefix = "Bearer ";
                service.deleteAvatar(prefix + token, id, callback);

            }
        });
        return this;
    }

    /**
     * Forces the next execute() to authorize again. Requests already queued stay queued and will
     * run with the new token.
     */
    public void clearMiniMeAccesstoken() {
        mMiniMiUserToken = null;
    }

    /**
     * One-shot: dispatch removes each listener after its single call.
     */
    public interface OnMiniMeUserTokenEvent {
        public void OnTokenReceived(String token);
    }

    public interface OnGiftReceivedListener {
        public void OnGiftReceived(ArrayList<InboxItem> inboxItems);
    }

    /**
     * Receives the full converted list at once, in server order.
     */
    public interface OnLBItemReceivedListener {
        public void OnLBItemReceived(ArrayList<LBItem> items);
    }

    /**
     * Signals only that the catalogue rows have been written.
     */
    public interface OnServerLBItemReceivedListener {
        public void OnServerLBItemReceived();
    }

    /**
     * Receives the balance as text, shared by buyItem and confirmIAPTransaction.
     */
    public interface OnCreditsReceivedListener {
        public void OnCreditsReceived(String credits);
    }

    /**
     * The lists arrive parallel by index; the two maps describe the first entry only.
     * isPlaceHolderOn is true when the lists hold the single default entry.
     */
    public interface OnProfileReceivedListener {
        public void OnProfileReceived(String userName, String credits,
                HashMap<Integer, Integer> stylesIdMap,
                HashMap<Integer, String> stylesColorMap,
                ArrayList<Integer> mAvatarsIDList,
                ArrayList<String> mAvatarsNameList,
                ArrayList<LBAvatarsID> mAvatarsStylesIDs,
                ArrayList<LBAvatarsColor> mAvatarsStylesColors,
                Boolean isPlaceHolderOn);
    }

    public interface OnStoreReceivedListener {
        public void OnStoreReceived(Store store);
    }

    public interface OnUpdateCreditsReceivedListener {
        public void OnUpdateCreditsReceived(String credits);
    }

    /**
     * id is the value the server returned for the newly created avatar.
     */
    public interface OnSetAvatarReceivedListener {
        public void OnSetAvatarReceived(int id);
    }

    /**
     * name is the one the caller passed to updateAvatar.
     */
    public interface OnUpdateAvatarReceivedListener {
        public void OnUpdateAvatarReceived(String name);
    }
}
