/*
 * Lists avatar parts, showing each part's drawable and a "new" badge. The badge depends on a
 * database lookup of the row's category for the bought status. The context must be an LBActivity,
 * because its application's login state is read on every row.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.util.LBUtil;

import java.util.List;

public class PartsAdapter extends ArrayAdapter {

    private static final String TAG = "PartsAdapter";
    List<LBAvatarPart> mItems;
    Context mContext;
    int mResource;
    int mTextResId;
    LayoutInflater mInflater;
    LBDataBaseController mLBDataBaseController;

    public PartsAdapter(Context context, int resource, int textViewResourceId, List<LBAvatarPart> objects) {
        // getView inflates R.layout.list_item_part itself, so the resource ids given here do not
        // decide how rows look.
        super(context, resource, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mTextResId = textViewResourceId;
        mItems = objects;
        mContext = context;
        // One controller per adapter, queried once for each row that getView binds.
        mLBDataBaseController = new LBDataBaseController(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_part, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
            holder.new_imageView = (ImageView)convertView.findViewById(R.id.new_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LBAvatarPart objectPart = mItems.get(position);
        int resId = objectPart.getDrawableResourceId();
        System.gc();
        // The category is looked up by row position, not from objectPart, so the list has to be
        // ordered by body part for the badge to match the image.
        String category = LBAvatarPart.getSvgPartNameWithBodyPart(position);
        holder.imageView.setImageResource(resId);
        // The "new" badge is only shown to logged-in users
        if (((LBActivity)mContext).mApp.getLoginMiniMe()) {
            // The badge is visible when the database reports a true status for this category and
            // the bought status value.
            if (mLBDataBaseController.getCategoryStatusByCategory(category, LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.bought))) {
                holder.new_imageView.setVisibility(View.VISIBLE);
            } else {
                holder.new_imageView.setVisibility(View.GONE);
            }
        }
        else {
            // Visibility is set on every branch, so a recycled row never keeps the badge of the
            // row it showed before.
            holder.new_imageView.setVisibility(View.GONE);
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView imageView;
        ImageView new_imageView;
    }
}
