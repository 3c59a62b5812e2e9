/*
 * Lists the store items of one body part, showing each preview with its price or a bought marker,
 * and starts the purchase flow when an unbought item is tapped. The item list arrives through
 * setItemList. Each bind reads the item's stored row by id, lays out the bought or priced state,
 * and shows a cached preview, or a white placeholder while DownloadUrlImageTask fetches and
 * downsamples the image. Binding an item also moves its stored status from store_new to
 * store_viewed. Tapping an unbought item shows a loading dialog and redraws the avatar view
 * wearing that item. When that view reports completion, the item and a PNG snapshot of the avatar
 * are passed to StorePurchaseActivity through StoreActivity.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.StoreActivity;
import com.calvofen.minime.StorePurchaseActivity;
import com.calvofen.minime.custom.LBProgressDialog;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.model.LBItem;
import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.view.LBSignInAvatarView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class StoreStylePagerAdapter extends RecyclerView.Adapter<StoreStylePagerAdapter.ViewHolder> {
    private static final String TAG = StoreStylePagerAdapter.class.getSimpleName();
    /**
     * Edge length in pixels of the placeholder bitmap, and the target height used to pick the
     * download sample size.
     */
    private final int BITMAP_PREVIEW_DEFAULT_SIZE = 144;
    private final int mBodyPart;
    private final Context mContext;
    private LBSignInAvatarView mLBSignInAvatarView;
    private ArrayList<LBItem> mLBItemList;
    /**
     * Keyed by preview URL. With LruCache's default size of one per entry, it holds at most
     * BITMAP_CACHE_SIZE (40) bitmaps and evicts the least recently used. It belongs to this
     * adapter instance, so a new adapter for another category starts empty.
     */
    private LruCache<String, Bitmap> mBitmapCache;
    /**
     * Overwritten on every bind, so it holds only the row bound most recently.
     */
    private LBDatabaseModel mLBDatabaseModel;
    private LBDataBaseController mLBDataBaseController;
    private static final int BITMAP_CACHE_SIZE = 40;
    private HashMap<Integer, Integer> mParseStylesId = null;
    private HashMap<Integer, String> mParseStylesColor = null;

    /**
     * Only the preview image gets this holder as its click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LBItem mLBItem;
        private RelativeLayout mRootViewRelativeLayout;
        private ImageView mBoughtIconImageView;
        private ImageView mStyleImageView;
        private ImageView mStyleOverlayImageView;
        private TextView mPriceTextView;
        private ImageView mCreditImageView;

        ViewHolder(View view) {
            super(view);

            mRootViewRelativeLayout = (RelativeLayout) view.findViewById(R.id.store_list_rootView);
            mBoughtIconImageView = (ImageView) view.findViewById(R.id.bought_imageView);
            mStyleImageView = (ImageView) view.findViewById(R.id.style_imageView);
            mStyleOverlayImageView = (ImageView) view.findViewById(R.id.style_overlay_imageView);
            mPriceTextView = (TextView) view.findViewById(R.id.price_textView);
            mCreditImageView = (ImageView) view.findViewById(R.id.credit_imageView);

            mStyleImageView.setOnClickListener(this);
        }

        /**
         * A stored purchased value of 1 means owned, and tapping an owned item does nothing. Any
         * other value leads into the purchase flow.
         */
        @Override
        public void onClick(View v) {
            // look up the stored data of the clicked item
            LBDatabaseModel lbDatabaseModel = mLBDataBaseController.queryDataByID(mLBItemList.get(getPosition()).getId());

            if (lbDatabaseModel.getPurchased() != 1) {
                // call StoreActivity to start StorePurchaseActivity
                final LBProgressDialog dialog = LBProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.item_loading));

                // Kept in a field because the completion listener runs later, when the adapter
                // position may no longer point at the same item.
                mLBItem = mLBItemList.get(getPosition());

                // Set before drawAvatar is called, so the listener is in place from the start of
                // the drawing.
                mLBSignInAvatarView.setOnDownloadCompletedListener(new LBSignInAvatarView.OnDownloadCompletedListener() {
                    @Override
                    public void OnDownloadCompleted() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // mContext must be a StoreActivity, because the result request below casts
                        // it. The request code lets that activity pick out the purchase result.
                        Intent intent = new Intent(mContext, StorePurchaseActivity.class);
                        intent.putExtra("lbitem", mLBItem);

                        // Without both style maps, the avatar is not snapshotted and the purchase
                        // screen is not started, though the dialog has already been dismissed.
                        if (mParseStylesId != null && mParseStylesColor != null) {

                            // Renders the avatar with the current styles and this item's id on
                            // mBodyPart, then turns that view into a bitmap for the purchase
                            // screen.
                            Bitmap fullBodyBitmap = LBUtil.getBitmapFromView(mLBSignInAvatarView.getViewForSavingAvatar(false, mParseStylesId, mParseStylesColor, mBodyPart, mLBItem.getId()), false);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The snapshot travels as PNG bytes in the extra "byteArray", beside
                            // the item under "lbitem".
                            fullBodyBitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
                            byte[] byteArray = stream.toByteArray();
                            intent.putExtra("byteArray", byteArray);

                            ((StoreActivity) mContext).startActivityForResult(intent, StoreActivity.PURCHASE_REQUEST_CODE);
                        }
                    }
                });

                if (mParseStylesId != null && mParseStylesColor != null) {
                    // Draws the avatar wearing this item on mBodyPart. When the avatar view
                    // reports completion, the listener set above takes over.
                    mLBSignInAvatarView.drawAvatar(false, true, mParseStylesId, mParseStylesColor, mBodyPart, mLBItem.getId());
                }

            }
        }
    }

    // Provide a suitable constructor, depending on the kind of dataset.
    public StoreStylePagerAdapter(Context context, int bodyPart, LBSignInAvatarView lbSignInAvatarView, HashMap<Integer, Integer> parseStylesId, HashMap<Integer, String> parseStylesColor) {
        // The item list starts empty rather than null, so the list shows no rows until setItemList
        // supplies items.
        mBodyPart = bodyPart;
        mContext = context;
        mLBItemList = new ArrayList<LBItem>();
        mBitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE);
        mLBDataBaseController = new LBDataBaseController(mContext);
        mLBSignInAvatarView = lbSignInAvatarView;
        mParseStylesId = parseStylesId;
        mParseStylesColor = parseStylesColor;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_list_style, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind reads the item's stored row by id, and a purchased value of 1 in that row
        // shows the item as bought.
        mLBDatabaseModel = mLBDataBaseController.queryDataByID(mLBItemList.get(position).getId());
        setupView(mLBDatabaseModel, mLBItemList, holder.mStyleImageView, holder.mStyleOverlayImageView, holder.mPriceTextView, holder.mBoughtIconImageView, holder.mRootViewRelativeLayout, holder.mCreditImageView, position);

        // Viewing an item clears its new flag: store_new becomes store_viewed for that id. Only a
        // status of store_new is changed, so other states stay as they are.
        if (mLBDatabaseModel.getStatus() == LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_new)) {
            HashMap<String, Integer> updateData = new HashMap<String, Integer>();
            updateData.put("status", LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_viewed));
            mLBDataBaseController.updateDataByID((mLBItemList.get(position)).getId(), updateData);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list, possible through setItemList(null), counts as zero rows.
        return (mLBItemList == null) ? 0 : mLBItemList.size();
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so rows change only on the
     * next bind or notify.
     */
    public void setItemList(ArrayList<LBItem> itemList) {
        mLBItemList = itemList;
    }

    /**
     * Sets the bought-or-priced look first, then the preview: a white placeholder, followed by
     * either the cached bitmap or a download. Example: an unbought item priced 30 shows "30" with
     * the credit icon, while a bought one hides both and shows the bought icon with the overlay.
     */
    private void setupView(LBDatabaseModel lbDatabaseModel, ArrayList<LBItem> lbItems, ImageView styleImageView, ImageView styleOverlayImageView, TextView priceTextView, ImageView boughtIconImageView, RelativeLayout rootViewRelativeLayout, ImageView creditImageView, int position) {
        int price = lbItems.get(position).getPrice();
        int purchased = lbDatabaseModel.getPurchased();
        if (purchased == 1) {
            boughtIconImageView.setVisibility(View.VISIBLE);
            // The overlay takes the preview's current measured size. On a view not yet laid out,
            // that size is 0 by 0.
            styleOverlayImageView.getLayoutParams().height = styleImageView.getHeight();
            styleOverlayImageView.getLayoutParams().width = styleImageView.getWidth();
            styleOverlayImageView.setVisibility(View.VISIBLE);
            priceTextView.setText(null);
            priceTextView.setVisibility(View.INVISIBLE);
            creditImageView.setVisibility(View.INVISIBLE);
        }
        else {
            boughtIconImageView.setVisibility(View.INVISIBLE);
            styleOverlayImageView.setVisibility(View.INVISIBLE);
            priceTextView.setText(Integer.toString(price));
            priceTextView.setVisibility(View.VISIBLE);
            creditImageView.setVisibility(View.VISIBLE);
        }

        String previewImageUrl = lbItems.get(position).getPreviewImageUrl();

        // A fresh white RGB_565 square replaces whatever the recycled row showed, so the previous
        // item's picture does not linger while the new one loads.
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_PREVIEW_DEFAULT_SIZE, BITMAP_PREVIEW_DEFAULT_SIZE, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        styleImageView.setImageBitmap(bitmap);
        // Lets a late download see that the row now shows another item.
        styleImageView.setTag(previewImageUrl);

        if (!TextUtils.isEmpty(previewImageUrl)) {

            // The price text is cleared while the preview is pending. It comes back from the cache
            // branch below or from the download task, and with an empty URL the price set above
            // stays.
            priceTextView.setText(null);

            if (mBitmapCache.get(previewImageUrl) != null) {
                styleImageView.setImageBitmap(mBitmapCache.get(previewImageUrl));
                priceTextView.setText(Integer.toString(price));
            }
            else {
                DownloadUrlImageTask downloadImageTask = new DownloadUrlImageTask(styleImageView, styleOverlayImageView, priceTextView, boughtIconImageView, rootViewRelativeLayout, creditImageView, Integer.toString(price), purchased);
                // The item id is passed as a second parameter, but the task reads only the URL.
                downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previewImageUrl, Integer.toString(lbItems.get(position).getId()));
            }
        }
    }

    /**
     * Holds the row's views and the purchase state captured at bind time, then fills the row on
     * the UI thread once the preview is fetched.
     */
    private class DownloadUrlImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView mBoughtIconImageView;
        private RelativeLayout mRootViewRelativeLayout;
        private ImageView mStyleImageView;
        private ImageView mStyleOverlayImageView;
        private ImageView mCreditImageView;
        private TextView mPriceTextView;
        private String mPrice;
        private String mUrl;
        private int mPurchased;


        public DownloadUrlImageTask(ImageView styleImageView, ImageView styleOverlayImageView, TextView priceTextView, ImageView boughtIconImageView, RelativeLayout rootViewRelativeLayout, ImageView creditImageView, String price, int purchased) {
            mRootViewRelativeLayout = rootViewRelativeLayout;
            mBoughtIconImageView = boughtIconImageView;
            mStyleImageView = styleImageView;
            mStyleOverlayImageView = styleOverlayImageView;
            mPriceTextView = priceTextView;
            mCreditImageView = creditImageView;
            mPrice = price;
            mPurchased = purchased;
        }

        /**
         * Opens the URL twice: once to read only the image bounds, then again to decode at a
         * reduced sample size.
         */
        protected Bitmap doInBackground(String... urls) {
            mUrl = urls[0];

            Bitmap bitmap = null;

            int height = BITMAP_PREVIEW_DEFAULT_SIZE;
            int scale = 1;

            try {
                InputStream in = new URL(mUrl).openStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.close();

                // Example: a 500-pixel-high image gives scale 500 / 144 = 3 by integer division,
                // while any image 144 or shorter keeps scale 1.
                if (options.outHeight > height) {
                    scale = options.outHeight / height;
                }

                in = new URL(mUrl).openStream();

                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = scale;

                bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
                in.close();

            }
            catch (Exception e) {
                // Any failure, whether network or decode, is logged and leaves the result null.
                // The row's picture is then cleared and nothing is cached.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Reapplies the same bought-or-priced look as setupView from the values captured at bind
         * time, because setupView blanked the price while the download ran.
         */
        protected void onPostExecute(Bitmap result) {
            // A row rebound to another item meanwhile keeps that item's picture, price and state.
            if (!mUrl.equals(mStyleImageView.getTag())) {
                return;
            }
            if (mPurchased == 1) {
                mBoughtIconImageView.setVisibility(View.VISIBLE);
                mStyleOverlayImageView.getLayoutParams().height = mStyleImageView.getHeight();
                mStyleOverlayImageView.getLayoutParams().width = mStyleImageView.getWidth();
                mStyleOverlayImageView.setVisibility(View.VISIBLE);
                mPriceTextView.setText(null);
                mPriceTextView.setVisibility(View.INVISIBLE);
                mCreditImageView.setVisibility(View.INVISIBLE);
            }
            else {
                mBoughtIconImageView.setVisibility(View.INVISIBLE);
                mStyleOverlayImageView.setVisibility(View.INVISIBLE);
                mPriceTextView.setText(mPrice);
                mPriceTextView.setVisibility(View.VISIBLE);
                mCreditImageView.setVisibility(View.VISIBLE);
            }
            // A null result clears the image, including the white placeholder.
            mStyleImageView.setImageBitmap(result);
            // LruCache rejects null values, so a failed download is not cached
            if (result != null) {
                mBitmapCache.put(mUrl, result);
            }
        }
    }
}
