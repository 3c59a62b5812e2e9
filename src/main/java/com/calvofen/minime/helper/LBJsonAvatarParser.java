/*
 * Pulls per-category fields out of a JSON document whose top-level keys are category names, each
 * mapping to an object with id and color. Every call reparses the whole string stored by the
 * constructor, and failures are printed and turned into a default value instead of being thrown.
 */
package com.calvofen.minime.helper;

import org.json.JSONObject;

public class LBJsonAvatarParser {

    private String mJsonString;
    private int mId;
    private String mColor;

    public LBJsonAvatarParser(String jsonString){
        mJsonString = jsonString;
    }

    /**
     * Reads root[category].id. On any parse or lookup failure it returns 0.
     */
    public int getCategoryID(String category){
        try{
            JSONObject jsonRootObject = new JSONObject(mJsonString);
            JSONObject CategoryObject = jsonRootObject.getJSONObject(category);
            // A missing category or id throws here and ends in the 0 return, so a stored id of 0
            // looks the same as a failure.
            mId = CategoryObject.getInt("id");

        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
        return mId;
    }

    /**
     * Same rule for "color": a failure returns null.
     */
    public String getCategoryColor(String category) {
        try{
            JSONObject jsonRootObject = new JSONObject(mJsonString);
            JSONObject CategoryObject = jsonRootObject.getJSONObject(category);
            mColor = CategoryObject.getString("color");

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return mColor;
    }
}
