/*
 * Holds one item with fifteen fields that only the constructor sets and that only getters expose,
 * so an instance does not change after creation. It implements Serializable, and every field is an
 * int, String or Boolean, all of which Java can serialize, so an item can be written out whole.
 * The three URL getters pass their field through LBUtil.removeUrlTimeStamp on each read instead of
 * returning the stored string.
 */
package com.calvofen.minime.model;

import com.calvofen.minime.util.LBUtil;

import java.io.Serializable;

public class LBItem implements Serializable {
	private int mId;
	private String mName;
	private String mDescription;
	private String mAuthor;
	private String mImageUrl;
	private String mPreviewImageUrl;
    private String mPreviewSVGUrl;
    private int mPrice;
    private String mCategory;
    private int mPriority;
    private Boolean mPublished;
    private String mGooglePlayProductId;
    private String mMigmeProductId;
    private String mCreatedAt;
    private String mUpdatedAt;

	/**
	 * Each field gets an empty or zero default that the matching argument then overwrites, so null
	 * String arguments are stored as null.
	 */
	public LBItem(int id, String name, String description, String author, String imageUrl, String previewImageUrl, String previewSVGUrl, int price, String category, int priority, boolean published, String googlePlayProductId, String migmeProductId, String createdAt, String updatedAt) {
        this.mId = 0;
		this.mName = "";
		this.mDescription = "";
		this.mAuthor = "";
		this.mImageUrl = "";
		this.mPreviewImageUrl = "";
        this.mPreviewSVGUrl = "";
        this.mPrice = 0;
        this.mCategory = "";
        this.mPriority = 0;
        this.mPublished = false;
        this.mGooglePlayProductId = "";
        this.mMigmeProductId = "";
        this.mCreatedAt = "";
        this.mUpdatedAt = "";

        this.mId = id;
		this.mName = name;
		this.mDescription = description;
		this.mAuthor = author;
		this.mImageUrl = imageUrl;
		this.mPreviewImageUrl = previewImageUrl;
        this.mPreviewSVGUrl = previewSVGUrl;
        this.mPrice = price;
        this.mCategory = category;
        this.mPriority = priority;
        // Boxing the primitive boolean here means getPublished never returns null.
        this.mPublished = published;
        this.mGooglePlayProductId = googlePlayProductId;
        this.mMigmeProductId = migmeProductId;
        this.mCreatedAt = createdAt;
        this.mUpdatedAt = updatedAt;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getAuthor() {
		return mAuthor;
	}

	/**
	 * The stored mImageUrl stays as passed; only the returned value goes through the utility call.
	 */
	public String getImageUrl() {
        return LBUtil.removeUrlTimeStamp(mImageUrl);

	}

	public String getPreviewImageUrl() {
        return LBUtil.removeUrlTimeStamp(mPreviewImageUrl);

	}

    public String getPreviewSVGUrl() {
        return LBUtil.removeUrlTimeStamp(mPreviewSVGUrl);
    }

    public int getPrice() {
        return mPrice;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getPriority() {
        return mPriority;
    }

    public Boolean getPublished() {
        return mPublished;
    }

    public String getGooglePlayProductId() {
        return mGooglePlayProductId;
    }

    public String getMigmeProductId() {
        return mMigmeProductId;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}
