/*
 * Shows one store item passed in the launching intent, with an optional preview bitmap, a
 * downloaded style image and the price, and lets the user buy it with credits. onCreate reads the
 * item and starts the image download. onResume asks the profile helper for the user's profile, and
 * its listener stores the credit count and then refreshes the credit label and bought state from
 * the local database on the main thread. Buying goes through a confirmation dialog, an online
 * check and a local credit check, then a server buy call whose callback marks the item bought
 * locally, saves its SVG files and finishes with RESULT_OK.
 */
package com.calvofen.minime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.model.LBAvatarsColor;
import com.calvofen.minime.model.LBAvatarsID;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.model.LBItem;
import com.calvofen.minime.util.LBUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays a full style and buy preview of an avatar item
 */

public class StorePurchaseActivity extends LBActivity {
    private static final String TAG = StorePurchaseActivity.class.getSimpleName();

    /**
     * The launcher must put a serializable LBItem under this key; onCreate reads it and
     * dereferences it straight away, so the extra has to be present.
     */
    public static final String LBITEM_KEY = "lbitem"; // key to LBItem from intent extra data

    private LBItem mLBItem; // Avatar LBItem

    private TextView mCreditsTextView, mPriceTextView;
    private ImageView mBoughtIconImageView, mStyleImageView;
    private RelativeLayout mAvatarImageView;
    private Button mBuyButton;

    private LBDataBaseController mLBDataBaseController;

    private LruCache<String, Bitmap> mBitmapCache;
    private static final int BITMAP_CACHE_SIZE = 40;

    private LBCustomDialog mLBCustomDialog;

    /**
     * mCredits holds the credit count as text from the server and stays null until the first
     * profile or buy response arrives; mPrice and mUrl are set in onCreate and written again by
     * the download task with the same values.
     */
    private String mCredits, mPrice, mUrl;
    /**
     * The item's database id, used both for the local record lookup and update and, as a string,
     * as the id sent to buyItem.
     */
    private int mItem_id;

    private ImageView previewImageView;
    private RelativeLayout mProfileAvatarView;
    /**
     * Decoded from the optional "byteArray" extra; stays null when the extra is absent, so the
     * preview view is shown empty.
     */
    private Bitmap previewBitmap;

    /**
     * Activity life cycle method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_purchase);

        mLBDataBaseController = new LBDataBaseController(this);

        mCreditsTextView = (TextView) findViewById(R.id.textView_credits);
        mStyleImageView = (ImageView) findViewById(R.id.style_imageView);
        mPriceTextView = (TextView) findViewById(R.id.price_textView);
        mBoughtIconImageView = (ImageView) findViewById(R.id.bought_imageView);
        mAvatarImageView = (RelativeLayout) findViewById(R.id.avatar_imageView);
        mBuyButton = (Button) findViewById(R.id.button_buy);

        mBitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE);

        mProfileAvatarView = (RelativeLayout) findViewById(R.id.profileAvatarView);

        mLBItem = (LBItem) getIntent().getSerializableExtra(LBITEM_KEY);

        mPrice = Integer.toString(mLBItem.getPrice());
        mUrl = mLBItem.getPreviewImageUrl();
        mItem_id = mLBItem.getId();

        previewImageView = (ImageView) findViewById(R.id.previewImageView);
        // decodeByteArray returns null for bytes it cannot decode, which also leaves the preview
        // empty.
        if (getIntent().hasExtra("byteArray")) {
            previewBitmap = BitmapFactory.decodeByteArray(
                    getIntent().getByteArrayExtra("byteArray"), 0, getIntent()
                            .getByteArrayExtra("byteArray").length);
        }
        previewImageView.setImageBitmap(previewBitmap);
        // Runs on the thread pool so it does not wait behind other tasks on the default serial
        // executor; the arguments are url then price, the order doInBackground reads them in, and
        // false selects the plain full-size decode.
        new DownloadUrlImageTask(false).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, mUrl, mPrice);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set on every resume so profile responses reach this instance, which is
        // why it is registered before the request below is executed.
        MiniMeOAuthClientHelper.getInstance(this)
                .setOnProfileReceivedListener(
                        new MiniMeOAuthClientHelper.OnProfileReceivedListener() {

                            @Override
                            public void OnProfileReceived(String name, String credit, HashMap<Integer, Integer> stylesDictionary,
                                                          HashMap<Integer, String> colorDictionary, ArrayList<Integer> productIds,
                                                          ArrayList<String> productImagesUrl, ArrayList<LBAvatarsID> lbAvatarsIDs,
                                                          ArrayList<LBAvatarsColor> lbAvatarsColors, Boolean placeHolder) {
                                // Stored before the task starts so setupView reads the new value.
                                mCredits = credit;
                                // BackgroundTask does no background work; its onPostExecute runs
                                // setupView on the main thread.
                                new BackgroundTask().executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
        MiniMeOAuthClientHelper.getInstance(this).getUserProfile().execute();
    }

    /**
     * User click event handler
     */
    public void onClickHandler(View view) {
        // The clicked view's id picks the action; any other id reaches default and does nothing.
        switch (view.getId()) {
            case R.id.back_button:
                // RESULT_CANCELED tells the caller nothing was bought, unlike the RESULT_OK sent
                // after a purchase.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.coin_button:
            case R.id.add_coin_button:
                // The activity is not finished here, so returning from the coin screen resumes it
                // and onResume fetches the credit count again.
                Intent intent = new Intent(StorePurchaseActivity.this, IABActivity.class);
                startActivity(intent);
                break;
            case R.id.button_buy:
                // The dialog is built with the item's price as text and the purchase category;
                // nothing is bought unless the user confirms through onRightClick.
                mLBCustomDialog = new LBCustomDialog(this, R.style.CustomDialogTheme, Integer.toString(mLBItem.getPrice()),
                        LBUtil.CustomDialogCategory.purchase);
                mLBCustomDialog
                        .setDialogClickListener(new LBCustomDialog.DialogClickListener() {
                            @Override
                            public void onCancelClick() {
                                if (mLBCustomDialog.isShowing()
                                        && mLBCustomDialog != null) {
                                    mLBCustomDialog.dismiss();
                                }

                            }

                            @Override
                            public void onRightClick(String name) {
                                // The dialog is dismissed before any check so it closes whichever
                                // path follows.
                                if (mLBCustomDialog.isShowing()
                                        && mLBCustomDialog != null) {
                                    mLBCustomDialog.dismiss();
                                }

                                // Without a connection the purchase stops here with a toast and no
                                // request is sent.
                                if (!LBUtil
                                        .isOnline(StorePurchaseActivity.this)) {
                                    final String alertMessage = getString(R.string.sign_in_no_connection_alert_message);
                                    Toast.makeText(StorePurchaseActivity.this,
                                            alertMessage, Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                // The local check runs only when a credit value is known; null or
                                // non-numeric credits skip it and the buy request goes out anyway.
                                // Example: credits "30" and price 50 show the not-enough-credit
                                // toast and return; credits "abc" throw NumberFormatException,
                                // which is printed, and the purchase continues.
                                if (mCredits != null) {
                                    try {
                                        int credit = Integer.parseInt(mCredits);
                                        if (credit < mLBItem.getPrice()) {
                                            final String alertMessage = getString(R.string.store_not_enough_credit_toast);
                                            Toast.makeText(
                                                    StorePurchaseActivity.this,
                                                    alertMessage,
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The credits listener is registered before buyItem executes so
                                // the server's response is delivered to this callback.
                                MiniMeOAuthClientHelper
                                        .getInstance(StorePurchaseActivity.this)
                                        .setOnCreditsReceivedListener(
                                                new MiniMeOAuthClientHelper.OnCreditsReceivedListener() {

                                                    @Override
                                                    public void OnCreditsReceived(
                                                            String credits) {

                                                        // The credit count returned after the purchase
                                                        // replaces the stored one before the view refresh
                                                        // runs.
                                                        mCredits = credits;
                                                        new BackgroundTask()
                                                                .executeOnExecutor(
                                                                        AsyncTask.THREAD_POOL_EXECUTOR);

                                                        // update data in db
                                                        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
                                                        // Status bought and purchased 1 are written to the
                                                        // item's local record; purchased is the field
                                                        // setupView checks to show the bought state.
                                                        hashMap.put(
                                                                "status",
                                                                LBUtil
                                                                        .getAvatarItemStatus(LBUtil.AvatarItemStatus.bought));
                                                        hashMap.put(
                                                                "purchased",
                                                                1);
                                                        mLBDataBaseController
                                                                .updateDataByID(
                                                                        mItem_id,
                                                                        hashMap);

                                                        // save SVG file
                                                        new SaveSVGTask()
                                                                .executeOnExecutor(
                                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                                        mLBItem.getImageUrl(),
                                                                        mLBItem.getPreviewSVGUrl());

                                                        // RESULT_OK tells the caller a purchase happened;
                                                        // the activity finishes without waiting for the
                                                        // refresh or SVG tasks it has just started.
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                });
                                // The request sends the item id as a string; its response comes
                                // back through the credits listener set above.
                                MiniMeOAuthClientHelper.getInstance(
                                        StorePurchaseActivity.this).buyItem(
                                        Integer.toString(mItem_id)).execute();
                            }
                        });
                mLBCustomDialog.show();

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store_purchase, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set contents of views
     */
    private void setupView() {

        // Null or empty credits leave the label with whatever it already shows.
        if (!TextUtils.isEmpty(mCredits)) {
            mCreditsTextView.setText(mCredits);
        }

        // Looks up the item's local record by id; only purchased equal to 1 switches the screen to
        // the bought look, and nothing here switches it back.
        LBDatabaseModel dataQueryResult = mLBDataBaseController.queryDataByID(mItem_id);
        if (dataQueryResult.getPurchased() == 1) {
            mBoughtIconImageView.setVisibility(View.VISIBLE);
            mStyleImageView.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.background_store_style_purchased));
            // The button is made unclickable and relabelled so a bought item cannot be bought
            // again from this screen.
            mBuyButton.setClickable(false);
            mBuyButton.setText(getString(R.string.store_bought));
            mBuyButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.button_store_purchased));
        }
    }

    /**
     * Downloads and saves two SVG files, params[0] being the item image url and params[1] the
     * preview SVG url, in that order; it always returns true.
     */
    class SaveSVGTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // download SVG
            LBUtil.downloadAndSaveSVG(params[0]);
            LBUtil.downloadAndSaveSVG(params[1]);
            return true;
        }
    }

    /**
     * Background thread class
     */
    class BackgroundTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Background task
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Returns at once, so onPostExecute follows almost immediately on the main thread.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // setupView changes views, which must happen on the main thread, and onPostExecute
            // runs there.
            setupView();
        }
    }

    /**
     * Load image from url
     */
    private class DownloadUrlImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * True selects the scaled-down circular path; this activity only creates the task with
         * false.
         */
        private boolean mIsRounded;

        public DownloadUrlImageTask(boolean isRounded) {
            super();
            mIsRounded = isRounded;
        }

        @Override
        protected Bitmap doInBackground(String... urlDisplayPriceTuple) {

            // Writes the activity's fields from the worker thread; onPostExecute later shows
            // mPrice.
            mUrl = urlDisplayPriceTuple[0];
            mPrice = urlDisplayPriceTuple[1];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(mUrl).openStream();
                if (mIsRounded) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decode reads the dimensions without pixels; it consumes the
                    // stream, so a second stream is opened for the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    in.close();

                    // The new size we want to scale to
                    final int REQUIRED_SIZE = 60;
                    // Scale down by the integer ratio of the height to REQUIRED_SIZE
                    int scale = 1;
                    // Example: a height of 250 gives scale 250 / 60 = 4 by integer division, so
                    // the decoder keeps about every fourth pixel; heights of 60 or less keep scale
                    // 1. The decoder rounds inSampleSize down to a power of two.
                    if (options.outHeight > REQUIRED_SIZE) {
                        scale = (options.outHeight / REQUIRED_SIZE);
                    }

                    // decode with inSampleSize
                    in = new URL(mUrl).openStream();
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = scale;
                    bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
                    in.close();

                    // Create circular bitmap
                    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                            .getHeight(), Bitmap.Config.ARGB_4444);
                    // The circle is centred with radius half the width, so pixels outside it stay
                    // transparent in the ARGB_4444 output; for non-square images the circle
                    // follows the width.
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP);
                    Paint paint = new Paint();
                    paint.setShader(shader);
                    Canvas c = new Canvas(output);
                    c.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap
                            .getWidth() / 2, paint);
                    bitmap = output;
                } else {
                    // The plain path decodes the whole image at full size from the single stream.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                // Any failure, such as a bad url, network error or undecodable data, is logged and
                // leaves the result null; String.valueOf turns a null message into the text
                // "null".
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result clears the image, while the price is set
            // either way.
            mStyleImageView.setImageBitmap(result);
            mPriceTextView.setText(mPrice);
        }
    }

}
