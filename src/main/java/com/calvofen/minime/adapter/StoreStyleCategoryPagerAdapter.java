/*
 * Shows one icon per avatar body part, and tapping an icon swaps a StoreStylePagerAdapter for that
 * part onto the shared style list, asking the server helper to load its items. A row's adapter
 * position is used directly as its body-part number: onBindViewHolder stores it as the icon's tag,
 * and the click handler reads it back as both the selection and the category to load. Categories
 * with no stored server items are hidden, and the "new" badge follows the category's store_new
 * status in the database. After each tap, a background check refreshes the tapped row's badge and
 * then rebinds every row so the selection highlight moves.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.view.LBSignInAvatarView;

import java.util.HashMap;

public class StoreStyleCategoryPagerAdapter extends RecyclerView.Adapter<StoreStyleCategoryPagerAdapter.ViewHolder> {
    private static final String TAG = StoreStyleCategoryPagerAdapter.class.getSimpleName();
    /**
     * Static, so the style list set by the latest constructor is the one every click handler
     * fills, whichever instance the click comes from.
     */
    private static RecyclerView mStyleRecyclerView;
    /**
     * Selected body part. It is static, so a new adapter instance keeps the last selection instead
     * of returning to hair front, and BackgroundTask reads it off the UI thread.
     */
    private static int mPosition = LBAvatarPart.BODY_PART_HAIR_FRONT;
    private final Context mContext;
    private LBSignInAvatarView mLBSignInAvatarView;
    private LBDataBaseController mLBDataBaseController;
    /**
     * Both maps are handed unchanged to each StoreStylePagerAdapter. If either is null, no style
     * list is built, neither here nor on click.
     */
    private HashMap<Integer, Integer> mParseStylesId = null;
    private HashMap<Integer, String> mParseStylesColor = null;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mStyleCategoryImageView;
        ImageView mNewImageView;

        ViewHolder(View view) {
            super(view);
            mStyleCategoryImageView = (ImageView) view.findViewById(R.id.style_category_imageView);
            mNewImageView = (ImageView) view.findViewById(R.id.new_imageView);
        }
    }

    // Provide a suitable constructor, depending on the kind of dataset.
    public StoreStyleCategoryPagerAdapter(Context context, RecyclerView styleRecyclerView, LBSignInAvatarView signInAvatarView, HashMap<Integer, Integer> parseStylesId, HashMap<Integer, String> parseStylesColor) {
        // Preloads the hair-front category, the default selection, so the style list has content
        // before any tap.
        mContext = context;
        mStyleRecyclerView = styleRecyclerView;
        mLBSignInAvatarView = signInAvatarView;
        mParseStylesId = parseStylesId;
        mParseStylesColor = parseStylesColor;
        mLBDataBaseController = new LBDataBaseController(context);

        if (mParseStylesId != null && mParseStylesColor != null) {
            StoreStylePagerAdapter storeStylePagerAdapter = new StoreStylePagerAdapter(mContext, LBAvatarPart.BODY_PART_HAIR_FRONT, mLBSignInAvatarView, mParseStylesId, mParseStylesColor);
            // The request is handed the new adapter along with the body part's svg part name, and
            // the adapter starts with an empty item list.
            MiniMeOAuthClientHelper.getInstance(mContext).getServerItemsByCategory(storeStylePagerAdapter, LBAvatarPart.getSvgPartNameWithBodyPart(LBAvatarPart.BODY_PART_HAIR_FRONT)).execute();
            mStyleRecyclerView.setAdapter(storeStylePagerAdapter);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_list_style_category, parent, false);

        ViewHolder vh = new ViewHolder(v);

        vh.mStyleCategoryImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The static selection is updated first so that the BackgroundTask and the rebind
                // from notifyDataSetChanged both see the tapped part.
                mPosition = (int) v.getTag();
                if (mParseStylesId != null && mParseStylesColor != null) {
                    StoreStylePagerAdapter storeStylePagerAdapter = new StoreStylePagerAdapter(v.getContext(), (int) v.getTag(), mLBSignInAvatarView, mParseStylesId, mParseStylesColor);
                    MiniMeOAuthClientHelper.getInstance(v.getContext()).getServerItemsByCategory(storeStylePagerAdapter, LBAvatarPart.getSvgPartNameWithBodyPart((int) v.getTag())).execute();
                    mStyleRecyclerView.setAdapter(storeStylePagerAdapter);
                }

                // vh is the holder this listener was created for, so only that row's badge is set
                // directly. The other rows are refreshed by the rebind in setupView.
                new BackgroundTask(vh.mNewImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The tag carries the body part to the click listener, because the listener is attached
        // once in onCreateViewHolder while the holder may later be rebound to another position.
        holder.mStyleCategoryImageView.setTag(position);

        // A category with zero items stored from the server is collapsed with GONE, so it takes no
        // space in the list.
        if (mLBDataBaseController.getItemsFromServer(LBAvatarPart.getSvgPartNameWithBodyPart(position)).size() == 0) {
            holder.mStyleCategoryImageView.setVisibility(View.GONE);
            holder.mNewImageView.setVisibility(View.GONE);
        }
        else {
            holder.mStyleCategoryImageView.setVisibility(View.VISIBLE);
            if (mLBDataBaseController.getCategoryStatusByCategory(LBAvatarPart.getSvgPartNameWithBodyPart(position), LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_new))) {
                holder.mNewImageView.setVisibility(View.VISIBLE);
            }
            else {
                holder.mNewImageView.setVisibility(View.GONE);
            }
            int identifier = LBAvatarPart.getDrawableResourceIdFromBodyPart(position);

            holder.mStyleCategoryImageView.setImageResource(identifier);
            // Example: after a tap on position 3, mPosition is 3, so once notifyDataSetChanged
            // rebinds, only the row bound at 3 shows as selected.
            if (position == mPosition) {
                holder.mStyleCategoryImageView.setSelected(true);
            }
            else {
                holder.mStyleCategoryImageView.setSelected(false);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Every body part gets a row, including those hidden because they have no items.
        return LBAvatarPart.BODY_PART_TOTAL_COUNT;
    }

    /**
     * Queries the database off the UI thread, then applies the result and rebinds on the UI thread
     * in onPostExecute. Its String parameters are not read, and doInBackground always returns
     * true.
     */
    class BackgroundTask extends AsyncTask <String, Integer, Boolean>
    {
        private ImageView newImageView;
        private boolean setupNewImageFlag = false;

        public BackgroundTask(ImageView newImage) {
            newImageView = newImage;
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // mPosition is read when the task runs, not when it was queued, so a quick second tap
            // can make this check the later category.
            if (mLBDataBaseController.getCategoryStatusByCategory(LBAvatarPart.getSvgPartNameWithBodyPart(mPosition), LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_new))) {
                setupNewImageFlag = true;
            }
            else {
                setupNewImageFlag = false;
            }

            return true;
        }

        @Override
        protected void onPostExecute (Boolean results) {
            super.onPostExecute(results);
            setupView();
        }

        private void setupView() {
            if (setupNewImageFlag) {
                newImageView.setVisibility(View.VISIBLE);
            }
            else {
                newImageView.setVisibility(View.GONE);
            }

            // Rebinding all rows re-runs onBindViewHolder, which moves the selected state to the
            // new mPosition and reapplies every badge.
            notifyDataSetChanged();
        }
    }
}
