/*
 * Binds pending gift inbox items to rows that show the sender's name highlighted in a message, how
 * long ago the gift was sent, a preview image and a collect button. Each bind looks the item up in
 * the local database through LBDataBaseController to pick between a plain and a coins variant of
 * the text. Preview images come from a 40-entry LruCache, or from a DownloadUrlImageTask that
 * fills the cache. A collect click updates or inserts the local record, sends the collect request
 * through MiniMeOAuthClientHelper with this adapter and the item list, and starts SaveSVGTask with
 * the URLs it stored in imageUrl and previewSVGUrl.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.model.InboxItem;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.util.LBUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class InboxAdapter extends BaseAdapter {

    private static final String TAG = InboxAdapter.class.getSimpleName();
    /**
     * LruCache counts entries by default, so this bounds the cache to 40 bitmaps whatever their
     * byte size.
     */
    private static final int BITMAP_CACHE_SIZE = 40;

    private static final String MIGME_AVATAR_PATH = "http://img.mig.me/u/";
    private Context mContext;

    private ArrayList<InboxItem> mInboxItemList;
    private LruCache<String, Bitmap> mBitmapCache;
    /**
     * Read on every bind to choose the row text, and written when a gift is collected.
     */
    private LBDataBaseController mLBDataBaseController;
    /**
     * Set by the most recent collect click and handed to SaveSVGTask when it is created.
     */
    private String imageUrl = "";
    /**
     * Preview SVG URL from the most recent collect click, handed with imageUrl to SaveSVGTask.
     */
    private String previewSVGUrl = "";

    public InboxAdapter(Context context, ArrayList<InboxItem> inboxItemList) {
        mContext = context;
        mInboxItemList = inboxItemList;
        mBitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE);
        mLBDataBaseController = new LBDataBaseController(context);
    }

    /**
     * Swaps the backing list, and rows change only after notifyDataSetChanged; the list must not
     * be null because getCount reads it unchecked.
     */
    public void setInboxItemList(ArrayList<InboxItem> inboxItemList) {
        mInboxItemList = inboxItemList;
    }

    private class InboxViewHolder {

        public ImageView mGiftImage;
        public TextView mMessage;
        public TextView mTime;
        public Button mCollectButton;
        public ImageView mCoinImage;
        public TextView mPrice;

    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        InboxViewHolder inboxViewHolder = null;
        // A new row is inflated once and its six child views are cached in an InboxViewHolder
        // stored as the tag; a recycled row gets them back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_inbox_new, null);
            ImageView giftImageView = (ImageView) convertView.findViewById(R.id.gift_image);
            TextView messageTextView = (TextView) convertView.findViewById(R.id.message);
            TextView timeTextView = (TextView) convertView.findViewById(R.id.time);

            Button collectButton = (Button) convertView.findViewById(R.id.collect_button);
            ImageView coinImageView = (ImageView) convertView.findViewById(R.id.coin_imageView);
            TextView priceTextView = (TextView) convertView.findViewById(R.id.price_textView);

            inboxViewHolder = new InboxViewHolder();
            inboxViewHolder.mGiftImage = giftImageView;
            inboxViewHolder.mMessage = messageTextView;
            inboxViewHolder.mTime = timeTextView;
            inboxViewHolder.mCollectButton = collectButton;
            inboxViewHolder.mCoinImage = coinImageView;
            inboxViewHolder.mPrice = priceTextView;
            convertView.setTag(inboxViewHolder);
        }
        else {
            inboxViewHolder = (InboxViewHolder) convertView.getTag();
        }

        final InboxItem inboxItem = mInboxItemList.get(position);

        // id is the numeric item id keyed in the local database, while getId in the click handler
        // gives the id sent with the collect request.
        int id = mInboxItemList.get(position).getItemId();
        int price = mInboxItemList.get(position).getPrice();
        String messageText;
        String fromUserName = inboxItem.getMigmeUsername();
        // Three cases: a record with purchased equal to 1 gets the coins message, the coins button
        // text and the price, e.g. 50 shown beside the coin icon; a record with any other
        // purchased value, or no record at all, gets the plain message and button and hides coin
        // and price. Every branch sets both visibilities, so a recycled row never keeps the
        // previous item's state.
        if (mLBDataBaseController.checkDataExistbyID(id)) {
            LBDatabaseModel data = mLBDataBaseController.queryDataByID(id);
            if (data.getPurchased() == 1) {
                messageText = String.format(mContext.getResources().getString(R.string.inbox_item_message_prefix_coins), fromUserName);
                inboxViewHolder.mCollectButton.setText(mContext.getResources().getString(R.string.inbox_collect_coins));
                inboxViewHolder.mCoinImage.setBackgroundDrawable(mContext.getResources().getDrawable(
                        R.drawable.coinsmall));
                inboxViewHolder.mPrice.setText(Integer.toString(price));
                inboxViewHolder.mCoinImage.setVisibility(View.VISIBLE);
                inboxViewHolder.mPrice.setVisibility(View.VISIBLE);
            }
            else {
                messageText = String.format(mContext.getResources().getString(R.string.inbox_item_message_prefix), fromUserName);
                inboxViewHolder.mCollectButton.setText(mContext.getResources().getString(R.string.inbox_collect));
                inboxViewHolder.mCoinImage.setVisibility(View.INVISIBLE);
                inboxViewHolder.mPrice.setVisibility(View.INVISIBLE);
            }
        } else {
            messageText = String.format(mContext.getResources().getString(R.string.inbox_item_message_prefix), fromUserName);
            inboxViewHolder.mCollectButton.setText(mContext.getResources().getString(R.string.inbox_collect));
            inboxViewHolder.mCoinImage.setVisibility(View.INVISIBLE);
            inboxViewHolder.mPrice.setVisibility(View.INVISIBLE);
        }

        String sentTime = mInboxItemList.get(position).getCreatedAt();
        // computeTime sorts the sent time into a category with a count that the matching string
        // resource formats, e.g. category hour with count 3 fills inbox_time_hours_ago; a category
        // outside the switch leaves the time text empty.
        LBUtil.InboxTime inboxTimer = LBUtil.computeTime(mContext, sentTime);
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

        // The sender's name is colored from its first occurrence in the formatted message, e.g.
        // "Gift from bob" gives start 10 and end 13; the prefix string must contain the name,
        // since indexOf returning -1 makes an invalid span.
        SpannableString ss = new SpannableString(messageText);
        int start = messageText.indexOf(fromUserName);
        ss.setSpan(
                new ForegroundColorSpan(mContext.getResources()
                        .getColor(R.color.TitleGreen)),
                start, fromUserName.length() + start,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        inboxViewHolder.mMessage.setText(ss);

        String previewImageUrl = inboxItem.getPreviewImageUrl();
        // Cleared first so a recycled row doesn't show the previous gift while the new image
        // loads, or when this gift has none. The tag lets a late download see the row moved on.
        inboxViewHolder.mGiftImage.setImageBitmap(null);
        inboxViewHolder.mGiftImage.setTag(previewImageUrl);
        if (!TextUtils.isEmpty(previewImageUrl)) {
            // A cached bitmap is shown at once. Otherwise a download runs on the shared thread
            // pool, so several rows can load in parallel; a failed download leaves the row blank
            // and is tried again on the next bind.
            if (mBitmapCache.get(previewImageUrl) != null) {
                inboxViewHolder.mGiftImage.setImageBitmap(mBitmapCache.get(previewImageUrl));
            } else {
                DownloadUrlImageTask downloadImageTask =
                        new DownloadUrlImageTask(inboxViewHolder.mGiftImage, false);
                downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previewImageUrl);
            }
        }

        // The listener is replaced on every bind, so it closes over this row's current inboxItem
        // rather than one the recycled row showed before.
        inboxViewHolder.mCollectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The collect request gets a single gift id, taken from getId, not the numeric
                // item id used for the database.
                String[] ids = new String[] {
                    inboxItem.getId()
                };
                imageUrl = inboxItem.getImageUrl();
                previewSVGUrl = inboxItem.getPreviewSVGUrl();

                // With an existing record, the gift is marked purchased, and its status moves to
                // bought if it was store_viewed, else to stable. Without one, a new record is
                // inserted with status bought, the remote image and preview SVG URLs, and local
                // paths under the app's images directory named by retrieveSVGName.
                if (mLBDataBaseController.checkDataExistbyID(inboxItem.getItemId())) {
                    LBDatabaseModel data = mLBDataBaseController.queryDataByID(inboxItem.getItemId());
                    int status = data.getStatus();
                    HashMap<String, Integer> values = new HashMap<String, Integer>();
                    values.put("purchased", 1);
                    if (status == LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_viewed)) {
                        values.put("status", LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.bought));
                    } else {
                        values.put("status", LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.stable));
                    }
                    // update database
                    mLBDataBaseController.updateDataByID(inboxItem.getItemId(), values);
                } else {
                    mLBDataBaseController.addValuesIntoTable(inboxItem.getItemId(), inboxItem.getPrice(), inboxItem.getPriority(),
                            null, 1, inboxItem.getCategory(), inboxItem.getName(),
                            "/data/data/com.calvofen.minime/images/" + LBUtil.retrieveSVGName(inboxItem.getImageUrl()),
                            inboxItem.getImageUrl(),
                            "/data/data/com.calvofen.minime/images/" + LBUtil.retrieveSVGName(inboxItem.getPreviewSVGUrl()),
                            inboxItem.getPreviewSVGUrl(), LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.bought));
                }

                // The request is built with this adapter and the live item list and executed right
                // away; the database write above has already happened, whatever the server
                // answers.
                MiniMeOAuthClientHelper.getInstance(mContext).collectGifts(ids, InboxAdapter.this, mInboxItemList).execute();

                // Both SVG files are fetched on the thread pool from the URLs just stored in the
                // shared fields.
                SaveSVGTask saveSVGTask = new SaveSVGTask();
                saveSVGTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl, previewSVGUrl);
                // When the list holds only one item, the list's parent, which must be a
                // RelativeLayout, hides collect_all and shows textView_pending.
                if (mInboxItemList.size() == 1) {
                    ((RelativeLayout) parent.getParent()).findViewById(R.id.collect_all).setVisibility(View.INVISIBLE);
                    ((RelativeLayout) parent.getParent()).findViewById(R.id.textView_pending).setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }

    /**
     * params[0] is the item image URL and params[1] the preview SVG URL. Always returns true.
     */
    class SaveSVGTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * The downloads run one after the other on a single worker thread, first the item image
         * and then the preview SVG.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // save imageUrl
            LBUtil.downloadAndSaveSVG(params[0]);
            // save previewSVGUrl
            LBUtil.downloadAndSaveSVG(params[1]);

            return true;
        }

    }

    /**
     * Loads one bitmap from a URL, then puts it into the given ImageView if that still shows the
     * URL, and caches it under that URL.
     */
    private class DownloadUrlImageTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView mImageView;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread.
         */
        private String mUrl;
        /**
         * When true, the image is downscaled and cut to a circle; this adapter creates the task
         * with false.
         */
        private boolean mIsRounded;

        public DownloadUrlImageTask(ImageView imageView, boolean isRounded) {
            mImageView = imageView;
            mIsRounded = isRounded;
        }

        protected Bitmap doInBackground(String... urls) {
            mUrl = urls[0];
            Bitmap avatarBitmap = null;
            try {
                InputStream in = new URL(mUrl).openStream();
                // The rounded path reads the stream twice. A bounds-only decode finds the height,
                // then a fresh connection decodes with an inSampleSize of height / 60, e.g. 250 px
                // gives scale 4 and about 62 px, while 60 px or less keeps scale 1.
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
                    // The decoded bitmap paints through a clamped shader into a circle centered in
                    // a same-size ARGB_4444 bitmap, with a radius of half the width, leaving the
                    // corners transparent.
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
                    // The plain path decodes the full-size image from a single connection.
                    avatarBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                // Any failure, including a null decode in the rounded path, is logged and yields a
                // null result.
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
