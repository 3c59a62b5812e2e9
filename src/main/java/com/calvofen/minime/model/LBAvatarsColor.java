/*
 * Holds one String per avatar body part, fifteen in all, in the same order as LBAvatarPart
 * constants 0 to 14; there is no basic-body entry. The constructor takes the values in that order.
 * Each field can then be read or replaced on its own through a getter and setter pair, so an
 * instance is mutable and every holder of a reference sees each change.
 */
package com.calvofen.minime.model;

public class LBAvatarsColor {
    private String mFace;
    private String mHair_front;
    private String mHair_back;

    private String mEyes;
    private String mMouth;
    private String mNose;
    private String mFacial;
    private String mCheeks;
    private String mSpecs;

    private String mAccessory;
    private String mTop;
    private String mBottom;
    private String mShoes;
    private String mBackdrop;
    private String mSpeech;



    /**
     * Parameter order follows LBAvatarPart from face to speech, not the alphabetical order of the
     * accessors below. Callers must pass values in that part order; swapping two String arguments
     * still compiles and stores them under the wrong parts.
     */
    public LBAvatarsColor(String face, String hair_front, String hair_back, String eyes, String mouth, String nose,
                          String facial, String cheeks, String specs, String accessory, String top, String bottom,
                          String shoes, String backdrop, String speech) {
        // These empty-string defaults are all overwritten further down, so a null argument is
        // stored as null rather than as an empty string.
        this.mFace = "";
        this.mHair_front = "";
        this.mHair_back = "";

        this.mEyes = "";
        this.mMouth = "";
        this.mNose  = "";
        this.mFacial = "";
        this.mCheeks = "";
        this.mSpecs = "";

        this.mAccessory = "";
        this.mTop = "";
        this.mBottom = "";
        this.mShoes = "";
        this.mBackdrop = "";
        this.mSpeech = "";

        this.mFace = face;
        this.mHair_front = hair_front;
        this.mHair_back = hair_back;

        this.mEyes = eyes;
        this.mMouth = mouth;
        this.mNose  = nose;
        this.mFacial = facial;
        this.mCheeks = cheeks;
        this.mSpecs = specs;

        this.mAccessory = accessory;
        this.mTop = top;
        this.mBottom =bottom;
        this.mShoes = shoes;
        this.mBackdrop = backdrop;
        this.mSpeech = speech;

    }

    /**
     * Accessors are grouped alphabetically by part name; none of them checks or changes its value.
     */
    public String getAccessory() {
        return mAccessory;
    }

    /**
     * Setting one part leaves the other fourteen untouched.
     */
    public void setAccessory(String accessory) {
        this.mAccessory = accessory;
    }

    public String getBackdrop() {
        return mBackdrop;
    }

    public void setBackdrop(String backdrop) {
        this.mBackdrop = backdrop;
    }

    public String getBottom() {
        return mBottom;
    }

    public void setBottom(String bottom) {
        this.mBottom = bottom;
    }

    public String getCheeks() {
        return mCheeks;
    }

    public void setCheeks(String cheeks) {
        this.mCheeks = cheeks;
    }

    public String getEyes() {
        return mEyes;
    }

    public void setEyes(String eyes) {
        this.mEyes = eyes;
    }

    public String getFace() {
        return mFace;
    }

    public void setFace(String face) {
        this.mFace = face;
    }

    public String getFacial() {
        return mFacial;
    }

    public void setFacial(String facial) {
        this.mFacial = facial;
    }

    public String getHair_back() {
        return mHair_back;
    }

    public void setHair_back(String hair_back) {
        this.mHair_back = hair_back;
    }

    public String getHair_front() {
        return mHair_front;
    }

    public void setHair_front(String hair_front) {
        this.mHair_front = hair_front;
    }

    public String getMouth() {
        return mMouth;
    }

    public void setMouth(String mouth) {
        this.mMouth = mouth;
    }

    public String getNose() {
        return mNose;
    }

    public void setNose(String nose) {
        this.mNose = nose;
    }

    public String getShoes() {
        return mShoes;
    }

    public void setShoes(String shoes) {
        this.mShoes = shoes;
    }

    public String getSpecs() {
        return mSpecs;
    }

    public void setSpecs(String specs) {
        this.mSpecs = specs;
    }

    public String getSpeech() {
        return mSpeech;
    }

    public void setSpeech(String speech) {
        this.mSpeech = speech;
    }

    public String getTop() {
        return mTop;
    }

    public void setTop(String top) {
        this.mTop = top;
    }
}
