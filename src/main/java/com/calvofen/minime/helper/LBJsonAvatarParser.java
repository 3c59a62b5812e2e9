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
     * Reads root[category].id. On any parse or lookup failure it returns the last id read
     * successfully, or 0 if none was read yet.
     */
    public int getCategoryID(String category){
        try{
            JSONObject jsonRootObject = new JSONObject(mJsonString);
            JSONObject CategoryObject = jsonRootObject.getJSONObject(category);
            mId = CategoryObject.getInt("id");

        } catch (Exception e){
            e.printStackTrace();
        }
        return mId;
    }

    /**
     * Same rule for "color": a failure returns the previous color, or null.
     */
    public String getCategoryColor(String category) {
        try{
            JSONObject jsonRootObject = new JSONObject(mJsonString);
            JSONObject CategoryObject = jsonRootObject.getJSONObject(category);
            mColor = CategoryObject.getString("color");

        } catch (Exception e){
            e.printStackTrace();
        }
        return mColor;
    }
}
