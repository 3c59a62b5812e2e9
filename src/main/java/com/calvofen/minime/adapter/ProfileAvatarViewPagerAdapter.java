/*
 * Pages through the user's avatars, one page per entry, rendering each through the shared
 * LBSignInAvatarView and capturing it as a bitmap. Tapping a page either switches
 * ProfileActivity's mode, when the application's link flag is set, or opens EditAvatarActivity
 * with the avatar's id, name and part maps. refreshAdapter removes an avatar or inserts one at the
 * front of all four parallel lists, then notifies the pager. Because getItemPosition always
 * returns POSITION_NONE, every notify makes the ViewPager destroy and recreate its pages, which
 * keeps each page's captured position current.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvofen.minime.EditAvatarActivity;
import com.calvofen.minime.LBActivity;
import com.calvofen.minime.ProfileActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.application.LBApplication;
import com.calvofen.minime.model.LBAvatarsColor;
import com.calvofen.minime.model.LBAvatarsID;
import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.view.LBSignInAvatarView;

import java.util.ArrayList;

public class ProfileAvatarViewPagerAdapter extends PagerAdapter {

    private static final String TAG = "ProfileAvatarViewPagerAdapter";
    private ArrayList<Integer> mAvatarsIDs = null;
    private ArrayList<String> mAvatarsNames = null;
    private ArrayList<LBAvatarsID> mLBAvatarsIDs = null;
    private ArrayList<LBAvatarsColor> mLBAvatarsColors = null;
    /**
     * When true, tapping any page sends id 0 and sets the application's avatar default flag.
     */
    private boolean mMiniMePlaceHolderFlag;
    private LayoutInflater inflater;
    private LBSignInAvatarView mSignInAvatarView;
    private RelativeLayout mProfileAvatarView;
    /**
     * Overwritten by each instantiateItem, so it only refers to the most recently created page's
     * image.
     */
    private ImageView profileImageView;
    private Context mContext;
    private LBApplication mApp;

    public ProfileAvatarViewPagerAdapter(Context context,
                                         boolean miniMePlaceHolderFlag,
                                         LBSignInAvatarView avatarView,
                                         RelativeLayout relativeLayout,
                                         ArrayList<Integer> avatarsIDs,
                                         ArrayList<String> avatarsNames,
                                         ArrayList<LBAvatarsID> lbAvatarsIDs,
                                         ArrayList<LBAvatarsColor> lbAvatarsColors,
                                         LBApplication app) {
        mContext = context;
        mMiniMePlaceHolderFlag = miniMePlaceHolderFlag;
        mSignInAvatarView = avatarView;
        mProfileAvatarView = relativeLayout;
        mAvatarsIDs = avatarsIDs;
        mAvatarsNames = avatarsNames;
        mLBAvatarsIDs = lbAvatarsIDs;
        mLBAvatarsColors = lbAvatarsColors;
        inflater = LayoutInflater.from(context);
        mApp = app;
    }

    @Override
    public int getCount() {
        // The count comes from mAvatarsIDs, while clicks and drawing also index the name, ID and
        // colour lists at the same position.
        return mAvatarsIDs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object handed back by instantiateItem is the page view itself, so the check is plain
        // identity.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Not attached at inflation; the page is added to the container once it has been drawn.
        RelativeLayout viewItem = (RelativeLayout) inflater.inflate(R.layout.list_profile_pager, container, false);
        profileImageView = (ImageView)viewItem.findViewById(R.id.profile_imageView);

        // The position is fixed when the page is created, which stays correct because every data
        // change recreates all pages.
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In link mode the tap only switches ProfileActivity into mode 1 and starts no
                // activity; the context must be a ProfileActivity there and an LBActivity
                // otherwise.
                if (mApp.getFromMigmeLink()) {
                    ((ProfileActivity) mContext).changeMode(1);
                } else {
                    Intent intent = new Intent(mContext, EditAvatarActivity.class);
                    Bundle bundle = new Bundle();
                    // The name is still read from mAvatarsNames at this position, so the
                    // placeholder also needs a name entry.
                    if (mMiniMePlaceHolderFlag) {
                        ((LBActivity) mContext).mApp.setAvatarDefaultFlag(true);
                        bundle.putInt("id", 0);
                    } else {
                        ((LBActivity) mContext).mApp.setAvatarDefaultFlag(false);
                        bundle.putInt("id", mAvatarsIDs.get(position));
                    }
                    bundle.putString("name", mAvatarsNames.get(position).toString());
                    intent.putExtras(bundle);
                    intent.putExtra("parseStylesId", LBUtil.parsingStylesId(position, mLBAvatarsIDs));
                    intent.putExtra("parseStylesColor", LBUtil.parsingStylesColor(position, mLBAvatarsColors));
                    mContext.startActivity(intent);
                }
            }
        });

        drawAvatar(profileImageView, position);

        container.addView(viewItem);
        return viewItem;
    }

    /**
     * The container is cast to ViewPager, so this adapter works only inside one.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged rebuilds all pages instead of
        // keeping old ones.
        return POSITION_NONE;
    }

    /**
     * Renders into the shared view, captures it, and sets the bitmap on the given image. The style
     * and colour maps are built twice, once for drawing and once for the saved view.
     */
    private void drawAvatar(final ImageView profileImageView, int position) {
        mSignInAvatarView.drawAvatar(false, false, LBUtil.parsingStylesId(position, mLBAvatarsIDs), LBUtil.parsingStylesColor(position, mLBAvatarsColors), 0, 0);
        Bitmap fullBodyBitmap = LBUtil.getBitmapFromView(mSignInAvatarView.getViewForSavingAvatar(false, LBUtil.parsingStylesId(position, mLBAvatarsIDs), LBUtil.parsingStylesColor(position, mLBAvatarsColors), 0, 0), false);
        profileImageView.setImageBitmap(fullBodyBitmap);
    }

    /**
     * Changes the caller's own lists, since they were stored by reference, and returns the new
     * count; e.g. 3 avatars with mode 0 at position 1 returns 2, and mode 1 returns 4 with the new
     * avatar at index 0. Any other mode changes nothing but still notifies.
     */
    public int refreshAdapter(int currentPosition, int isDeleteorAdd, LBAvatarsID lbAvatarsID, LBAvatarsColor lbAvatarsColor, int miniMeID, String miniMeName) {

        // 0 removes the avatar at currentPosition, 1 inserts the given avatar at the front
        switch(isDeleteorAdd) {
            case 0:
                // currentPosition must be below the size of all four lists, or remove throws
                // IndexOutOfBoundsException.
                mAvatarsIDs.remove(currentPosition);
                mAvatarsNames.remove(currentPosition);
                mLBAvatarsIDs.remove(currentPosition);
                mLBAvatarsColors.remove(currentPosition);
                break;
            case 1:
                // Inserting at 0 moves every existing avatar up one index, and the rebuilt pages
                // pick up the new positions.
                mAvatarsIDs.add(0, miniMeID);
                mAvatarsNames.add(0, miniMeName);
                mLBAvatarsIDs.add(0, lbAvatarsID);
                mLBAvatarsColors.add(0, lbAvatarsColor);
                break;
            default:
                break;
        }
        // Triggers the full page rebuild through getItemPosition.
        notifyDataSetChanged();
        return mAvatarsIDs.size();
    }
}
