/*
 * Turns an avatar part category into a list of color ints read from a matching integer-array
 * resource. getColorsResourcesName picks the array's name, and getColorsFromResources resolves
 * that name at runtime and copies the array's values, in order, into a list of boxed Integers.
 */
package com.calvofen.minime.helper;

import android.content.Context;

import com.calvofen.minime.R;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.util.LBLog;

import java.util.ArrayList;
import java.util.List;

public class LBColorHelper {
    private static final String TAG = "LBColorHelper";

    /**
     * Several categories share one array: accessory, top, bottom and shoes all get "shirt_colors",
     * and both hair parts get "hair_colors". Any category not listed also gets "hair_colors" and
     * is logged.
     */
    private static String getColorsResourcesName(int item_category) {
        String resourcesName = "hair_colors";
        switch (item_category) {
            case LBAvatarPart.BODY_PART_FACE:
                resourcesName = "skin_colors";
                break;
            case LBAvatarPart.BODY_PART_ACCESSORY:
            case LBAvatarPart.BODY_PART_TOP:
            case LBAvatarPart.BODY_PART_BOTTOM:
            case LBAvatarPart.BODY_PART_SHOES:
                resourcesName = "shirt_colors";
                break;
            case LBAvatarPart.BODY_PART_EYES:
                resourcesName = "eyes_colors";
                break;
            case LBAvatarPart.BODY_PART_MOUTH:
                resourcesName = "mouth_colors";
                break;
            case LBAvatarPart.BODY_PART_SPECS:
                resourcesName = "specs_colors";
                break;
            case LBAvatarPart.BODY_PART_BACKDROP:
                resourcesName = "backdrop_colors";
                break;
            case LBAvatarPart.BODY_PART_HAIR_FRONT:
            case LBAvatarPart.BODY_PART_HAIR_BACK:
                resourcesName = "hair_colors";
                break;
            default:
                resourcesName = "hair_colors";
                LBLog.v(TAG, "use default color, fail");
                break;
        }
        return resourcesName;
    }

    /**
     * Example: BODY_PART_FACE maps to "skin_colors", which is looked up as an "array" resource in
     * the app's own package, and the returned list holds that array's values.
     */
    public static List<Integer> getColorsFromResources(Context context, int item_category) {
        String resourcesName = getColorsResourcesName(item_category);
        List<Integer> convertedColorsArray = new ArrayList<>();

        // This fallback id is kept only if getIdentifier itself throws. For a name with no
        // resource, getIdentifier returns 0, and getIntArray(0) below then throws
        // Resources.NotFoundException to the caller because it runs outside the try.
        int resId = R.array.hair_colors;

        try {
            resId = context.getResources().getIdentifier(resourcesName, "array", context.getPackageName());
        } catch (Exception e) {
            LBLog.v(TAG, "getColorsFromResources error");
        }

        int[] colors_rgb_array = context.getResources().getIntArray(resId);

        // The list keeps the resource's order, so index i of the result is entry i of the XML
        // array.
        for (int color : colors_rgb_array) {
            convertedColorsArray.add(color);
        }
        return convertedColorsArray;
    }
}
