/*
 * Shows a scrollable row of the user's avatars, one per entry of mLBAvatarsIDs. Each bind renders
 * that avatar into the shared LBSignInAvatarView, captures it as a bitmap and puts it in the row's
 * ImageView. Tapping an avatar opens EditAvatarActivity with that avatar's id, name and per-part
 * style and colour maps, then closes the limit-hit dialog on the hosting ProfileActivity. The four
 * lists are read at the same position, so they must have the same length and order.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvofen.minime.EditAvatarActivity;
import com.calvofen.minime.ProfileActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.model.LBAvatarsColor;
import com.calvofen.minime.model.LBAvatarsID;
import com.calvofen.minime.model.LBItem;
import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.view.LBSignInAvatarView;

import java.util.ArrayList;
import java.util.HashMap;

public class LimitHitPagerAdapter extends RecyclerView.Adapter<LimitHitPagerAdapter.ViewHolder> {

    private static final String TAG = "LimitHitPagerAdapter";
    /**
     * Used both to start the edit activity and, cast to ProfileActivity, to cancel the dialog, so
     * the adapter has to be built with a ProfileActivity context.
     */
    private final Context mContext;
    private LruCache<String, Bitmap> mBitmapCache;
    /**
     * LruCache counts each entry as 1 unless sizeOf is overridden, so this caps the cache at 40
     * bitmaps rather than 40 bytes.
     */
    private static final int BITMAP_CACHE_SIZE = 40;
    /**
     * Parallel lists: index i of each one describes the same avatar.
     */
    private ArrayList<Integer> mAvatarsIDs = new ArrayList<Integer>();
    private ArrayList<String> mAvatarsNames = new ArrayList<String>();
    private ArrayList<LBAvatarsID> mLBAvatarsIDs = new ArrayList<LBAvatarsID>();
    private ArrayList<LBAvatarsColor> mLBAvatarsColors = new ArrayList<LBAvatarsColor>();
    /**
     * A single view is shared by every position, so each bind overwrites what the previous bind
     * drew before capturing it.
     */
    private LBSignInAvatarView mLBSignInAvatarView;
    /**
     * Width and height of the placeholder bitmap, in pixels.
     */
    private final int BITMAP_PREVIEW_DEFAULT_SIZE = 144;
    private ArrayList<LBItem> mLBItemList;

    /**
     * The lists are stored by reference, so later changes the caller makes to them are seen by
     * this adapter.
     */
    public LimitHitPagerAdapter(Context context,
                                LBSignInAvatarView avatarView,
                                ArrayList<Integer> avatarsIDs,
                                ArrayList<String> avatarsNames,
                                ArrayList<LBAvatarsID> lbAvatarsIDs,
                                ArrayList<LBAvatarsColor> lbAvatarsColors) {
        mContext = context;
        mLBSignInAvatarView = avatarView;
        mAvatarsIDs = avatarsIDs;
        mAvatarsNames = avatarsNames;
        mLBAvatarsIDs = lbAvatarsIDs;
        mLBAvatarsColors = lbAvatarsColors;
        mBitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_limit_hit_avatars, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        setupView(holder.mAvatarImageView, position);
    }

    @Override
    public int getItemCount() {
        // Only this list sets the item count, so a shorter ID, name or colour list makes binding
        // or clicking throw IndexOutOfBoundsException.
        return mLBAvatarsIDs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mAvatarImageView;

        ViewHolder(View view) {
            super(view);
            this.mAvatarImageView = (ImageView) view.findViewById(R.id.avatar_imageView);
            // The listener is attached once per holder, and the position is read at click time, so
            // a recycled holder reports the item it currently shows.
            this.mAvatarImageView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, EditAvatarActivity.class);
            Bundle bundle = new Bundle();
            // The position-indexed lists give the id and name, and the part maps are rebuilt for
            // the same position; HashMap is Serializable, which is what lets putExtra carry the
            // maps.
            bundle.putInt("id", mAvatarsIDs.get(getPosition()));
            bundle.putString("name", mAvatarsNames.get(getPosition()));
            intent.putExtras(bundle);
            intent.putExtra("parseStylesId", parsingStylesId(getPosition()));
            intent.putExtra("parseStylesColor", parsingStylesColor(getPosition()));
            // The dialog is cancelled only after the activity has been started, so the navigation
            // is not lost if the dialog dismissal tears down the host's UI state.
            mContext.startActivity(intent);
            ((ProfileActivity) mContext).cancelLBLimitHitDialog();
        }
    }

    /**
     * Shows a white square first, then replaces it with the rendered avatar within the same call,
     * so the final image is always the captured full-body bitmap.
     */
    private void setupView(ImageView avatarImageView, int position) {
        // White placeholder shown until the avatar is rendered
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_PREVIEW_DEFAULT_SIZE, BITMAP_PREVIEW_DEFAULT_SIZE, Bitmap.Config.RGB_565);
        // RGB_565 has no alpha channel, so the white fill sets every pixel of the placeholder.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        avatarImageView.setImageBitmap(bitmap);

        // Renders this position's styles and colours into the shared view, which must finish
        // before the capture on the next line reads it.
        mLBSignInAvatarView.drawAvatar(false, false, parsingStylesId(position), parsingStylesColor(position), 0, 0);
        // The view returned for saving is rendered with the same maps and turned into a bitmap by
        // LBUtil.
        Bitmap fullBodyBitmap = LBUtil.getBitmapFromView(mLBSignInAvatarView.getViewForSavingAvatar(false, parsingStylesId(position), parsingStylesColor(position), 0, 0), false);
        avatarImageView.setImageBitmap(fullBodyBitmap);
    }

    /**
     * Builds a fresh map from each of the 15 body-part keys to that part's style id for the avatar
     * at position, e.g. position 2 reads every getter of mLBAvatarsIDs.get(2).
     */
    private HashMap<Integer, Integer> parsingStylesId(int position) {
        HashMap<Integer, Integer> parseStylesId = new HashMap<Integer, Integer>();
        parseStylesId.put(LBAvatarPart.BODY_PART_FACE, mLBAvatarsIDs.get(position).getFace());
        parseStylesId.put(LBAvatarPart.BODY_PART_HAIR_FRONT, mLBAvatarsIDs.get(position).getHair_front());
        parseStylesId.put(LBAvatarPart.BODY_PART_HAIR_BACK, mLBAvatarsIDs.get(position).getHair_back());
        parseStylesId.put(LBAvatarPart.BODY_PART_EYES, mLBAvatarsIDs.get(position).getEyes());
        parseStylesId.put(LBAvatarPart.BODY_PART_MOUTH, mLBAvatarsIDs.get(position).getMouth());
        parseStylesId.put(LBAvatarPart.BODY_PART_NOSE, mLBAvatarsIDs.get(position).getNose());
        parseStylesId.put(LBAvatarPart.BODY_PART_FACIAL, mLBAvatarsIDs.get(position).getFacial());
        parseStylesId.put(LBAvatarPart.BODY_PART_CHEEKS, mLBAvatarsIDs.get(position).getCheeks());
        parseStylesId.put(LBAvatarPart.BODY_PART_SPECS, mLBAvatarsIDs.get(position).getSpecs());
        parseStylesId.put(LBAvatarPart.BODY_PART_ACCESSORY, mLBAvatarsIDs.get(position).getAccessory());
        parseStylesId.put(LBAvatarPart.BODY_PART_TOP, mLBAvatarsIDs.get(position).getTop());
        parseStylesId.put(LBAvatarPart.BODY_PART_BOTTOM, mLBAvatarsIDs.get(position).getBottom());
        parseStylesId.put(LBAvatarPart.BODY_PART_SHOES, mLBAvatarsIDs.get(position).getShoes());
        parseStylesId.put(LBAvatarPart.BODY_PART_BACKDROP, mLBAvatarsIDs.get(position).getBackdrop());
        parseStylesId.put(LBAvatarPart.BODY_PART_SPEECH, mLBAvatarsIDs.get(position).getSpeech());
        return parseStylesId;
    }

    /**
     * Same 15 body-part keys as parsingStylesId, but the values are the colour strings from
     * mLBAvatarsColors at position.
     */
    private HashMap<Integer, String> parsingStylesColor(int position) {
        HashMap<Integer, String> parseStylesColor = new HashMap<Integer, String>();
        parseStylesColor.put(LBAvatarPart.BODY_PART_FACE, mLBAvatarsColors.get(position).getFace());
        parseStylesColor.put(LBAvatarPart.BODY_PART_HAIR_FRONT, mLBAvatarsColors.get(position).getHair_front());
        parseStylesColor.put(LBAvatarPart.BODY_PART_HAIR_BACK, mLBAvatarsColors.get(position).getHair_back());
        parseStylesColor.put(LBAvatarPart.BODY_PART_EYES, mLBAvatarsColors.get(position).getEyes());
        parseStylesColor.put(LBAvatarPart.BODY_PART_MOUTH, mLBAvatarsColors.get(position).getMouth());
        parseStylesColor.put(LBAvatarPart.BODY_PART_NOSE, mLBAvatarsColors.get(position).getNose());
        parseStylesColor.put(LBAvatarPart.BODY_PART_FACIAL, mLBAvatarsColors.get(position).getFacial());
        parseStylesColor.put(LBAvatarPart.BODY_PART_CHEEKS, mLBAvatarsColors.get(position).getCheeks());
        parseStylesColor.put(LBAvatarPart.BODY_PART_SPECS, mLBAvatarsColors.get(position).getSpecs());
        parseStylesColor.put(LBAvatarPart.BODY_PART_ACCESSORY, mLBAvatarsColors.get(position).getAccessory());
        parseStylesColor.put(LBAvatarPart.BODY_PART_TOP, mLBAvatarsColors.get(position).getTop());
        parseStylesColor.put(LBAvatarPart.BODY_PART_BOTTOM, mLBAvatarsColors.get(position).getBottom());
        parseStylesColor.put(LBAvatarPart.BODY_PART_SHOES, mLBAvatarsColors.get(position).getShoes());
        parseStylesColor.put(LBAvatarPart.BODY_PART_BACKDROP, mLBAvatarsColors.get(position).getBackdrop());
        parseStylesColor.put(LBAvatarPart.BODY_PART_SPEECH, mLBAvatarsColors.get(position).getSpeech());
        return parseStylesColor;
    }
}
