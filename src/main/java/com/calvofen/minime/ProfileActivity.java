/*
 * Runs the profile screen, which lists the user's saved avatars in a pager and lets the user
 * rename, copy or delete them, create a new one, or switch to a mood mode that redraws the current
 * avatar for a mood update or a share. In onResume, while the update flag is set, server calls run
 * in a chain: items are stored in the local database and marked purchased, local SVG files are
 * checked, then the profile is fetched. The profile either starts SaveSVGTask or goes straight to
 * setupView. Four parallel lists indexed by mProfilePosition hold the avatars, and mMode decides
 * which controls are visible. Each reply handler is registered on the MiniMeOAuthClientHelper
 * instance before its request is executed.
 */
package com.calvofen.minime;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calvofen.minime.adapter.MoodAdapter;
import com.calvofen.minime.adapter.ProfileAvatarViewPagerAdapter;
import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.custom.LBLimitHitDialog;
import com.calvofen.minime.custom.LBProgressDialog;
import com.calvofen.minime.helper.GcmServiceManager;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.minime.MiniMeOAuthClient;
import com.calvofen.minime.model.InboxItem;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.model.LBAvatarsColor;
import com.calvofen.minime.model.LBAvatarsID;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.model.LBItem;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.util.Utils;
import com.calvofen.minime.view.LBSignInAvatarView;

import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mApp object inherited from LBActivity is used here as an app-wide flag store: the
 * update-avatars flag, the link flag, the store version, the login state and the tokens. Other
 * screens read the same flags.
 */
public class ProfileActivity extends LBActivity {

    /**
     * Log tag, used only by the GCM registration callbacks.
     */
    private static final String TAG = "ProfileActivity";

    /**
     * Root layout. The popup menu is sized from its width and anchored to it.
     */
    private RelativeLayout profileView;

    /**
     * Intent extra key under which mParseStylesId is passed to StoreActivity and
     * EditAvatarActivity.
     */
    public static final String PARSE_STYLES_ID_KEY = "parseStylesId";
    /**
     * Maps a body-part index to an item id for the avatar on the current page. The pager listener
     * and the profile callback replace the whole map. The copy handler reads keys 0 to size-1, so
     * it expects consecutive indexes from 0.
     */
    private HashMap<Integer, Integer> mParseStylesId = new HashMap<Integer, Integer>();

    /**
     * Intent extra key for mParseStylesColor, passed next to the id map.
     */
    public static final String PARSE_STYLES_COLOR_KEY = "parseStylesColor";
    /**
     * Colour strings keyed by the same body-part indexes as mParseStylesId. The two maps are
     * always replaced together.
     */
    private HashMap<Integer, String> mParseStylesColor = new HashMap<Integer, String>();

    /**
     * Index into the four parallel avatar lists. It is set to 0 in onCreate and then follows the
     * pager in onPageScrolled. Rename, copy, delete and setupView all read it.
     */
    private int mProfilePosition;
    /**
     * Holds DEFAULT_MODE, MOOD_MODE or FROM_MIGME_MODE. Only changeMode assigns it, and
     * onBackPressed and showView branch on it.
     */
    private int mMode = DEFAULT_MODE;
    public static final int DEFAULT_MODE = 0;
    public static final int MOOD_MODE = 1;
    /**
     * Page opened in a browser when the Facebook app is missing or cannot handle the app link
     * below.
     */
    private static final String MINIME_FACEBOOK_URL = "https://www.facebook.com/examplepage/";
    private static final String MINIME_FACEBOOK_URL_WITH_ID = "fb://page/000000000000000";
    /**
     * Package checked by facebookIsInstalled before the app link is tried.
     */
    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String MINIME_FAQ_URL = "http://app.example/faq/";
    /**
     * A rename longer than this is rejected. A copy appends "2" only when the name is shorter than
     * this, so a 19-character name becomes 20 and a 20-character name is copied unchanged.
     */
    private static final int NAME_MAX_LENGTH = 20;

    private RelativeLayout profileAvatarView;
    private RelativeLayout profileAvatarContaner;
    private LBSignInAvatarView signInAvatarView;
    /**
     * Server ids of the saved avatars. This list, the names, the style ids and the colours are
     * parallel, one entry per avatar at the same index. The profile callback replaces all four
     * together, and the limit-hit dialog receives them as well.
     */
    private ArrayList<Integer> mAvatarsIDs = new ArrayList<Integer>();
    private ArrayList<String> mAvatarsNames = new ArrayList<String>();
    private ArrayList<LBAvatarsID> mLBAvatarsIDs = new ArrayList<LBAvatarsID>();
    private ArrayList<LBAvatarsColor> mLBAvatarsColors = new ArrayList<LBAvatarsColor>();

    /**
     * The adapter is rebuilt in every non-placeholder setupView call. Its refreshAdapter returns
     * the avatar count after a copy or delete, which feeds showView.
     */
    private ViewPager mProfileAvatarViewPager;
    private ProfileAvatarViewPagerAdapter mProfileAvatarViewPagerAdapter;
    /**
     * Created once, in the first profile callback, and then kept across reloads.
     */
    private MoodAdapter mMoodAdapter;

    private RelativeLayout topView;
    private RelativeLayout menuTopView;
    private TextView creditsTextView;
    private TextView userNameTextView;
    private ImageView editNameImageView;
    private TextView moodTextView;
    private ImageView deleteImageView;
    private ImageView copyImageView;
    private ImageView newImageView;
    private TextView pageTextView;
    private TextView inboxBadgeText;
    private RelativeLayout inboxBadgeWrapper;
    private TextView menuInboxBadgeText;
    private RelativeLayout menuInboxBadgeWrapper;

    private ImageButton arrowLeftButton;
    private ImageButton arrowRightButton;

    private Button buttonCreateNew;

    private ImageView mPlaceHolderImageView;
    /**
     * Set true in onCreate, so the placeholder state applies until the profile reply says
     * otherwise. When true, setupView shows mPlaceHolderImageView instead of the pager, and
     * create-new passes the bare user name.
     */
    private Boolean mMiniMePlaceHolderFlag;

    private RelativeLayout moodsContainer;
    private HListView moodsListView;

    private Button pickMoodButton;
    private Button updateMoodButton;

    private ImageView editImageView;

    private String mUserName;
    private String mCredits;

    private LBDataBaseController lbDataBaseController;
    private PopupWindow profilePopupWindow;
    private View profilePopupWindowView;
    private TextView menuUserName;

    /**
     * When true, the profile callback runs SaveSVGTask to download part images before setupView;
     * otherwise setupView runs at once. It starts true and is only rewritten inside the file check
     * in onResume.
     */
    private boolean neededSync = true;

    /**
     * Shared by the rename, delete, logout and minimise dialogs. Each one overwrites the
     * reference, so the listeners act on whichever dialog was created last.
     */
    private LBCustomDialog mLBCustomDialog;
    /**
     * Kept so that cancelLBLimitHitDialog can close it from outside.
     */
    private LBLimitHitDialog mLBLimitHitDialog;

    /**
     * Action codes passed to ProfileAvatarViewPagerAdapter.refreshAdapter to tell a delete from a
     * copy.
     */
    public static final int ACTION_DELETE = 0;
    public static final int ACTION_COPY = 1;

    /**
     * Third mode value, entered from onResume and onBackPressed when mApp.getFromMigmeLink() is
     * true.
     */
    public static final int FROM_MIGME_MODE = 2;

    /**
     * The work happens in onPageScrolled, which fires repeatedly during a drag with the position
     * of the leftmost visible page, so the header and style maps follow the page at the left edge
     * while swiping.
     */
    private ViewPager.OnPageChangeListener profileAvatarChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            userNameTextView.setText(mAvatarsNames.get(position));
            // Position 0 of three avatars shows "1 / 3".
            pageTextView.setText((position + 1) + " / " + mLBAvatarsIDs.size());
            mProfilePosition = position;
            showView(mLBAvatarsIDs.size());
            // The maps are rebuilt for the page now in view, so the copy handler and the store and
            // editor extras use that avatar's styles.
            mParseStylesId = LBUtil.parsingStylesId(position, mLBAvatarsIDs);
            mParseStylesColor = LBUtil.parsingStylesColor(position, mLBAvatarsColors);
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Opens a name dialog prefilled with the current avatar's name. Only a non-empty name of at
     * most NAME_MAX_LENGTH characters is sent to the server.
     */
    private View.OnClickListener editNameOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mLBCustomDialog = new LBCustomDialog(ProfileActivity.this, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.edit_name,
                    getString(R.string.dialog_title_name_your_avatar), mAvatarsNames.get(mProfilePosition));
            mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {

                @Override
                public void onCancelClick() {
                    // Both dialog buttons close the dialog first, before any further handling.
                    if (mLBCustomDialog.isShowing() && mLBCustomDialog != null) {
                        mLBCustomDialog.dismiss();
                    }
                }

                @Override
                public void onRightClick(String text) {
                    if (mLBCustomDialog.isShowing() && mLBCustomDialog != null) {
                        mLBCustomDialog.dismiss();
                    }

                    // An empty result does nothing. Text that is too long shows a toast and
                    // returns before any request.
                    if (!TextUtils.isEmpty(text)) {

                        if (text.length() > NAME_MAX_LENGTH) {
                            Toast.makeText(ProfileActivity.this, getResources().getString(R.string.mail_failure_alert_message),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The reply handler is registered before the request is executed. When the
                        // reply arrives, it writes the confirmed name into the label and into
                        // mAvatarsNames at the value mProfilePosition has at that time.
                        MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).setOnUpdateAvatarReceivedListener(new MiniMeOAuthClientHelper.OnUpdateAvatarReceivedListener() {
                            @Override
                            public void OnUpdateAvatarReceived(String name) {
                                userNameTextView.setText(name);
                                mAvatarsNames.set(mProfilePosition, name);
                            }
                        });
                        // Sends the id of the current avatar with a null style object and the new
                        // name, so only the name is updated.
                        MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).updateAvatar(Integer.toString(mAvatarsIDs.get(mProfilePosition)), null, text).execute();
                    }
                }
            });
            mLBCustomDialog.show();
        }
    };

    /**
     * Each arrow moves the pager one page with a smooth scroll. ViewPager clamps an index outside
     * the adapter range, and showView hides the arrow at each end.
     */
    private View.OnClickListener arrowButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.arrow_left:
                    mProfileAvatarViewPager.setCurrentItem(mProfilePosition - 1, true);
                    break;
                case R.id.arrow_right:
                    mProfileAvatarViewPager.setCurrentItem(mProfilePosition + 1, true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        topView = (RelativeLayout) findViewById(R.id.topView);
        menuTopView = (RelativeLayout) findViewById(R.id.menu_topView);
        moodTextView = (TextView) findViewById(R.id.mood_textView);
        updateMoodButton = (Button) findViewById(R.id.update_mood_button);

        profileView = (RelativeLayout) findViewById(R.id.profileView);
        profileAvatarView = (RelativeLayout) findViewById(R.id.profileAvatarSVGView);
        profileAvatarContaner = (RelativeLayout) findViewById(R.id.profileAvatarContainer);

        creditsTextView = (TextView) findViewById(R.id.textView_credits);
        userNameTextView = (TextView) findViewById(R.id.textView_name);
        newImageView = (ImageView) findViewById(R.id.new_imageView);
        deleteImageView = (ImageView) findViewById(R.id.imageView_delete);
        copyImageView = (ImageView) findViewById(R.id.imageView_copy);
        editNameImageView = (ImageView) findViewById(R.id.imageView_edit_name);
        pageTextView = (TextView) findViewById(R.id.textView_page);
        mProfileAvatarViewPager = (ViewPager) findViewById(R.id.profile_avatar_view_pager);
        // Placeholder state until the profile reply, so changeMode in the first onResume hides
        // copy and delete.
        mMiniMePlaceHolderFlag = true;
        buttonCreateNew = (Button) findViewById(R.id.button_create_new);

        inboxBadgeText = (TextView) findViewById(R.id.inbox_badge_text);
        inboxBadgeWrapper = (RelativeLayout) findViewById(R.id.inbox_badge_wrapper);

        // The first page is shown first, and the pager listener moves this index from there.
        mProfilePosition = 0;

        arrowLeftButton = (ImageButton) findViewById(R.id.arrow_left);
        arrowRightButton = (ImageButton) findViewById(R.id.arrow_right);
        arrowLeftButton.setOnClickListener(arrowButtonOnClickListener);
        arrowRightButton.setOnClickListener(arrowButtonOnClickListener);
        mPlaceHolderImageView = (ImageView) findViewById(R.id.placeholder);

        moodsContainer = (RelativeLayout) findViewById(R.id.moods_container);
        moodsListView = (HListView) findViewById(R.id.mood_horizontal_list);
        pickMoodButton = (Button) findViewById(R.id.pick_mood_button);
        editImageView = (ImageView) findViewById(R.id.image_view_edit);

        lbDataBaseController = new LBDataBaseController(this);

        // The popup content is inflated once with no parent. Its badge and user-name views are
        // kept so onResume and setupView can fill them before the popup is first shown.
        profilePopupWindowView = LayoutInflater.from(this).inflate(R.layout.view_profile_menu, null);
        menuInboxBadgeText = (TextView) profilePopupWindowView.findViewById(R.id.menu_inbox_badge_text);
        menuInboxBadgeWrapper = (RelativeLayout) profilePopupWindowView.findViewById(R.id.menu_inbox_badge_wrapper);
        menuUserName = (TextView) profilePopupWindowView.findViewById(R.id.textView_menu_userName);

        // The maps are reset to empty. Until a page scroll or the profile reply fills them, the
        // copy handler builds an empty object.
        mParseStylesId = new HashMap<Integer, Integer>();
        mParseStylesColor = new HashMap<Integer, String>();

        initGcmService();

        userNameTextView.setOnClickListener(editNameOnClickListener);
        editNameImageView.setOnClickListener(editNameOnClickListener);
        // Asks for confirmation, then deletes the avatar at the current position.
        deleteImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mLBCustomDialog = new LBCustomDialog(ProfileActivity.this, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.delete_avatar,
                                getResources().getString(R.string.dialog_title_delete_avatar), getResources().getString(R.string.dialog_message_delete_avatar));
                        mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {
                            @Override
                            public void onCancelClick() {
                                if (mLBCustomDialog.isShowing()
                                        && mLBCustomDialog != null) {
                                    mLBCustomDialog.dismiss();
                                }
                            }

                            @Override
                            public void onRightClick(String text) {
                                if (mLBCustomDialog.isShowing()
                                        && mLBCustomDialog != null) {
                                    mLBCustomDialog.dismiss();
                                }

                                // The delete request is started, and the local list is shrunk
                                // through refreshAdapter straight away without waiting for the
                                // server reply. showView then re-evaluates the arrows and the copy
                                // and delete icons for the new count.
                                MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).deleteAvatar(Integer.toString(mAvatarsIDs.get(mProfilePosition))).execute();
                                int avatarsNumber = mProfileAvatarViewPagerAdapter.refreshAdapter(mProfilePosition, ACTION_DELETE, null, null, 0, null);
                                showView(avatarsNumber);
                            }
                        });
                        mLBCustomDialog.show();
                    }
                }
        );
        // Copies the avatar on the current page: its style maps are turned into a JSON object and
        // sent as a new avatar.
        copyImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Each entry is keyed by the part name LBAvatarPart gives for index i,
                        // with an "id" and a "color" value. A key that repeats replaces the
                        // earlier entry, as JSONObject.put does.
                        JSONObject categoryJsonObject = new JSONObject();
                        for (int i = 0; i < mParseStylesId.size(); i++) {
                            JSONObject itemJsonObject = new JSONObject();
                            int itemID = mParseStylesId.get(i);
                            String itemColor = mParseStylesColor.get(i);

                            try {
                                itemJsonObject.put("id", itemID);
                                itemJsonObject.put("color", itemColor);
                                categoryJsonObject.put(LBAvatarPart.getSvgPartNameWithBodyPart(i), itemJsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Example: "Bob" is sent as "Bob2". A name already at NAME_MAX_LENGTH is
                        // sent unchanged, so the copy keeps the same name.
                        String userName = mAvatarsNames.get(mProfilePosition);
                        if (userName.length() < NAME_MAX_LENGTH) {
                            userName = userName.concat("2");
                        }

                        // A final copy is needed because the anonymous reply handler captures it.
                        final String finalUserName = userName;

                        // When the server returns the new set id, the adapter inserts a copy that
                        // uses the current avatar's style entries, the new id and the new name.
                        // The avatar-default flag is then cleared.
                        MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).setOnSetAvatarReceivedListener(new MiniMeOAuthClientHelper.OnSetAvatarReceivedListener() {
                            @Override
                            public void OnSetAvatarReceived(int newSetId) {
                                int avatarsNumber = mProfileAvatarViewPagerAdapter.refreshAdapter(mProfilePosition,
                                        ACTION_COPY, mLBAvatarsIDs.get(mProfilePosition), mLBAvatarsColors.get(mProfilePosition),
                                        newSetId, finalUserName);
                                showView(avatarsNumber);

                                mApp.setAvatarDefaultFlag(false);
                            }
                        });
                        MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).setAvatar(categoryJsonObject, userName).execute();
                    }
                }
        );

        // Makes the first onResume run the full load. The menu, coin and store actions clear the
        // flag before leaving, so returning from them skips the reload.
        mApp.setUpdateAvatarsFlag(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A resume from the link goes to the avatar-selection mode and logs an analytics event.
        // Any other resume resets to the default layout.
        if (mApp.getFromMigmeLink()) {
            FlurryAgent.logEvent("Mood_Select_Avatar");
            changeMode(FROM_MIGME_MODE);
        } else {
            changeMode(DEFAULT_MODE);
        }

        if (profilePopupWindow != null && profilePopupWindow.isShowing()) {
            profilePopupWindow.dismiss();
        }

        // Only the profile chain depends on this flag. The store and gift calls further down run
        // regardless.
        if (mApp.getUpdateAvatarsFlag()) {
            MiniMeOAuthClientHelper.getInstance(this).setOnLBItemReceivedListener(new MiniMeOAuthClientHelper.OnLBItemReceivedListener() {
                @Override
                public void OnLBItemReceived(ArrayList<LBItem> itemList) {

                    // Each received item is written to the local table with local file paths built
                    // from the file name of its image and preview URLs under the app's images
                    // directory, with the status set to stable.
                    for (LBItem lbItemList : itemList) {
                        lbDataBaseController.addValuesIntoTable(lbItemList.getId(), lbItemList.getPrice(),
                                lbItemList.getPriority(), lbItemList.getUpdatedAt(), 0, lbItemList.getCategory(),
                                lbItemList.getName(),
                                "/data/data/com.calvofen.minime/images/" + LBUtil.retrieveSVGName(lbItemList.getImageUrl()),
                                lbItemList.getImageUrl(),
                                "/data/data/com.calvofen.minime/images/" + LBUtil.retrieveSVGName(lbItemList.getPreviewSVGUrl()),
                                lbItemList.getPreviewSVGUrl(),
                                LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.stable));
                    }

                    // Mark the received items as purchased
                    for (LBItem lbItemList : itemList) {
                        // Every received item not already marked bought is set to stable and
                        // purchased 1. An item with bought status keeps it.
                        LBDatabaseModel lbDatabaseModel = lbDataBaseController.queryDataByID(lbItemList.getId());

                        if (lbDatabaseModel.getStatus() != LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.bought)) {
                            HashMap<String, Integer> map = new HashMap<String, Integer>();
                            map.put("status", LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.stable));
                            map.put("purchased", 1);
                            lbDataBaseController.updateDataByID(lbItemList.getId(), map);
                        }
                    }

                    // Checks the files of the avatars loaded before this reply, skipping part ids
                    // of 0 or less. On the first resume the lists are still empty, so no pass runs
                    // and neededSync keeps its initial true; the first profile load therefore
                    // always goes through SaveSVGTask.
                    checkFiles:
                    for (int i = 0; i < mLBAvatarsIDs.size(); i++) {
                        HashMap<Integer, Integer> stylesId = LBUtil.parsingStylesId(i, mLBAvatarsIDs);
                        for (Map.Entry<Integer, Integer> entry : stylesId.entrySet()) {
                            if (entry.getValue() > 0) {
                                LBDatabaseModel lbDatabaseModel = lbDataBaseController.queryDataByID(entry.getValue());
                                // The first item with a missing file ends the check, so
                                // neededSync stays true when any item lacks its files.
                                neededSync = (!LBUtil.checkImageExist(lbDatabaseModel.getPath()) || !LBUtil.checkImageExist(lbDatabaseModel.getPreview_path()));
                                if (neededSync) {
                                    break checkFiles;
                                }
                            }
                        }
                    }

                    // Registered inside the items reply, so the profile is requested only after
                    // the item rows and the file check are done.
                    MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).setOnProfileReceivedListener(new MiniMeOAuthClientHelper.OnProfileReceivedListener() {
                        @Override
                        public void OnProfileReceived(String full_name, String credits, HashMap<Integer, Integer> parseStylesId,
                                                      HashMap<Integer, String> parseStylesColor, ArrayList<Integer> avatarsIDs,
                                                      ArrayList<String> avatarsNames, ArrayList<LBAvatarsID> lbAvatarsIDs,
                                                      ArrayList<LBAvatarsColor> lbAvatarsColors, Boolean miniMePlaceHolderFlag) {
                            // All the screen state is replaced from the reply, including the four
                            // parallel lists, which drop any earlier references.
                            mUserName = full_name;
                            mCredits = credits;
                            mParseStylesId = parseStylesId;
                            mParseStylesColor = parseStylesColor;
                            mAvatarsIDs = avatarsIDs;
                            mAvatarsNames = avatarsNames;
                            mLBAvatarsIDs = lbAvatarsIDs;
                            mLBAvatarsColors = lbAvatarsColors;
                            mMiniMePlaceHolderFlag = miniMePlaceHolderFlag;

                            // The two branches differ only in the first flag given to the avatar
                            // view, which follows the placeholder flag. The view is built and
                            // added to profileAvatarView once; later replies redraw it in place.
                            if (mMiniMePlaceHolderFlag) {

                                if (signInAvatarView == null) {

                                    // The view is built only when both maps are non-null.
                                    // Otherwise signInAvatarView stays null.
                                    if (mParseStylesId != null && mParseStylesColor != null) {
                                        signInAvatarView = new LBSignInAvatarView(ProfileActivity.this, true, false, mParseStylesId,
                                                mParseStylesColor, 0, 0);
                                    }

                                    profileAvatarView.addView(signInAvatarView);
                                } else {

                                    if (mParseStylesId != null && mParseStylesColor != null) {
                                        signInAvatarView.drawAvatar(true, false, mParseStylesId, mParseStylesColor, 0, 0);
                                    }
                                }
                            } else {
                                if (signInAvatarView == null) {

                                    if (mParseStylesId != null && mParseStylesColor != null) {
                                        signInAvatarView = new LBSignInAvatarView(ProfileActivity.this, false, false, mParseStylesId,
                                                mParseStylesColor, 0, 0);
                                    }

                                    profileAvatarView.addView(signInAvatarView);
                                } else {

                                    if (mParseStylesId != null && mParseStylesColor != null) {
                                        signInAvatarView.drawAvatar(false, false, mParseStylesId, mParseStylesColor, 0, 0);
                                    }
                                }
                            }

                            // The mood list is given the mood file names, the mood label, the
                            // avatar view and the update button, and keeps them for later replies.
                            if (mMoodAdapter == null) {
                                mMoodAdapter = new MoodAdapter(ProfileActivity.this, getResources().getStringArray(R.array.mood_file_name),
                                        moodTextView, signInAvatarView, updateMoodButton);
                                moodsListView.setAdapter(mMoodAdapter);
                            }

                            // Passes 1 to the database controller's PurchasedDataBaseItem. Logout
                            // passes 0 through the same wrapper.
                            UnlockPurchasedItem(1);

                            // Missing files mean a download on a pool thread before setupView;
                            // otherwise the view is built at once.
                            if (neededSync) {
                                new SaveSVGTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                setupView();
                            }
                        }
                    });
                    MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).getUserProfile().execute();
                }
            });
            // Starts the chain. Everything above runs only when this items reply arrives.
            MiniMeOAuthClientHelper.getInstance(this).getItems().execute();
        }

        // Shows the store's "new" marker when the saved store version differs from the server's,
        // or when the database reports a category status. The new version is saved first, so the
        // next resume shows the marker only through the category check.
        MiniMeOAuthClientHelper.getInstance(this).setOnStoreReceivedListener(new MiniMeOAuthClientHelper.OnStoreReceivedListener() {
            @Override
            public void OnStoreReceived(MiniMeOAuthClient.Store store) {

                if (mApp.getStoreVersion() != store.version || lbDataBaseController.getAllCategoryStatus()) {
                    mApp.setStoreVersion(store.version);
                    newImageView.setVisibility(View.VISIBLE);
                } else {
                    newImageView.setVisibility(View.GONE);
                }
            }
        });
        MiniMeOAuthClientHelper.getInstance(this).getStoreVersion().execute();

        // One count drives both the menu badge and the main badge. Zero hides both wrappers and
        // leaves their text as it was.
        MiniMeOAuthClientHelper.getInstance(this).setOnGiftReceivedListener(new MiniMeOAuthClientHelper.OnGiftReceivedListener() {
            @Override
            public void OnGiftReceived(ArrayList<InboxItem> inboxItems) {

                int inboxItemSize = inboxItems.size();

                if (inboxItemSize > 0) {
                    menuInboxBadgeWrapper.setVisibility(View.VISIBLE);
                    menuInboxBadgeText.setText(String.valueOf(inboxItemSize));
                    inboxBadgeWrapper.setVisibility(View.VISIBLE);
                    inboxBadgeText.setText(String.valueOf(inboxItemSize));
                } else {
                    menuInboxBadgeWrapper.setVisibility(View.GONE);
                    inboxBadgeWrapper.setVisibility(View.GONE);
                }
            }
        });
        MiniMeOAuthClientHelper.getInstance(this).getReceivedGifts(false).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings entry is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches clicks by view id for buttons on the main layout and inside the popup menu.
     */
    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.menu_button:
                // Clearing the update flag means that coming back from a screen opened through the
                // menu does not reload the profile.
                mApp.setUpdateAvatarsFlag(false);

                if (profilePopupWindow == null) {
                    // The popup is created on first use at half the root width and full screen
                    // height, pinned to the left. The background drawable lets an outside touch
                    // close it.
                    profilePopupWindow = new PopupWindow(profilePopupWindowView, profileView.getWidth() / 2, LBUtil.getScreenHeight(this));
                    profilePopupWindow.setBackgroundDrawable(new ColorDrawable());
                    profilePopupWindow.setOutsideTouchable(true);
                    profilePopupWindow.showAtLocation(profileView, Gravity.LEFT, 0, 0);
                } else {
                    profilePopupWindow.showAtLocation(profileView, Gravity.LEFT, 0, 0);
                }
                break;
            case R.id.coin_button:
            case R.id.add_coin_button:
                mApp.setUpdateAvatarsFlag(false);
                Intent coinIntent = new Intent(this, IABActivity.class);
                startActivity(coinIntent);
                break;
            case R.id.store_button:
                mApp.setUpdateAvatarsFlag(false);

                // Fetches every server item first. Only the reply opens StoreActivity, with the
                // current page's style maps as extras.
                MiniMeOAuthClientHelper.getInstance(this).setOnServerLBItemReceivedListener(new MiniMeOAuthClientHelper.OnServerLBItemReceivedListener() {
                    @Override
                    public void OnServerLBItemReceived() {
                        Intent intentStore = new Intent(ProfileActivity.this, StoreActivity.class);
                        intentStore.putExtra(PARSE_STYLES_ID_KEY, mParseStylesId);
                        intentStore.putExtra(PARSE_STYLES_COLOR_KEY, mParseStylesColor);
                        startActivity(intentStore);
                    }
                });
                MiniMeOAuthClientHelper.getInstance(this).getServerAllItems().execute();
                break;
            case R.id.button_create_new:
                // Twelve avatars is the limit: at that count the limit dialog is shown with the
                // lists and the avatar view instead of opening the editor.
                if (mLBAvatarsIDs.size() == 12) {
                    mLBLimitHitDialog = new LBLimitHitDialog(ProfileActivity.this, R.style.CustomDialogTheme, getString(R.string.dialog_title_limit_hint), getString(R.string.dialog_message_limit_hint), signInAvatarView, mAvatarsIDs, mAvatarsNames, mLBAvatarsIDs, mLBAvatarsColors);
                    mLBLimitHitDialog.show();
                } else {
                    // The editor is opened with id 0 and a default name. In the placeholder state
                    // the name is the bare user name; otherwise the next count is appended, so
                    // "Ann" with three avatars gives "Ann4".
                    mApp.setAvatarDefaultFlag(true);

                    Intent createNewIntent = new Intent(this, EditAvatarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", 0);
                    if (mMiniMePlaceHolderFlag) {
                        bundle.putString("name", mUserName);
                    } else {
                        bundle.putString("name", mUserName + (mLBAvatarsIDs.size() + 1));
                    }
                    createNewIntent.putExtras(bundle);
                    createNewIntent.putExtra(PARSE_STYLES_ID_KEY, mParseStylesId);
                    createNewIntent.putExtra(PARSE_STYLES_COLOR_KEY, mParseStylesColor);
                    startActivity(createNewIntent);
                }
                break;
            case R.id.mood_button:
                changeMode(MOOD_MODE);
                break;
            case R.id.update_mood_button:

                // When opened from the link, the avatar is shared and the screen returns to the
                // default mode. Otherwise the edited styles are saved and onResume is called
                // directly to reapply the mode and any pending reload.
                if (mApp.getFromMigmeLink()) {
                    shareAvatarToMigme();
                    changeMode(DEFAULT_MODE);
                } else {
                    saveAvatarJsonToServer();
                    onResume();
                }
                FlurryAgent.logEvent("Mood_Update_Mood");
                break;
            case R.id.pick_mood_button:
                changeMode(MOOD_MODE);
                FlurryAgent.logEvent("Mood_Select_Mood");
                break;
            case R.id.button_menu_faq:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MINIME_FAQ_URL));
                startActivity(browserIntent);
                break;
            case R.id.button_menu_like:
                // The page's app link is tried when the app is present. If no activity handles it,
                // or the app is absent, the web page opens instead.
                if (facebookIsInstalled()) {
                    try {
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MINIME_FACEBOOK_URL_WITH_ID));
                        startActivity(facebookIntent);
                    } catch (ActivityNotFoundException e) {
                        launchFacebookViaBrowser();
                    }
                } else {
                    launchFacebookViaBrowser();
                }
                break;
            case R.id.button_menu_inbox:
                Intent inboxIntent = new Intent(this, InboxActivity.class);
                startActivity(inboxIntent);
                break;
            case R.id.button_menu_feedback:
                // The "message/rfc822" type limits the chooser to mail apps. With none installed,
                // the failure toast is shown.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.mail_feedback)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_feedback_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mail_feedback_message));
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.mail_alert_title)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.mail_failure_alert_message),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_menu_logout:
                showExitConfirmation();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        if (mMode == MOOD_MODE) {

            if (mApp.getFromMigmeLink()) {
                changeMode(FROM_MIGME_MODE);
            } else {
                changeMode(DEFAULT_MODE);
            }
        } else {
            if (profilePopupWindow != null) {
                if (profilePopupWindow.isShowing()) {
                    profilePopupWindow.dismiss();
                } else {
                    minimiseApplication();
                }
            } else {
                minimiseApplication();
            }
        }
    }

    /**
     * After confirmation, the user is logged out: purchased items are locked with 0, the device
     * unregister request is started, the ids, tokens and link flag are cleared, the popup is
     * closed and the activity finishes. The unregister call is issued before the tokens are
     * cleared.
     */
    private void showExitConfirmation() {
        mLBCustomDialog = new LBCustomDialog(ProfileActivity.this, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.profile);
        mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {
            @Override
            public void onCancelClick() {
                if (mLBCustomDialog.isShowing()
                        && mLBCustomDialog != null) {
                    mLBCustomDialog.dismiss();
                }
            }

            @Override
            public void onRightClick(String text) {

                if (mLBCustomDialog.isShowing()
                        && mLBCustomDialog != null) {
                    mLBCustomDialog.dismiss();
                }

                mApp.setLoginMiniMe(false);
                UnlockPurchasedItem(0);
                lbDataBaseController.logoutPurchasedItem();
                MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).unregisterDeviceFromServer().execute();

                mApp.setMigmeUserID(null);
                mApp.setMiniMeAccessToken(null);
                mApp.setMiniMeRefreshToken(null);

                mApp.setFromMigmeLink(false);

                MiniMeOAuthClientHelper.getInstance(ProfileActivity.this).clearMiniMeAccesstoken();

                if (profilePopupWindow != null && profilePopupWindow.isShowing()) {
                    profilePopupWindow.dismiss();
                }

                finish();
            }
        });
        mLBCustomDialog.show();
    }

    /**
     * In the placeholder state, only the credits and the placeholder image are shown. Otherwise a
     * new adapter is bound and the header filled, with delete hidden at one avatar and copy hidden
     * at twelve.
     */
    public void setupView() {
        if (mMiniMePlaceHolderFlag) {
            creditsTextView.setText(mCredits);
            mProfileAvatarViewPager.setVisibility(View.INVISIBLE);
            copyImageView.setVisibility(View.INVISIBLE);
            deleteImageView.setVisibility(View.INVISIBLE);
            pageTextView.setVisibility(View.INVISIBLE);
            userNameTextView.setVisibility(View.INVISIBLE);
            editNameImageView.setVisibility(View.INVISIBLE);
            mPlaceHolderImageView.setVisibility(View.VISIBLE);
        } else {
            mProfileAvatarViewPager.setVisibility(View.VISIBLE);
            copyImageView.setVisibility(View.VISIBLE);
            pageTextView.setVisibility(View.VISIBLE);
            userNameTextView.setVisibility(View.VISIBLE);
            editNameImageView.setVisibility(View.VISIBLE);
            mPlaceHolderImageView.setVisibility(View.INVISIBLE);

            // A fresh adapter is built from the current lists on every call, so the pager always
            // reflects the latest profile.
            mProfileAvatarViewPagerAdapter = new ProfileAvatarViewPagerAdapter(ProfileActivity.this,
                    mMiniMePlaceHolderFlag, signInAvatarView, profileAvatarView,
                    mAvatarsIDs, mAvatarsNames, mLBAvatarsIDs, mLBAvatarsColors, mApp);
            mProfileAvatarViewPager.setAdapter(mProfileAvatarViewPagerAdapter);
            // The listener is added on each call, because setupView can run more than once while
            // the activity lives.
            mProfileAvatarViewPager.addOnPageChangeListener(profileAvatarChangeListener);

            if (mCredits != null && mAvatarsNames != null) {
                creditsTextView.setText(mCredits);
                // mProfilePosition keeps its value from before the reload, so this reads the name
                // at that index in the new list.
                userNameTextView.setText(mAvatarsNames.get(mProfilePosition));
                editNameImageView.setVisibility(View.VISIBLE);
                editNameImageView.setVisibility(View.VISIBLE);
                deleteImageView.setVisibility(View.VISIBLE);
                copyImageView.setVisibility(View.VISIBLE);
                pageTextView.setText((mProfilePosition + 1) + " / " + mLBAvatarsIDs.size());
                if (mAvatarsIDs.size() == 1) {
                    deleteImageView.setVisibility(View.GONE);
                }

                if (mAvatarsIDs.size() == 12) {
                    copyImageView.setVisibility(View.GONE);
                }

                showView(mLBAvatarsIDs.size());
                // Fills the user-name line inside the popup menu, which exists even when the popup
                // has not been shown.
                menuUserName.setText("ID: " + mUserName);
            }
        }
    }

    /**
     * Passes the flag through to the database controller: 1 after the profile loads, 0 on logout.
     */
    private void UnlockPurchasedItem(int value) {
        lbDataBaseController.PurchasedDataBaseItem(value);
    }

    private void initGcmService() {
        final GcmServiceManager gcmServiceManager = new GcmServiceManager(this);
        // The token is sent to the server when it is new or when the stored preference says it was
        // never synced. A failure is only logged.
        gcmServiceManager.registerIfNeeded(new GcmServiceManager.RegistrationCompleteListener() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                LBLog.v(TAG, String.format("This token first time to be registered : " + isNewRegistration));

                //Check whether the token was sent to server or not. If it has not be sent to server, re-trigger.
                boolean sentToken = Utils.getPreferences(ProfileActivity.this)
                        .getBoolean(MiniMeOAuthClientHelper.PREFS_GCM_TOKEN_SYNCED, false);
                if (isNewRegistration || !sentToken) {
                    gcmServiceManager.sendRegistrationIdToServer();
                }
            }

            @Override
            public void onFailed(String exception) {
                LBLog.v(TAG, "failed get GCM token : " + exception);
            }
        }, this, false);
    }

    private void minimiseApplication() {
        // After confirmation, a link session opens the linked app through its launch intent, or
        // its market page if it is not installed, and clears the link flag. Otherwise the home
        // screen is started, leaving this activity in the back stack.
        mLBCustomDialog = new LBCustomDialog(ProfileActivity.this, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.doubleChoice,
                getResources().getString(R.string.minimise_app_alert_title), getResources().getString(R.string.minimise_app_alert_message));
        mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {
            @Override
            public void onCancelClick() {
                if (mLBCustomDialog.isShowing()
                        && mLBCustomDialog != null) {
                    mLBCustomDialog.dismiss();
                }
            }

            @Override
            public void onRightClick(String text) {
                if (mLBCustomDialog.isShowing()
                        && mLBCustomDialog != null) {
                    mLBCustomDialog.dismiss();
                }

                if (mApp.getFromMigmeLink()) {
                    String migmePacketageName = "com.projectgoth";
                    Intent intent = getPackageManager().getLaunchIntentForPackage(migmePacketageName);

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Intent intentWithoutMigme = new Intent(Intent.ACTION_VIEW);
                        intentWithoutMigme.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentWithoutMigme.setData(Uri.parse("market://details?id=com.projectgoth"));
                        startActivity(intentWithoutMigme);
                    }
                    mApp.setFromMigmeLink(false);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            }
        });
        mLBCustomDialog.show();
    }

    private boolean facebookIsInstalled() {
        // GET_UNINSTALLED_PACKAGES also matches a package removed with its data kept. A
        // NameNotFoundException means not installed and returns false.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(FACEBOOK_PACKAGE_NAME, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void launchFacebookViaBrowser() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MINIME_FACEBOOK_URL));
        startActivity(browserIntent);
    }

    /**
     * Sets the arrows from the 1-based page and the count. Size 1 hides both; page 1 of 3 shows
     * only right; page 2 of 3 shows both; page 3 of 3 shows only left. A page beyond the size
     * leaves them as they were.
     */
    private void showView(int size) {
        int page = mProfilePosition + 1;
        if ((page == 1) && (size == 1)) {
            arrowLeftButton.setVisibility(View.INVISIBLE);
            arrowRightButton.setVisibility(View.INVISIBLE);
        } else if ((page == 1) && (page < size)) {
            arrowLeftButton.setVisibility(View.INVISIBLE);
            arrowRightButton.setVisibility(View.VISIBLE);
        } else if (page < size) {
            arrowLeftButton.setVisibility(View.VISIBLE);
            arrowRightButton.setVisibility(View.VISIBLE);
        } else if (page == size) {
            arrowLeftButton.setVisibility(View.VISIBLE);
            arrowRightButton.setVisibility(View.INVISIBLE);
        }

        // The copy icon follows the twelve-avatar limit and the delete icon follows the
        // single-avatar case. In the link mode, all editing controls are then hidden.
        if (size == 12) {
            copyImageView.setVisibility(View.GONE);
        } else {
            copyImageView.setVisibility(View.VISIBLE);
        }

        if (size == 1) {
            deleteImageView.setVisibility(View.GONE);
        } else {
            deleteImageView.setVisibility(View.VISIBLE);
        }

        if (mMode == FROM_MIGME_MODE) {
            copyImageView.setVisibility(View.GONE);
            deleteImageView.setVisibility(View.GONE);
            userNameTextView.setVisibility(View.GONE);
            editNameImageView.setVisibility(View.GONE);
        }
    }

    public void cancelLBLimitHitDialog() {

        if (mLBLimitHitDialog != null && mLBLimitHitDialog.isShowing()) {
            mLBLimitHitDialog.cancel();
        }
    }

    public void changeMode(int mode) {
        // Each case sets mMode and the visibility of every control it owns. The modes never stack,
        // so a switch fully replaces the previous layout.
        switch (mode) {
            case DEFAULT_MODE:
                mMode = DEFAULT_MODE;
                topView.setVisibility(View.VISIBLE);
                buttonCreateNew.setVisibility(View.VISIBLE);
                userNameTextView.setVisibility(View.VISIBLE);
                editNameImageView.setVisibility(View.VISIBLE);

                profileAvatarContaner.setVisibility(View.VISIBLE);
                // While in the placeholder state, the default layout keeps copy and delete
                // invisible because there is no real avatar to act on.
                copyImageView.setVisibility(mMiniMePlaceHolderFlag ? View.INVISIBLE : View.VISIBLE);
                deleteImageView.setVisibility(mMiniMePlaceHolderFlag ? View.INVISIBLE : View.VISIBLE);
                pageTextView.setVisibility(View.VISIBLE);
                editImageView.setVisibility(View.VISIBLE);

                menuTopView.setVisibility(View.INVISIBLE);
                profileAvatarView.setVisibility(View.INVISIBLE);
                moodsContainer.setVisibility(View.INVISIBLE);
                updateMoodButton.setVisibility(View.INVISIBLE);
                pickMoodButton.setVisibility(View.INVISIBLE);
                moodTextView.setVisibility(View.INVISIBLE);

                break;
            case MOOD_MODE:

                // This needs signInAvatarView, which is only created in the profile callback, so a
                // tap before the profile arrives is ignored. The view is redrawn with the styles of
                // the current pager position.
                if (signInAvatarView == null) {
                    break;
                }
                // The mood view is drawn with the styles of the current pager position, computed
                // fresh from the lists rather than taken from the cached maps.
                signInAvatarView.drawAvatar(false, false, LBUtil.parsingStylesId(mProfilePosition, mLBAvatarsIDs),
                        LBUtil.parsingStylesColor(mProfilePosition, mLBAvatarsColors), 0, 0);
                LBUtil.getBitmapFromView(signInAvatarView.getViewForSavingAvatar(false, LBUtil.parsingStylesId(mProfilePosition, mLBAvatarsIDs),
                        LBUtil.parsingStylesColor(mProfilePosition, mLBAvatarsColors), 0, 0), false);
                moodTextView.setVisibility(View.VISIBLE);
                moodTextView.setText(getResources().getString(R.string.mood_title));
                mMode = MOOD_MODE;

                topView.setVisibility(View.INVISIBLE);
                buttonCreateNew.setVisibility(View.INVISIBLE);
                userNameTextView.setVisibility(View.INVISIBLE);
                editNameImageView.setVisibility(View.INVISIBLE);
                profileAvatarContaner.setVisibility(View.INVISIBLE);
                copyImageView.setVisibility(View.INVISIBLE);
                deleteImageView.setVisibility(View.INVISIBLE);
                pageTextView.setVisibility(View.INVISIBLE);

                menuTopView.setVisibility(View.VISIBLE);
                profileAvatarView.setVisibility(View.VISIBLE);
                moodsContainer.setVisibility(View.VISIBLE);
                updateMoodButton.setVisibility(View.VISIBLE);
                // The update button is shown disabled each time mood mode is entered. It is handed
                // to MoodAdapter, which receives the button reference.
                updateMoodButton.setEnabled(false);
                pickMoodButton.setVisibility(View.INVISIBLE);
                editImageView.setVisibility(View.INVISIBLE);

                break;
            case FROM_MIGME_MODE:
                // Selection layout: the pager and page counter stay, editing controls are hidden,
                // and the pick-mood button and prompt text are shown.
                mMode = FROM_MIGME_MODE;

                topView.setVisibility(View.INVISIBLE);
                menuTopView.setVisibility(View.VISIBLE);
                buttonCreateNew.setVisibility(View.INVISIBLE);
                updateMoodButton.setVisibility(View.INVISIBLE);
                copyImageView.setVisibility(View.INVISIBLE);
                deleteImageView.setVisibility(View.INVISIBLE);
                pageTextView.setVisibility(View.VISIBLE);
                profileAvatarView.setVisibility(View.INVISIBLE);
                profileAvatarContaner.setVisibility(View.VISIBLE);
                moodsContainer.setVisibility(View.INVISIBLE);
                editImageView.setVisibility(View.INVISIBLE);
                userNameTextView.setVisibility(View.INVISIBLE);
                editNameImageView.setVisibility(View.INVISIBLE);

                pickMoodButton.setVisibility(View.VISIBLE);
                moodTextView.setVisibility(View.VISIBLE);
                moodTextView.setText(getString(R.string.select_avatar));
                break;
        }
    }

    /**
     * Builds the style object from the avatar view's current maps, keying each entry by the item's
     * category from the local database. It is sent with the current avatar's id and the name shown
     * in the label.
     */
    private void saveAvatarJsonToServer() {

        JSONObject categoryJsonObject = new JSONObject();

        for (int i = 0; i < signInAvatarView.getParseStylesId().size(); i++) {
            JSONObject itemJsonObject = new JSONObject();
            String selectedItemID = Integer.toString(signInAvatarView.getParseStylesId().get(i));
            // Each item id must have a database row, since its category is read from it. Two items
            // of one category leave only the later entry.
            String category = lbDataBaseController.queryDataByID(signInAvatarView.getParseStylesId().get(i)).getCategory();
            String selectedItemColor = signInAvatarView.getParseStylesColor().get(i);

            try {
                itemJsonObject.put("id", Integer.parseInt(selectedItemID));
                itemJsonObject.put("color", selectedItemColor);
                categoryJsonObject.put(category,
                        itemJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        MiniMeOAuthClientHelper.getInstance(this).updateAvatar(Integer.toString(mAvatarsIDs.get(mProfilePosition)), categoryJsonObject,
                userNameTextView.getText().toString()).execute();
    }

    /**
     * Renders the avatar view to a bitmap, encodes it as PNG and saves it through LBUtil. Returns
     * the saved path, or null when no bitmap could be made.
     */
    public String saveToGallery(Boolean showSaveSuccess) {
        Bitmap bitmap = LBUtil.getBitmapFromView(signInAvatarView.getViewForSavingAvatar(), false);
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 does not reduce image quality.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] avatarByteArray = bos.toByteArray();
        return LBUtil.saveImageToSDCard(avatarByteArray, this, showSaveSuccess);
    }

    private void shareAvatarToMigme() {
        if (mApp.getFromMigmeLink()) {
            // The gallery copy is made without a success message, and its returned path becomes
            // the image part of the share link.
            final String filePath = saveToGallery(false);
            // The ":message" token is replaced with the feeling string for the current mood, and
            // ":image" with a file URI of the saved picture.
            String uriString = String.format("migme://post/create?referrer=iloveminime&hashtag=iloveminime&message=:message&image=:image"
                    .replace(":message", getString(R.string.feeling, mMoodAdapter.getCurrentMood())).replace(":image",
                            "file://" + filePath));

            final Uri uri = Uri.parse(uriString);
            String migmePacketageName = "com.projectgoth";
            Intent intent = getPackageManager().getLaunchIntentForPackage(migmePacketageName);

            // When the linked app is installed, its launch intent is turned into a send action
            // carrying the link as data and stream. Otherwise its market page opens.
            if (intent != null) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setDataAndType(uri, "text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra("appLink", "{\"al:android:url\":\"minime://link/migme\",\"al:android:app_name\":\"Minime\",\"al:android:package\":\"com.lovebyte.minime\",\"al:web:url\":\"http://mig.me/search/posts/?query=minime\"}");
                startActivity(intent);
            } else {
                Intent intentWithoutMigme = new Intent(Intent.ACTION_VIEW);
                intentWithoutMigme.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentWithoutMigme.setData(Uri.parse("market://details?id=com.projectgoth"));
                startActivity(intentWithoutMigme);
            }
        } else {
            // Without the link flag, nothing is shared and the market page opens directly.
            Intent intentWithoutMigme = new Intent(Intent.ACTION_VIEW);
            intentWithoutMigme.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentWithoutMigme.setData(Uri.parse("market://details?id=com.projectgoth"));
            startActivity(intentWithoutMigme);
        }
    }

    /**
     * Downloads every part image and preview of every avatar on a pool thread while clicks are
     * blocked and a progress dialog shows, then builds the view. THREAD_POOL_EXECUTOR keeps it
     * from queueing behind other serial AsyncTasks.
     */
    class SaveSVGTask extends AsyncTask<String, Integer, Boolean> {
        private LBProgressDialog syncDialog;

        public SaveSVGTask() {
            // This dialog is replaced in onPreExecute by the one LBProgressDialog.show returns.
            // Only that second dialog is the one dismissed later.
            syncDialog = new LBProgressDialog(ProfileActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clicks on the avatar area and on create-new are blocked until onPostExecute
            // re-enables them.
            profileAvatarView.setClickable(false);
            buttonCreateNew.setClickable(false);
            syncDialog = LBProgressDialog.show(ProfileActivity.this, "", getResources().getString(R.string.item_loading));
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Part ids of 0 or less are skipped, as in the file check in onResume. Each remaining
            // part downloads both its main and its preview SVG.
            for (int i = 0; i < mLBAvatarsIDs.size(); i++) {
                HashMap<Integer, Integer> stylesId = LBUtil.parsingStylesId(i, mLBAvatarsIDs);
                for (Map.Entry<Integer, Integer> entry : stylesId.entrySet()) {
                    if (entry.getValue() > 0) {
                        LBDatabaseModel lbDatabaseModel = lbDataBaseController.queryDataByID(entry.getValue());
                        LBUtil.downloadAndSaveSVG(lbDatabaseModel.getUrl());
                        LBUtil.downloadAndSaveSVG(lbDatabaseModel.getPreview_url());
                    }
                }
            }

            // The result is always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // setupView runs on the UI thread after all downloads have returned, so the adapter
            // can find the local files.
            setupView();

            profileAvatarView.setClickable(true);
            buttonCreateNew.setClickable(true);

            // The dialog is dismissed only while the activity is not finishing, and any exception
            // from dismissing is ignored. The reference is cleared either way.
            if (!ProfileActivity.this.isFinishing()) {
                try {
                    if (syncDialog != null && syncDialog.isShowing()) {
                        syncDialog.dismiss();
                    }
                } catch (final IllegalArgumentException e) {

                } catch (final Exception e) {

                } finally {
                    syncDialog = null;
                }
            }
        }
    }

}
