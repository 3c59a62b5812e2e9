/*
 * Holds one inbox entry as fifteen fields that the constructor sets once and that are only read
 * afterwards, since the class has no setters. Plain getters return stored values as they are. The
 * three URL getters pass their field through LBUtil.removeUrlTimeStamp on every call, so callers
 * never receive the stored URL strings directly.
 */
package com.calvofen.minime.model;

import com.calvofen.minime.util.LBUtil;

public class InboxItem {
	private String mId;
    private int mItemId;
    private String mCollectedAt;
    private String mCreatedAt;
	private String mName;
	private String mMessage;
	private String mImageUrl;
	private String mPreviewImageUrl;
    private String mPreviewSVGUrl;
    private int mPrice;
    private String mCategory;
    private int mPriority;
    private Boolean mPublished;
    private String mMigmeUsername;
    private String mMigmeId;

	/**
	 * Every field first gets an empty or zero default, which the matching argument then
	 * overwrites, so none of the defaults survive; a null String argument is stored as null.
	 */
	public InboxItem(String id, int itemId, String collectedAt, String createdAt, String name, String message, String imageUrl, String previewImageUrl, String previewSVGUrl, int price, String category, int priority, boolean published, String migmeUsername, String migmeId) {
        this.mId = "";
        this.mItemId = 0;
        this.mCollectedAt = "";
        this.mCreatedAt = "";
		this.mName = "";
		this.mMessage = "";
		this.mImageUrl = "";
		this.mPreviewImageUrl = "";
        this.mPreviewSVGUrl = "";
        this.mPrice = 0;
        this.mCategory = "";
        this.mPriority = 0;
        this.mPublished = false;
        this.mMigmeUsername = "";
        this.mMigmeId = "";

        this.mId = id;
        this.mItemId = itemId;
        this.mCollectedAt = collectedAt;
        this.mCreatedAt = createdAt;
		this.mName = name;
		this.mMessage = message;
		this.mImageUrl = imageUrl;
		this.mPreviewImageUrl = previewImageUrl;
        this.mPreviewSVGUrl = previewSVGUrl;
        this.mPrice = price;
        this.mCategory = category;
        this.mPriority = priority;
        // The primitive boolean is boxed into mPublished here, so getPublished never returns null
        // even though its type is Boolean.
        this.mPublished = published;
        this.mMigmeUsername = migmeUsername;
        this.mMigmeId = migmeId;
	}

	public String getId() {
		return mId;
	}

    public int getItemId() {
        return mItemId;
    }

    public String getCollectedAt() {
        return mCollectedAt;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

	public String getName() {
		return mName;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * The stored mImageUrl is left unchanged; the utility call is repeated on each read rather
	 * than cached.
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

    public String getMigmeUsername() {
        return  mMigmeUsername;
    }

    public String getMigmeId() {
        return mMigmeId;
    }
}
