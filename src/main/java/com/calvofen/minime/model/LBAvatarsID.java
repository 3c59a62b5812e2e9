/*
 * Holds one int per avatar body part, fifteen in all, laid out like LBAvatarsColor but with ints.
 * Values go in through the constructor in LBAvatarPart order from face to speech. They can then be
 * read or replaced one part at a time, so the object is mutable. Nothing ties a value to the IDs
 * that LBAvatarPart loads; any int is accepted.
 */
package com.calvofen.minime.model;

public class LBAvatarsID {
    private int mFace;
    private int mHair_front;
    private int mHair_back;

    private int mEyes;
    private int mMouth;
    private int mNose;
    private int mFacial;
    private int mCheeks;
    private int mSpecs;

    private int mAccessory;
    private int mTop;
    private int mBottom;
    private int mShoes;
    private int mBackdrop;
    private int mSpeech;



    /**
     * Parameters follow the part order face through speech. Because all fifteen are int, passing
     * two in the wrong order compiles and silently stores them under the wrong parts.
     */
    public LBAvatarsID(int face, int hair_front, int hair_back, int eyes, int mouth, int nose,
                       int facial, int cheeks, int specs, int accessory, int top, int bottom,
                       int shoes, int backdrop, int speech) {
        // The arguments below replace these zero defaults, so after construction every field holds
        // exactly what was passed.
        this.mFace = 0;
        this.mHair_front = 0;
        this.mHair_back = 0;

        this.mEyes = 0;
        this.mMouth = 0;
        this.mNose  = 0;
        this.mFacial = 0;
        this.mCheeks = 0;
        this.mSpecs = 0;

        this.mAccessory = 0;
        this.mTop = 0;
        this.mBottom = 0;
        this.mShoes = 0;
        this.mBackdrop = 0;
        this.mSpeech = 0;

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
     * Getters and setters do no range or validity check, so 0 or negative values are kept as
     * given.
     */
    public int getAccessory() {
        return mAccessory;
    }

    public void setAccessory(int accessory) {
        this.mAccessory = accessory;
    }

    public int getBackdrop() {
        return mBackdrop;
    }

    public void setBackdrop(int backdrop) {
        this.mBackdrop = backdrop;
    }

    public int getBottom() {
        return mBottom;
    }

    public void setBottom(int bottom) {
        this.mBottom = bottom;
    }

    public int getCheeks() {
        return mCheeks;
    }

    public void setCheeks(int cheeks) {
        this.mCheeks = cheeks;
    }

    public int getEyes() {
        return mEyes;
    }

    public void setEyes(int eyes) {
        this.mEyes = eyes;
    }

    public int getFace() {
        return mFace;
    }

    public void setFace(int face) {
        this.mFace = face;
    }

    public int getFacial() {
        return mFacial;
    }

    public void setFacial(int facial) {
        this.mFacial = facial;
    }

    public int getHair_back() {
        return mHair_back;
    }

    public void setHair_back(int hair_back) {
        this.mHair_back = hair_back;
    }

    public int getHair_front() {
        return mHair_front;
    }

    public void setHair_front(int hair_front) {
        this.mHair_front = hair_front;
    }

    public int getMouth() {
        return mMouth;
    }

    public void setMouth(int mouth) {
        this.mMouth = mouth;
    }

    public int getNose() {
        return mNose;
    }

    public void setNose(int nose) {
        this.mNose = nose;
    }

    public int getShoes() {
        return mShoes;
    }

    public void setShoes(int shoes) {
        this.mShoes = shoes;
    }

    public int getSpecs() {
        return mSpecs;
    }

    public void setSpecs(int specs) {
        this.mSpecs = specs;
    }

    public int getSpeech() {
        return mSpeech;
    }

    public void setSpeech(int speech) {
        this.mSpeech = speech;
    }

    public int getTop() {
        return mTop;
    }

    public void setTop(int top) {
        this.mTop = top;
    }
}
