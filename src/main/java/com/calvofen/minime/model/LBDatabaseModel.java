/*
 * Carries twelve values for one item record, all set together by the constructor and each readable
 * and writable on its own through matching getters and setters. Unlike LBItem, the URL and path
 * getters return the stored strings unchanged. mPurchased and mStatus are plain ints with no range
 * check.
 */
package com.calvofen.minime.model;

public class LBDatabaseModel {
	private int mAvatar_id;
	private int mPrice;
	private int mPriority;
	private String mUpdatedAt;
	private int mPurchased;
	private String mCategory;
	private String mName;
	private String mPath;
	private String mUrl;
	private String mPreview_path;
	private String mPreview_url;
	private int mStatus;

	/**
	 * Fields are first cleared to null or zero and then overwritten by every argument, so the
	 * clearing step has no lasting effect and null arguments stay null.
	 */
	public LBDatabaseModel(int avatar_id, int price, int priority,
			String updated_at, int purchased, String category, String name,
			String path, String url, String preview_path, String preview_url, int status) {

		this.mAvatar_id = 0;
		this.mPrice = 0;
		this.mPriority = 0;
		this.mUpdatedAt = null;
		this.mPurchased = 0;
		this.mCategory = null;
		this.mName = null;
		this.mPath = null;
		this.mUrl = null;
		this.mPreview_path = null;
		this.mPreview_url = null;
		this.mStatus = 0;
		this.mAvatar_id = avatar_id;
		this.mPrice = price;
		this.mPriority = priority;
		this.mUpdatedAt = updated_at;
		this.mPurchased = purchased;
		
		this.mCategory = category;
		this.mName = name;
		this.mPath = path;
		this.mUrl = url;
		this.mPreview_path = preview_path;
		this.mPreview_url = preview_url;
		this.mStatus = status;
		
	}
	
	
	/**
	 * Each setter replaces one field without validation, so after construction an object can hold
	 * any mix of values.
	 */
	public void setAvatar_id(int avatar_id) {
		this.mAvatar_id = avatar_id;
	}
	public void setCategory(String category) {
		this.mCategory = category;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public void setPath(String path) {
		this.mPath = path;
	}
	public void setPreview_path(String preview_path) {
		this.mPreview_path = preview_path;
	}
	public void setPreview_url(String preview_url) {
		this.mPreview_url = preview_url;
	}
	public void setPrice(int price) {
		this.mPrice = price;
	}
	public void setPriority(int priority) {
		this.mPriority = priority;
	}
	public void setPurchased(int purchased) {
		this.mPurchased = purchased;
	}
	
	public void setStatus(int status) {
		this.mStatus = status;
	}
	
	public void setUpdatedAt(String updated_at) {
		this.mUpdatedAt = updated_at;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	
	/**
	 * Getters return fields as stored; nothing is derived.
	 */
	public int getAvatar_id() {
		return mAvatar_id;
	}
	public String getCategory() {
		return mCategory;
	}
	public String getName() {
		return mName;
	}
	public String getPath() {
		return mPath;
	}
	public String getPreview_path() {
		return mPreview_path;
	}
	public String getPreview_url() {
		return mPreview_url;
	}
	public int getPrice() {
		return mPrice;		
	}
	
	public int getPriority() {
		return mPriority;
	}
	public int getPurchased() {
		return mPurchased;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public String getUpdatedAt() {
		return mUpdatedAt;
	}
	public String getUrl() {
		return mUrl;
	}	
}
