/*
 * Shows the finished avatar and exports it to the gallery, a device contact, Facebook, migme, or
 * the profile-photo service reached through getCalvoFenClient. fullBodyFlag decides whether the
 * full-body or half-body bitmap is exported. Buttons and a context menu lead to the same export
 * methods. Steps that need a login start another activity with a request code, and
 * onActivityResult resumes the matching step only on RESULT_OK. The bitmaps live in the shared
 * application object mApp, which onSaveInstanceState and onCreate refill when the activity is
 * recreated. Facebook sharing runs through one CallbackManager, and pendingAction holds a post
 * that must wait for a permission login.
 */
package com.calvofen.minime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.calvofen.minime.client.CalvoFenClient;
import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.custom.LBProgressDialog;
import com.calvofen.minime.custom.LBShareDialog;
import com.calvofen.minime.fragment.MigmePostDialogFragment;
import com.calvofen.minime.migme.MIGPostMultipart;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SaveAvatarActivity extends LBActivity {
    private static final String TAG = "SaveAvatarActivity";
    /**
     * Request codes pair each startActivityForResult call with its branch in onActivityResult, so
     * they must stay distinct; for example 4001 resumes a migme post while 5001 resumes a migme
     * profile upload.
     */
    private static final int POST_REQUEST_CODE = 4001;
    private static final int SET_PROFILE_REQUEST_CODE = 5001;
    private static final int REQUEST_CODE_LOGIN_TO_CALVOFEN = 2001;
    private static final int PICK_CONTACT_REQUEST = 3001;

    /**
     * Permission that facebookPostPhoto asks for when neither the share dialog nor an existing
     * grant allows posting; hasPublishPermission checks the same literal.
     */
    private static final String PERMISSION = "publish_actions";
    /**
     * Both endpoints share one base read from the system property migme.api.url, falling back to
     * the built-in default, so setting that property moves the post and the picture upload
     * together; the value is read once, when the class loads.
     */
    private static final String MIGME_MINIBLOG_API_URL = System.getProperty("migme.api.url", "https://mig.me/datasvc/API") + "/post/create";
    private static final String MIGME_PROFILE_UPLOAD_API_URL = System.getProperty("migme.api.url", "https://mig.me/datasvc/API") + "/user/picture/upload";

    private ImageView imageViewSavedAvatar;
    private ImageButton halfBodyImageButton;
    private ImageButton fullBodyImageButton;
    /**
     * Set by updateProfilePhotoToCalvofen and dismissed from its Retrofit callbacks after that
     * method has returned.
     */
    private ProgressDialog progressDialog;
    /**
     * Created on the first successful return from the migme login for posting and reused
     * afterwards; uploadAvatarToMigme dismisses it when a post completes.
     */
    private MigmePostDialogFragment migmePostDialogFragment;

    /**
     * One CallbackManager serves both the share dialog and the login manager; onActivityResult
     * forwards results to it so their Facebook callbacks fire.
     */
    private CallbackManager mCallback;
    private ShareDialog shareDialog;
    /**
     * Computed once in onCreate; facebookPostPhoto reads it to decide whether the native share
     * dialog is used.
     */
    private boolean canPresentShareDialogWithPhotos;
    /**
     * Replaced by a new dialog on every chooser button press; the listeners read this field, so
     * they act on the dialog created most recently.
     */
    private LBShareDialog mLBShareDialog;
    private LBCustomDialog mLBCustomDialog;

    /**
     * Holds a Facebook post interrupted by a permission login; while it is NONE the login cancel
     * and error callbacks do nothing.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Chooses between the full-body and the half-body bitmap for every export path: gallery,
     * contacts, Facebook, migme and CalvoFen uploads. It is static, so all instances share it;
     * onCreate sets it back to the full body, which the preview and the layout's buttons show.
     */
    public static Boolean fullBodyFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the full-body bitmap saved by onSaveInstanceState back into mApp before
        // getSavedAvatar is read further down, so a recreated activity shows the same image.
        if (savedInstanceState != null) {
            Bitmap bitmap = savedInstanceState.getParcelable("bitmap");
            mApp.setSavedAvatar(bitmap);
        }

        // Initialize the SDK before any other Facebook operations.

        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created before shareDialog and LoginManager register against it, since both
        // registrations need this instance.
        mCallback = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(mCallback, shareCallback);

        setContentView(R.layout.activity_save_avatar);

        LoginManager.getInstance().registerCallback(mCallback,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // After a successful login, retries whatever facebookPostPhoto postponed;
                        // when pendingAction is NONE nothing is retried.
                        handlePendingAction();
                    }

                    @Override
                    public void onCancel() {
                        // Shows the alert only when a post was waiting for this login, then drops
                        // that post so a later login does not retry it.
                        if (pendingAction == PendingAction.NONE) return;
                        showAlert();
                        pendingAction = PendingAction.NONE;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (pendingAction == PendingAction.NONE) return;
                        // Only authorization failures show the alert and clear the pending post;
                        // other errors leave pendingAction set, so a later successful login still
                        // retries it.
                        if (exception instanceof FacebookAuthorizationException) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                    }

                    private void showAlert() {
                        new AlertDialog.Builder(SaveAvatarActivity.this)
                                .setTitle(R.string.cancelled)
                                .setMessage(R.string.permission_not_granted)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
        );

        // If the share dialog cannot show photos, facebookPostPhoto falls back to a direct API
        // share or a permission login.
        canPresentShareDialogWithPhotos = ShareDialog.canShow(
                SharePhotoContent.class);

        imageViewSavedAvatar = (ImageView) findViewById(R.id.image_view_saved_avatar);
        RelativeLayout imageViewSavedAvatarContainer = (RelativeLayout) findViewById(R.id.image_view_saved_avatar_container);
        halfBodyImageButton = (ImageButton) findViewById(R.id.halfbody_button);
        fullBodyImageButton = (ImageButton) findViewById(R.id.fullbody_button);

        // The preview starts on the full-body image, which matches the flag reset below.
        Bitmap bitmap = mApp.getSavedAvatar();

        imageViewSavedAvatar.setImageBitmap(bitmap);
        fullBodyFlag = true;
        // Tilts only the preview container, by seven degrees counterclockwise; the exported
        // bitmaps are not rotated.
        imageViewSavedAvatarContainer.setRotation(-7.0f);

        Button shareWithFriends = (Button) findViewById(R.id.button_share_with_friends);
        shareWithFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("SHARE_WITH_FRIENDS");
                // A fresh chooser on each press: the left button shares to Facebook and the right
                // one to migme, the same actions as the share context menu.
                mLBShareDialog = new LBShareDialog(SaveAvatarActivity.this, R.style.CustomDialogTheme, LBUtil.CustomDialogCategory.share_with_friends,
                        getResources().getString(R.string.share_with_friends_dialog_title), getResources().getString(R.string.share_with_friends_dialog_left), getResources().getString(R.string.share_with_friends_dialog_right));
                mLBShareDialog.setDialogClickListener(new LBShareDialog.DialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        if (mLBShareDialog.isShowing() && mLBShareDialog != null) {
                            mLBShareDialog.dismiss();
                        }

                        FlurryAgent.logEvent("SHARE_TO_FACEBOOK");
                        facebookPostPhoto();
                    }

                    @Override
                    public void onRightClick() {
                        if (mLBShareDialog.isShowing() && mLBShareDialog != null) {
                            mLBShareDialog.dismiss();
                        }

                        FlurryAgent.logEvent("SHARE_TO_MIGME");
                        shareAvatarToMigme();
                    }
                });
                mLBShareDialog.show();
            }
        });


        Button setAsProfilePic = (Button) findViewById(R.id.button_use_as_profile_pic);
        setAsProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("USE_AS_PROFILE_PIC");
                // Same pattern for the profile chooser: the left button goes to saveToCalvofen and
                // the right one to saveToMigme, matching the save context menu.
                mLBShareDialog = new LBShareDialog(SaveAvatarActivity.this, R.style.CustomDialogTheme, LBUtil.CustomDialogCategory.use_as_profile_pic,
                        getResources().getString(R.string.save_as_profile_dialog_title), getResources().getString(R.string.save_as_profile_dialog_left), getResources().getString(R.string.save_as_profile_dialog_right));
                mLBShareDialog.setDialogClickListener(new LBShareDialog.DialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        if (mLBShareDialog.isShowing() && mLBShareDialog != null) {
                            mLBShareDialog.dismiss();
                        }

                        FlurryAgent.logEvent("SAVE_TO_CALVOFEN");
                        saveToCalvofen();
                    }

                    @Override
                    public void onRightClick() {
                        if (mLBShareDialog.isShowing() && mLBShareDialog != null) {
                            mLBShareDialog.dismiss();
                        }

                        FlurryAgent.logEvent("SAVE_TO_MIGME");
                        saveToMigme();
                    }
                });
                mLBShareDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores only the full-body bitmap; the half-body image is not put in the bundle.
        outState.putParcelable("bitmap", mApp.getSavedAvatar());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Picks the menu by the view it was opened for; any other view gets no items from here.
        switch (view.getId()) {
            case R.id.button_share_with_friends:
                inflater.inflate(R.menu.menu_share_avatar, menu);
                break;
            case R.id.button_use_as_profile_pic:
                inflater.inflate(R.menu.menu_save_avatar, menu);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each item runs the same method as the matching chooser button and returns true to mark
        // the selection handled; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.share_to_facebook:
                FlurryAgent.logEvent("SHARE_TO_FACEBOOK");
                facebookPostPhoto();
                break;

            case R.id.share_to_migme:
                FlurryAgent.logEvent("SHARE_TO_MIGME");
                shareAvatarToMigme();
                break;

            case R.id.save_to_migme:
                FlurryAgent.logEvent("SAVE_TO_MIGME");
                saveToMigme();
                break;

            case R.id.save_to_calvofen:
                FlurryAgent.logEvent("SAVE_TO_CALVOFEN");
                saveToCalvofen();
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the back, gallery, body toggle and contact buttons by view id; ids not listed are
     * ignored.
     */
    public void onClickHandler(View v) {
        Bitmap bitmap;
        switch (v.getId()) {
            case R.id.back_button:
                LBLog.v(TAG, "button back");
                // Clears the avatar held in mApp before leaving this screen.
                mApp.clearSavedAvatar();
                onBackPressed();
                break;
            case R.id.button_save_to_gallery:
                LBLog.v(TAG, "button save to gallery");
                FlurryAgent.logEvent("SAVE_TO_PHONE");
                saveToGallery(true);
                break;
            // Switches the preview and every later export to the half-body image, swaps the two
            // button colours, and sets fullBodyFlag false, which every export method reads.
            case R.id.halfbody_button:
                bitmap = mApp.getHalfBodySavedAvatar();
                imageViewSavedAvatar.setImageBitmap(bitmap);
                halfBodyImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.halfbodygreen));
                fullBodyImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullbodyorange));
                fullBodyFlag = false;
                break;
            // Reverse of the half-body case: restores the full-body preview, colours and flag.
            case R.id.fullbody_button:
                bitmap = mApp.getSavedAvatar();
                imageViewSavedAvatar.setImageBitmap(bitmap);
                halfBodyImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.halfbodyorange));
                fullBodyImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullbodygreen));
                fullBodyFlag = true;
                break;
            case R.id.button_assign_to_contact:
                LBLog.v(TAG, "button assign to contact");
                FlurryAgent.logEvent("SAVE_TO_CONTACTS");
                // The picked contact's URI comes back through onActivityResult under
                // PICK_CONTACT_REQUEST and is passed to updateContactPhoto.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);
                break;
        }
    }

    /**
     * Writes the selected bitmap as PNG through LBUtil.saveImageToSDCard and returns the path that
     * call gives back, or null when mApp holds no bitmap. showToast is passed through, and
     * shareAvatarToMigme passes false because it only needs the file. The progress dialog is shown
     * and dismissed on the calling thread within this one call.
     */
    public String saveToGallery(Boolean showToast) {
        ProgressDialog savingDialog = ProgressDialog.show(this, getResources().getString(R.string.photo_saving), getResources().getString(R.string.photo_saving));
        Bitmap photo = null;
        if (fullBodyFlag) {
            photo = mApp.getSavedAvatar();
        } else {
            photo = mApp.getHalfBodySavedAvatar();
        }
        String filePath = null;

        if (photo != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value 0 and the image is
            // stored in full.
            photo.compress(Bitmap.CompressFormat.PNG, 0, bytes);
            filePath = LBUtil.saveImageToSDCard(bytes.toByteArray(), this, showToast);
            // Any exception from dismiss is swallowed, so the path of the file that was already
            // saved is still returned.
            if (null != savingDialog && savingDialog.isShowing()) {
                try {
                    savingDialog.dismiss();
                } catch (final Exception ignore) {
                }
            }
        } else {
            savingDialog.dismiss();
        }
        return filePath;
    }

    private void shareAvatarToMigme() {
        // When the app was opened from a migme link, the image is saved locally and handed to the
        // external app. Otherwise a migme login runs first, and its result opens the post dialog.
        if (mApp.getFromMigmeLink()) {
            String path = saveToGallery(false);
            String migmePostAdditionalParamer = "migme://post/create?referrer=iloveminime&hashtag=iloveminime&message=:message&image=:image";
            migmePostAdditionalParamer = migmePostAdditionalParamer.replace(":message", getString(R.string.share_to_friend_message_without_tag));
            migmePostAdditionalParamer = String.format(migmePostAdditionalParamer.replace(":image", "file://" + path));
            final String packageName = "com.projectgoth";
            Uri uri = Uri.parse(migmePostAdditionalParamer);
            // Returns null when that package is not installed, which sends the user to its store
            // listing instead.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setAction(Intent.ACTION_SEND);
                intent.setDataAndType(uri, "text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Adds a fixed JSON string under the appLink extra, next to the post URI.
                intent.putExtra("appLink", "{\"al:android:url\":\"minime://link/migme\",\"al:android:app_name\":\"Minime\",\"al:android:package\":\"com.lovebyte.minime\",\"al:web:url\":\"http://mig.me/search/posts/?query=minime\"}");
                startActivity(intent);
            } else {
                Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                updateIntent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(updateIntent);
            }
        } else {
            // A RESULT_OK return under POST_REQUEST_CODE shows MigmePostDialogFragment from
            // onActivityResult.
            Bundle bundle = new Bundle();
            bundle.putInt("action", LoginMigmeActivity.post_photo);
            Intent i = new Intent(SaveAvatarActivity.this, LoginMigmeActivity.class);
            i.putExtras(bundle);
            startActivityForResult(i, POST_REQUEST_CODE);
        }
    }

    /**
     * Posts the selected image with hashtag as the post body. The bitmap is written to the cache
     * directory and the post fields are turned into JSON. MIGPostMultipart sends both, with the
     * stored migme access token, to the post endpoint. Both callbacks switch to the UI thread with
     * runOnUiThread before touching dialogs or showing a Toast.
     */
    public void uploadAvatarToMigme(String hashtag) {

        // Held in a final local so the anonymous callback can reach it; each call gets its own
        // dialog.
        final LBProgressDialog progressDialog = LBProgressDialog.show(this, "", getString(R.string.uploading_photo));

        File uploadImage = null;
        if (fullBodyFlag) {
            uploadImage = LBUtil.saveImageToCacheDir(SaveAvatarActivity.this, mApp.getSavedAvatar());
        } else {
            uploadImage = LBUtil.saveImageToCacheDir(SaveAvatarActivity.this, mApp.getHalfBodySavedAvatar());
        }
        JSONObject jsonObject = new JSONObject();

        try {
            // Only body changes from call to call; the other fields are the same fixed values on
            // every post.
            jsonObject.put("body", hashtag);
            jsonObject.put("privacy", 0);
            jsonObject.put("reply_permission", 0);
            jsonObject.put("originality", 1);
            jsonObject.put("_version", "1.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsondata = jsonObject.toString();

        MIGPostMultipart.MIGPostCallback callback = new MIGPostMultipart.MIGPostCallback() {
            @Override
            public void onComplete() {
                LBLog.v(TAG, "uploadPhoto to migme success");
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        // On success the post dialog fragment is closed as well; the failure path
                        // below leaves it open and dismisses only the progress dialog.
                        migmePostDialogFragment.dismiss();
                        Toast.makeText(SaveAvatarActivity.this, R.string.saved_to_migme, Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void onFailure(String error) {
                LBLog.v(TAG, "uploadPhoto to migme failure");
                // Builds the Toast text from the localized error word, a service tag and the
                // message passed in by MIGPostMultipart.
                final String alertMessage = SaveAvatarActivity.this.getString(R.string.error) + " MIGME: " + error;

                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(SaveAvatarActivity.this, alertMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // Results come back only through callback; this method returns right after handing over
        // the request.
        MIGPostMultipart uploadFileTo = new MIGPostMultipart(jsondata, uploadImage, mApp.getMigmeAccessToken(), callback);
        uploadFileTo.execute(MIGME_MINIBLOG_API_URL);
    }

    /**
     * Save to calvofen
     */
    private void saveToCalvofen() {
        // A null auth token means no login yet. The login activity runs, and on RESULT_OK
        // onActivityResult shows the same confirmation the logged-in path shows directly.
        if (mApp.getAuthToken() == null) {
            Intent i = new Intent(SaveAvatarActivity.this, LoginCalvofenActivity.class);
            startActivityForResult(i, REQUEST_CODE_LOGIN_TO_CALVOFEN);
        } else {
            showShareToCalvofenConfirmation();
        }
    }

    private void updateProfilePhotoToCalvofen() {
        // Indeterminate and not cancelable, so the user waits until one of the Retrofit callbacks
        // dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.uploading_photo), true, false);

        File imageFile = null;
        if (fullBodyFlag) {
            imageFile = LBUtil.saveImageToCacheDir(SaveAvatarActivity.this, mApp.getSavedAvatar());
        } else {
            imageFile = LBUtil.saveImageToCacheDir(SaveAvatarActivity.this, mApp.getHalfBodySavedAvatar());
        }
        // Sends the cache file as image/png with the stored auth token. Retrofit 1 runs
        // asynchronous callbacks on the Android main thread, so they touch the dialog and the
        // Toast directly, without runOnUiThread.
        TypedFile photo = new TypedFile("image/png", imageFile);
        mApp.getCalvoFenClient().getProfilePhotoService().updateProfilePhoto(mApp.getAuthToken(), photo, new retrofit.Callback<CalvoFenClient.UpdatedPhotoUrl>() {
            @Override
            public void success(CalvoFenClient.UpdatedPhotoUrl url, Response response) {
                LBLog.v(TAG, "saved to calvofen");
                progressDialog.dismiss();
                Toast.makeText(SaveAvatarActivity.this, R.string.saved_to_calvofen, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                LBLog.v(TAG, "updateProfilePhoto RetrofitError = " + error);
                progressDialog.dismiss();
                final String alertMessage = SaveAvatarActivity.this.getString(R.string.error) + ": " + error.getLocalizedMessage();
                Toast.makeText(SaveAvatarActivity.this, alertMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks before replacing the profile photo: Yes starts updateProfilePhotoToCalvofen, and No
     * only closes the dialog.
     */
    private void showShareToCalvofenConfirmation() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.save_to_calvofen_title));
        alertDialog.setMessage(getString(R.string.save_to_calvofen_message));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LBLog.v(TAG, "save to calvofen");
                        updateProfilePhotoToCalvofen();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Update profile photo to migme
     */
    public void updateProfilePhotoToMigme() {
        // Same upload pattern as uploadAvatarToMigme, but sent to the picture endpoint with
        // saveToScrapbook false and setToDisplayPicture true. On success it dismisses only its own
        // progress dialog.
        final LBProgressDialog progressDialog = LBProgressDialog.show(this, "", getString(R.string.uploading_photo));
        File uploadImage = null;
        if (fullBodyFlag) {
            uploadImage = LBUtil.saveImageToCacheDir(SaveAvatarActivity.this, mApp.getSavedAvatar());
        } else {
            uploadImage = LBUtil.saveImageToCacheDir(SaveAvatarActivity.this, mApp.getHalfBodySavedAvatar());
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("saveToScrapbook", false);
            jsonObject.put("setToDisplayPicture", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsondata = jsonObject.toString();

        MIGPostMultipart.MIGPostCallback callback = new MIGPostMultipart.MIGPostCallback() {
            @Override
            public void onComplete() {
                LBLog.v(TAG, "update Profile Photo to migme success");
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(SaveAvatarActivity.this, R.string.saved_to_migme, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                LBLog.v(TAG, "update Profile to migme failure");
                final String alertMessage = SaveAvatarActivity.this.getString(R.string.error) + " MIGME: " + error;

                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(SaveAvatarActivity.this, alertMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        MIGPostMultipart uploadFileTo = new MIGPostMultipart(jsondata, uploadImage, mApp.getMigmeAccessToken(), callback);
        uploadFileTo.execute(MIGME_PROFILE_UPLOAD_API_URL);

    }

    /**
     * Save to migme
     */
    private void saveToMigme() {
        // Always goes through the migme login with action set_profile, with no token check first,
        // unlike saveToCalvofen; the upload itself starts from onActivityResult on RESULT_OK.
        Bundle bundle = new Bundle();
        bundle.putInt("action", LoginMigmeActivity.set_profile);
        Intent i = new Intent(SaveAvatarActivity.this, LoginMigmeActivity.class);
        i.putExtras(bundle);
        startActivityForResult(i, SET_PROFILE_REQUEST_CODE);
    }

    /**
     * OK clears the avatar in mApp, returns RESULT_OK with an empty intent and finishes; Cancel
     * only closes the dialog.
     */
    private void showExitConfirmation() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.exit_editing_title));
        alertDialog.setMessage(getString(R.string.exit_editing_message));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mApp.clearSavedAvatar();
                        Intent i = new Intent();
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch, the Facebook forward included, runs only for RESULT_OK, so a cancelled
        // login or contact pick has no effect here.
        if (resultCode == RESULT_OK) {
            // Hands the result to the Facebook CallbackManager first, which fires a share or login
            // callback only for a request code it registered; this class's own codes are handled
            // by the switch.
            mCallback.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case PICK_CONTACT_REQUEST:
                    updateContactPhoto(data);
                    break;
                case POST_REQUEST_CODE:
                    // Created once and reused for later posts; uploadAvatarToMigme dismisses this
                    // same instance on success.
                    if (migmePostDialogFragment == null) {
                        migmePostDialogFragment = MigmePostDialogFragment.newInstance();
                    }
                    migmePostDialogFragment.show(getFragmentManager(), "dialog");
                    break;
                case REQUEST_CODE_LOGIN_TO_CALVOFEN:
                    showShareToCalvofenConfirmation();
                    break;
                case SET_PROFILE_REQUEST_CODE:
                    LBLog.v(TAG, "save to migme");
                    updateProfilePhotoToMigme();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the contact id from the picked URI and looks up one of that contact's raw contacts. It
     * then inserts a photo data row with the PNG bytes of the selected image, marked super primary
     * as the contact's default row of that kind. Any exception ends in the failure Toast. A
     * contact cursor with no rows shows no Toast at all.
     */
    public void updateContactPhoto(Intent data) {
        ContentResolver cr = getContentResolver();
        Uri uri = data.getData();

        Cursor cur = null;
        try {
            cur = cr.query(uri, null, null, null, null);
            if (cur.moveToFirst()) {
                String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                // The photo row belongs to one of the contact's raw contacts.
                Cursor rawCur = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                        ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId}, null);
                // Takes the first raw contact returned, so a contact joined from several accounts
                // gets the photo on that one raw contact only.
                rawCur.moveToFirst();
                String id = rawCur.getString(0);
                rawCur.close();
                Bitmap photo = null;
                if (fullBodyFlag) {
                    photo = mApp.getSavedAvatar();
                } else {
                    photo = mApp.getHalfBodySavedAvatar();
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byte[] photoBytes = stream.toByteArray();

                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
                values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

                // Adds a new data row rather than updating an existing photo row.
                cr.insert(ContactsContract.Data.CONTENT_URI, values);
                Toast.makeText(SaveAvatarActivity.this, R.string.add_to_contacts_success_message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LBLog.v(TAG, "updateContactPhoto failed = " + e.toString());
            Toast.makeText(SaveAvatarActivity.this, R.string.add_to_contacts_failure_message, Toast.LENGTH_SHORT).show();
        } finally {
            // Closes the contact cursor on every path, including after an exception.
            if (cur != null) {
                cur.close();
            }
        }
    }

    /************************************ Start Facebook related *****************************************/

    private enum PendingAction {
        /**
         * NONE: nothing to resume. POST_PHOTO: facebookPostPhoto is waiting for the publish
         * permission login to finish.
         */
        NONE,
        POST_PHOTO
    }

    /**
     * Initialized with the instance, before onCreate runs, so the registerCallback call in
     * onCreate and ShareApi.share both get a non-null callback.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            LBLog.v(TAG, "Facebook sharing canceled.");
        }

        @Override
        public void onError(FacebookException error) {
            LBLog.v(TAG, "Facebook sharing error " + String.format("Error: %s", error.toString()));
            String title = getString(R.string.error);
            String alertMessage = error.getMessage();
            // Shows the SDK's error message in a single-choice custom dialog; a cancel is only
            // logged.
            showResult(title, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            LBLog.v(TAG, "Facebook sharing success!");
            // A null post id gives no Toast, although the success line is still logged.
            if (result.getPostId() != null) {
                Toast.makeText(SaveAvatarActivity.this, R.string.share_to_facebook_success, Toast.LENGTH_LONG).show();
            }
        }

        private void showResult(String title, String alertMessage) {
            // Creates a new dialog for each error; both of its listener methods only dismiss it.
            mLBCustomDialog = new LBCustomDialog(SaveAvatarActivity.this, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.singleChoice,
                    title, alertMessage);
            mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {

                @Override
                public void onCancelClick() {
                    if (mLBCustomDialog.isShowing() && mLBCustomDialog != null) {
                        mLBCustomDialog.dismiss();
                    }
                }

                @Override
                public void onRightClick(String msg) {
                    if (mLBCustomDialog.isShowing() && mLBCustomDialog != null) {
                        mLBCustomDialog.dismiss();
                    }
                }
            });
            mLBCustomDialog.show();
        }
    };


    private void handlePendingAction() {
        // Save to facebook
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;
        // Only POST_PHOTO triggers a retry; NONE falls through to the default case.
        switch (previouslyPendingAction) {
            case POST_PHOTO:
                facebookPostPhoto();
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the selected bitmap in a one-photo SharePhotoContent and picks a route. The native
     * share dialog is used when it can show photos. Otherwise ShareApi posts directly when the
     * current token holds publish_actions. Otherwise the post is marked POST_PHOTO and the
     * permission is requested. Example: with no dialog support and no grant, login runs and
     * onSuccess calls handlePendingAction. That clears the flag and calls this method again, which
     * takes the ShareApi route once the grant is present.
     */
    public void facebookPostPhoto() {

        Bitmap avatarPhoto = null;
        if (fullBodyFlag) {
            avatarPhoto = mApp.getSavedAvatar();
        } else {
            avatarPhoto = mApp.getHalfBodySavedAvatar();
        }


        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(avatarPhoto)
                .build();
        ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
        photos.add(photo);
        SharePhotoContent content = new SharePhotoContent.Builder()
                .setPhotos(photos)
                .build();

        if (canPresentShareDialogWithPhotos) {
            shareDialog.show(content);
        } else if (hasPublishPermission()) {
            // Otherwise we do the basic share.
            ShareApi.share(content, shareCallback);
        } else {
            pendingAction = PendingAction.POST_PHOTO;
            // We need to get new permissions, then complete the action when we get called back.
            LoginManager.getInstance().logInWithPublishPermissions(
                    this,
                    Arrays.asList(PERMISSION));
        }
    }

    /**
     * True only when a current token exists and its granted permissions include the permission
     * named by PERMISSION.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /************************************ Stop Facebook related *****************************************/
}
