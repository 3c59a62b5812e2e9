/*
 * Names avatar body parts by int constants and, for each part, holds the list of item IDs loaded
 * from LBDataBaseController. partsForSelection builds one instance per selectable part. Each
 * constructor queries the database with the part name from getSvgPartNameWithBodyPart, and callers
 * then read that list eight IDs at a time through getStylesImageID.
 * getDrawableResourceIdFromBodyPart maps a part to its tab drawable. The same int constants drive
 * both switch tables, so a new part needs a constant plus a case in each.
 */
package com.calvofen.minime.model;

import android.content.Context;

import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;

import java.util.ArrayList;
import java.util.List;

public class LBAvatarPart {
    public static final int BODY_PART_FACE = 0;
    public static final int BODY_PART_HAIR_FRONT = 1;
    public static final int BODY_PART_HAIR_BACK = 2;
    public static final int BODY_PART_EYES = 3;
    public static final int BODY_PART_MOUTH = 4;
    public static final int BODY_PART_NOSE = 5;
    public static final int BODY_PART_FACIAL = 6;
    public static final int BODY_PART_CHEEKS = 7;
    public static final int BODY_PART_SPECS = 8;
    public static final int BODY_PART_ACCESSORY = 9;
    public static final int BODY_PART_TOP = 10;
    public static final int BODY_PART_BOTTOM = 11;
    public static final int BODY_PART_SHOES = 12;
    public static final int BODY_PART_BACKDROP = 13;
    public static final int BODY_PART_SPEECH = 14;
    public static final int BODY_PART_BASIC_BODY = 15;
    /**
     * One more than the highest part index, BODY_PART_BASIC_BODY at 15.
     */
    public static final int BODY_PART_TOTAL_COUNT = 16;

    /**
     * Item IDs for this part in the order the database query returns them; the constructor
     * replaces the whole list.
     */
    private List<Integer> styleImageID;
    private int mBodyPartInt;

    /**
     * Returns fifteen parts in constant order 0 to 14, so a part's list position equals its
     * body-part int; BODY_PART_BASIC_BODY is left out. Each element runs its own query through the
     * constructor, so one call costs fifteen database queries.
     */
    public static List<LBAvatarPart> partsForSelection(Context context) {

        List<LBAvatarPart> parts = new ArrayList<>();

        parts.add(new LBAvatarPart(BODY_PART_FACE, context));

        parts.add(new LBAvatarPart(BODY_PART_HAIR_FRONT, context));

        parts.add(new LBAvatarPart(BODY_PART_HAIR_BACK, context));

        parts.add(new LBAvatarPart(BODY_PART_EYES, context));

        parts.add(new LBAvatarPart(BODY_PART_MOUTH, context));

        parts.add(new LBAvatarPart(BODY_PART_NOSE, context));

        parts.add(new LBAvatarPart(BODY_PART_FACIAL, context));

        parts.add(new LBAvatarPart(BODY_PART_CHEEKS, context));

        parts.add(new LBAvatarPart(BODY_PART_SPECS, context));

        parts.add(new LBAvatarPart(BODY_PART_ACCESSORY, context));

        parts.add(new LBAvatarPart(BODY_PART_TOP, context));

        parts.add(new LBAvatarPart(BODY_PART_BOTTOM, context));

        parts.add(new LBAvatarPart(BODY_PART_SHOES, context));

        parts.add(new LBAvatarPart(BODY_PART_BACKDROP, context));

        parts.add(new LBAvatarPart(BODY_PART_SPEECH, context));

        return parts;
    }

    public static int getDrawableResourceIdFromBodyPart(int bodyPartInt){
        // Starts at the face tab, which the default branch also returns, so BODY_PART_BASIC_BODY
        // and any value outside 0 to 14 get the face tab.
        int drawableResourceId = R.drawable.tab_faceshape;
        switch (bodyPartInt) {
            case BODY_PART_FACE:
                drawableResourceId = R.drawable.tab_faceshape;
                break;
            case BODY_PART_HAIR_FRONT:
                drawableResourceId = R.drawable.tab_fronthair;
                break;
            case BODY_PART_HAIR_BACK:
                drawableResourceId = R.drawable.tab_backhair;
                break;
            case BODY_PART_EYES:
                drawableResourceId = R.drawable.tab_eyes;
                break;
            case BODY_PART_MOUTH:
                drawableResourceId = R.drawable.tab_mouth;
                break;
            case BODY_PART_NOSE:
                drawableResourceId = R.drawable.tab_nose;
                break;
            case BODY_PART_FACIAL:
                drawableResourceId = R.drawable.tab_facial;
                break;
            case BODY_PART_CHEEKS:
                drawableResourceId = R.drawable.tab_blush;
                break;
            case BODY_PART_SPECS:
                drawableResourceId = R.drawable.tab_specs;
                break;
            case BODY_PART_ACCESSORY:
                drawableResourceId = R.drawable.tab_accessory;
                break;
            case BODY_PART_TOP:
                drawableResourceId = R.drawable.tab_shirt;
                break;
            case BODY_PART_BOTTOM:
                drawableResourceId = R.drawable.tab_pants;
                break;
            case BODY_PART_SHOES:
                drawableResourceId = R.drawable.tab_shoes;
                break;
            case BODY_PART_BACKDROP:
                drawableResourceId = R.drawable.tab_backdrop;
                break;
            case BODY_PART_SPEECH:
                drawableResourceId = R.drawable.tab_speech;
                break;


            default:
                drawableResourceId = R.drawable.tab_faceshape;
                break;
        }

        return drawableResourceId;
    }

    /**
     * The context must be an LBActivity because it is cast to reach mApp; any other Context type
     * throws ClassCastException here.
     */
    public LBAvatarPart(int bodyPart, Context context) {

        LBDataBaseController mLBDataBaseController = new LBDataBaseController(context);
        styleImageID = new ArrayList<>();
        // The app's login flag only switches the boolean passed to the query; the part name, from
        // getSvgPartNameWithBodyPart, is the same in both branches.
        if (((LBActivity)context).mApp.getLoginMiniMe()) {
            styleImageID = mLBDataBaseController.getItemsIDOrderByPriorityASC(getSvgPartNameWithBodyPart(bodyPart), true);
        } else {
            styleImageID = mLBDataBaseController.getItemsIDOrderByPriorityASC(getSvgPartNameWithBodyPart(bodyPart), false);
        }

        mBodyPartInt = bodyPart;
    }


    public int getBodyPartInt(){
        return mBodyPartInt;
    }

    public int getDrawableResourceId(){
        return getDrawableResourceIdFromBodyPart(mBodyPartInt);

    }

	/**
	 * Counts the IDs as a double and reports 0 when the list is null.
	 */
	public double getSize() {
        return styleImageID != null ? styleImageID.size() : 0;
	}

    /**
     * Pages are numbered from 1 with eight IDs each, and the last page is cut off at the end of
     * the list. With 10 IDs, page 2 gives from = 8 and to = 16, which is clamped to 10, so the IDs
     * at indexes 8 and 9 come back. Page 3 gives from = 16, so the loop never runs and the result
     * is empty. Page 0 gives from = -8, and get(-8) throws.
     */
    public List<Integer> getStylesImageID(int page){
        List<Integer> currentResult = new ArrayList<>();

        int ITEM_PER_PAGE = 8;
        int from = (page - 1) * ITEM_PER_PAGE;
        int to = from + ITEM_PER_PAGE;
        if (styleImageID.size() < to) {
            to = styleImageID.size();
        }

        for (int i = from; i < to; i++) {
            currentResult.add(styleImageID.get(i));
        }
        return currentResult;

    }
    public static String getSvgPartNameWithBodyPart(int bodyPart) {


        // There is no default branch, so any value outside 0 to 15 returns null, and the
        // constructor hands that null to the database query as the part name.
        String partName = null;
        switch(bodyPart) {
            case BODY_PART_FACE:
                partName = "face";
                break;
            case BODY_PART_HAIR_FRONT:
                partName = "hair_front";
                break;
            case BODY_PART_HAIR_BACK:
                partName = "hair_back";
                break;
            case BODY_PART_EYES:
                partName = "eyes";
                break;
            case BODY_PART_MOUTH:
                partName = "mouth";
                break;
            case BODY_PART_NOSE:
                partName = "nose";
                break;
            case BODY_PART_FACIAL:
                partName = "facial";
                break;
            case BODY_PART_CHEEKS:
                partName = "cheeks";
                break;
            case BODY_PART_SPECS:
                partName = "specs";
                break;
            case BODY_PART_ACCESSORY:
                partName = "accessory";
                break;
            case BODY_PART_TOP:
                partName = "top";
                break;
            case BODY_PART_BOTTOM:
                partName = "bottom";
                break;
            case BODY_PART_SHOES:
                partName = "shoes";
                break;
            case BODY_PART_BACKDROP:
                partName = "backdrop";
                break;
            case BODY_PART_SPEECH:
                partName = "speech";
                break;
            case BODY_PART_BASIC_BODY:
                partName = "basic_body";
                break;
        }

        return partName;
    }
}
