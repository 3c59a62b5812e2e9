/*
 * Shows one page of style thumbnails for an avatar part, each drawn from an SVG preview. For each
 * row, getView looks up the item in the database. Positive IDs use a preview file in local
 * storage; when that file is missing, a bundled placeholder shows while a SaveSVGTask downloads
 * the files on the thread pool. Zero and negative IDs load a raw resource derived from the item
 * name. The image view's tag holds the row's current ID, and small overlay icons mark bought or
 * locked items.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;

import java.util.List;

public class StyleAdapter extends BaseAdapter{
	private static final String TAG = "StyleAdapter";
 
	private Context mContext;
	/**
	 * The ID at each index belongs to the row at that position; a null list counts as empty in
	 * getCount.
	 */
	private List<Integer> mImageID;
	private LBDataBaseController mLBDataBaseController;

	/**
	 * Downloads an item's full SVG and its preview off the main thread, then draws the preview
	 * into the row it was started for.
	 */
	class SaveSVGTask extends AsyncTask<String, Integer, Boolean> {

		private ImageView mStyleImageView;
		private int mItemId;
		private String mUrl;
		private String mPreviewUrl;
		private String mPreviewPath;
		
		public SaveSVGTask(ImageView imageView, int itemId) {
			mStyleImageView = imageView;
			mItemId = itemId;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Expects exactly the URL, the preview URL and the preview path, in the order getView
			// passes them.
			mUrl = params[0];
			mPreviewUrl = params[1];
			mPreviewPath = params[2];
			LBUtil.downloadAndSaveSVG(mUrl);
			LBUtil.downloadAndSaveSVG(mPreviewUrl);
			// The result is always true, and onPostExecute does not read it.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A row recycled for another item meanwhile keeps that item's picture.
			if ((Integer) mStyleImageView.getTag() != mItemId) {
				return;
			}

			// Runs on the main thread; if loading fails and svg is null, the exception is caught
			// below and the row keeps its placeholder.
			SVG svg = LBUtil.loadSVGFromPath(mPreviewPath, false, 0, 0);
			try {
				mStyleImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				mStyleImageView.setImageDrawable(svg.createPictureDrawable());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Each adapter opens its own database controller; page_number selects which IDs the avatar
	 * part returns.
	 */
	public StyleAdapter(Context c, int page_number, LBAvatarPart avatarPart) {
		mContext = c;
		mImageID = avatarPart.getStylesImageID(page_number);

		mLBDataBaseController = new LBDataBaseController(c);
	}

	
	@Override
	public int getCount() {
		return mImageID != null ? mImageID.size() : 0; 
	}

	@Override
	public Object getItem(int i) {
		return mImageID != null ? mImageID.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		// Uses the position as the ID, so IDs follow positions rather than items.
		return i;
	}

	/**
	 * Kept on the row's tag so a recycled row reuses its child views without another findViewById.
	 */
	public class ViewHolder{
		ImageView imageView;
		ImageView newImageView;
		ImageView lockImageView;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder viewHolder;
		
		final int layoutResourceId = R.layout.list_item_style; 

		// avoid inflate view repeated
		if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
			viewHolder.lockImageView = (ImageView) convertView.findViewById(R.id.lock_image);
			viewHolder.newImageView = (ImageView) convertView.findViewById(R.id.new_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		int imageID = mImageID.get(pos);
		// The tag is set before any download starts, so rebinding wins: a row started for ID 12
		// and rebound to 30 has tag 30, and the task for 12 returns early.
		viewHolder.imageView.setTag(imageID);
		
		
		SVG svg = null;
		
		LBLog.v(TAG, "imageID=" + imageID);

		// Used by both branches and by the overlays; a null result throws inside the try, leaving
		// svg null and the image cleared.
		LBDatabaseModel data = mLBDataBaseController.queryDataByID(imageID);
		
		try {
			
			// Positive IDs take their preview from a file path stored in the database; other IDs
			// take it from a raw resource.
			if (imageID > 0) {

				// Get the preview path from DB
				String previewPath = data.getPreview_path();
				
				// Item taken from server via download, saved in local storage afterwards
				if (!LBUtil.checkImageExist(previewPath)) {
					// Default while fetching the preview will happen in background
					int resID = mContext.getResources().getIdentifier(
							"accessory_000", 
							"raw", 
							mContext.getPackageName());
					svg = SVGParser.getSVGFromResource(
							mContext.getResources(), 
							resID);
					
					SaveSVGTask saveSVGTask = new SaveSVGTask(viewHolder.imageView, imageID);
					// The thread pool lets several rows download at once instead of queueing on
					// the default serial executor.
					saveSVGTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							data.getUrl(),
							data.getPreview_url(),
							data.getPreview_path()
							);
				} else {
					svg = LBUtil.loadSVGFromPath(previewPath, false, 0, 0);
				}
			} else {
					// getIdentifier gives 0 for an unknown name, and the resource load then fails
					// into the catch below.
					int resID = mContext.getResources().getIdentifier(
							LBUtil.nameToPreviewName(data.getName()), 
							"raw", 
							mContext.getPackageName());
					svg = SVGParser.getSVGFromResource(mContext.getResources(), resID);
			}

		}catch (Exception e){
			LBLog.v(TAG, "changeStyleForBodyPart error");
			e.printStackTrace();
		}

		viewHolder.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// When svg stays null the image is cleared, so a recycled row never keeps its previous
		// drawable.
		if (svg != null) {
			viewHolder.imageView.setImageDrawable(svg.createPictureDrawable());
		} else {
			viewHolder.imageView.setImageDrawable(null);
		}
	
		// Mark bought items when signed in, locked items when signed out
		if(LBDataBaseController.getItem() != null) {
			try{
				// The cast needs the context to be an LBActivity; a null data or login flag ends
				// in the catch, leaving the overlays unchanged.
				if(((LBActivity) mContext).mApp.getLoginMiniMe() && data.getStatus() == LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.bought)){
					viewHolder.newImageView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.newImageView.setVisibility(View.GONE);
				}

				if(!((LBActivity) mContext).mApp.getLoginMiniMe() && LBDataBaseController.getItem().contains(data.getName())){
					viewHolder.lockImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.lock));
				} else {
					viewHolder.lockImageView.setImageDrawable(null);
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
		
		return convertView;
	}
}
