/*
 * Binds collected gift items to list_item_inbox_collected rows that show the sender's name
 * highlighted in a fixed message, how long ago the gift was collected, and a preview image. Images
 * come from a 40-entry LruCache, or from a DownloadUrlImageTask that shows the result only if the
 * row still wants that URL and then caches it. Rows have no collect button and never show a price,
 * so binding depends only on the item and the cache.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.InboxItem;
import com.calvofen.minime.util.LBUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class InboxCollectedAdapter extends BaseAdapter {
    /**
     * Counts entries, not bytes, so up to 40 preview bitmaps stay cached for this adapter.
     */
    private static final int BITMAP_CACHE_SIZE = 40;

    private Context mContext;
    private ArrayList<InboxItem> mInboxItemList;
    private LruCache<String, Bitmap> mBitmapCache;
    private LBDataBaseController mLBDataBaseController;

    public InboxCollectedAdapter(Context context, ArrayList<InboxItem> inboxItemList) {
        mContext = context;
        mInboxItemList = inboxItemList;
        mBitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE);
        mLBDataBaseController = new LBDataBaseController(context);
    }

    /**
     * Rows pick up the new list only after notifyDataSetChanged; a null list would make getCount
     * throw.
     */
    public void setInboxItemList(ArrayList<InboxItem> inboxItemList) {
        mInboxItemList = inboxItemList;
    }

    private class InboxViewHolder {
        public ImageView mGiftImage;
        public TextView mMessage;
        public TextView mTime;
        public ImageView mCoinImage;
        public TextView mPrice;
    }

    @Override
    public int getCount() {
        // Reads the list unchecked, so the adapter must be built with a non-null list.
        return mInboxItemList.size();
    }

    @Override
    public Object getItem(int location) {
        return mInboxItemList.get(location);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        InboxViewHolder inboxViewHolder = null;
        // New rows inflate the collected layout once and keep their five child views in the holder
        // set as the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_inbox_collected, null);
            ImageView giftImageView = (ImageView) convertView.findViewById(R.id.gift_image);
            TextView messageTextView = (TextView) convertView.findViewById(R.id.message);
            TextView timeTextView = (TextView) convertView.findViewById(R.id.time);
            ImageView coinImageView = (ImageView) convertView.findViewById(R.id.coin_imageView);
            TextView priceTextView = (TextView) convertView.findViewById(R.id.price_textView);
            inboxViewHolder = new InboxViewHolder();
            inboxViewHolder.mGiftImage = giftImageView;
            inboxViewHolder.mMessage = messageTextView;
            inboxViewHolder.mTime = timeTextView;
            inboxViewHolder.mCoinImage = coinImageView;
            inboxViewHolder.mPrice = priceTextView;
            convertView.setTag(inboxViewHolder);
        }
        else {
            inboxViewHolder = (InboxViewHolder) convertView.getTag();
        }

        final InboxItem inboxItem = mInboxItemList.get(position);

        String fromUserName = inboxItem.getMigmeUsername();
        // Collected rows always use the plain message and hide coin and price, so a recycled row
        // never shows a price.
        String messageText = String.format(mContext.getResources().getString(R.string.inbox_item_message_prefix), fromUserName);
        inboxViewHolder.mCoinImage.setVisibility(View.INVISIBLE);
        inboxViewHolder.mPrice.setVisibility(View.INVISIBLE);

        // Age is measured from the collection time, not from when the gift was sent; e.g. category
        // day with count 2 fills inbox_time_days_ago, and an unmatched category leaves an empty
        // label.
        String collectedAt = mInboxItemList.get(position).getCollectedAt();
        LBUtil.InboxTime inboxTimer = LBUtil.computeTime(mContext, collectedAt);
        String timeString = "";
        switch (inboxTimer.getTimeCategory()) {
            case less_minute:
                timeString = mContext.getResources().getString(R.string.inbox_time_less_minutes_ago);
                break;

            case minute:
                timeString =
                        String.format(mContext.getResources().getString(R.string.inbox_time_minutes_ago),
                                Long.valueOf(inboxTimer.getTime()));
                break;

            case hour:
                timeString = String.format(mContext.getResources().getString(R.string.inbox_time_hours_ago), inboxTimer.getTime());
                break;

            case day:
                timeString = String.format(mContext.getResources().getString(R.string.inbox_time_days_ago), inboxTimer.getTime());
                break;

            case month:
                timeString = String.format(mContext.getResources().getString(R.string.inbox_time_months_ago), inboxTimer.getTime());
                break;

            case year:
                timeString = String.format(mContext.getResources().getString(R.string.inbox_time_years_ago), inboxTimer.getTime());
                break;
            default:
                break;
        }
        inboxViewHolder.mTime.setText(timeString);

        SpannableString ss = new SpannableString(messageText);
        // The name is colored from its first occurrence in the message, spanning start to start
        // plus its length; the formatted prefix has to contain the name or the span is invalid.
        int start = messageText.indexOf(fromUserName);
        ss.setSpan(
                new ForegroundColorSpan(mContext.getResources()
                        .getColor(R.color.TitleGreen)),
                start, fromUserName.length() + start,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        inboxViewHolder.mMessage.setText(ss);

        String previewImageUrl = inboxItem.getPreviewImageUrl();
        // Cleared first so a recycled row doesn't show the previous gift while the new one
        // loads, or when this gift has none. The tag lets a late download see the row moved on.
        inboxViewHolder.mGiftImage.setImageBitmap(null);
        inboxViewHolder.mGiftImage.setTag(previewImageUrl);
        // An empty or null URL shows no image, and a cached one shows at once. Otherwise a
        // thread-pool download fills the view and cache later, and a failed one is tried again on
        // the next bind.
        if (!TextUtils.isEmpty(previewImageUrl)) {
            if (mBitmapCache.get(previewImageUrl) != null) {
                inboxViewHolder.mGiftImage.setImageBitmap(mBitmapCache.get(previewImageUrl));
            } else {
                DownloadUrlImageTask downloadImageTask =
                        new DownloadUrlImageTask(inboxViewHolder.mGiftImage, false);
                downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previewImageUrl);
            }
         }
        return convertView;
    }

    /**
     * Loads one bitmap from a URL, shows it in the given ImageView if that still shows the URL,
     * and caches it under that URL.
     */
    private class DownloadUrlImageTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView mImageView;
        /**
         * Set on the worker thread and read in onPostExecute to match the view's tag and key the
         * cache.
         */
        private String mUrl;
        /**
         * True selects the downscaled circular crop; getView always passes false.
         */
        private boolean mIsRounded;

        public DownloadUrlImageTask(ImageView imageView, boolean isRounded) {
            mImageView = imageView;
            mIsRounded = isRounded;
        }

        /**
         * Runs on a worker thread, so only the bitmap is produced here and the view is touched
         * later in onPostExecute.
         */
        protected Bitmap doInBackground(String... urls) {
            mUrl = urls[0];
            Bitmap avatarBitmap = null;
            try {
                // Rounded path: bounds are decoded first, then a second connection decodes with an
                // inSampleSize of height / 60, e.g. 130 px gives scale 2 and about 65 px. The
                // result is drawn as a circle with a radius of half the width in a transparent
                // ARGB_4444 bitmap.
                InputStream in = new URL(mUrl).openStream();
                if (mIsRounded) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    int scale = 1;
                    if (options.outHeight > 60) {
                        scale = options.outHeight / 60;
                    }
                    in = new URL(mUrl).openStream();
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = scale;
                    avatarBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
                    in.close();
                    Bitmap output = Bitmap.createBitmap(avatarBitmap.getWidth(),
                            avatarBitmap.getHeight(), Bitmap.Config.ARGB_4444);
                    final BitmapShader shader =
                            new BitmapShader(avatarBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    final Paint paint = new Paint();
                    paint.setShader(shader);
                    Canvas c = new Canvas(output);
                    c.drawCircle(avatarBitmap.getWidth() / 2, avatarBitmap.getHeight() / 2,
                            avatarBitmap.getWidth() / 2, paint);
                    avatarBitmap = output;
                } else {
                    // Plain path: the whole image is decoded from one connection.
                    avatarBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                // Errors from the network, from decoding or from the null bitmap in the rounded
                // path are logged and give a null result, which onPostExecute sets on the view but
                // never caches.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return avatarBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A row rebound to another gift meanwhile keeps that gift's image.
            if (mUrl.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(result);
            }
            // LruCache rejects null values, so failed downloads are not cached
            if (result != null) {
                mBitmapCache.put(mUrl, result);
            }
        }

    }
}
