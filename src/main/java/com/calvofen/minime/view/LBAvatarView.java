/*
 * Builds a layered avatar from SVG images, one ImageView per body part, and lets callers restyle
 * or recolor any part. Construction inflates the layout, caches every layer view and draws each
 * part through changeStyleForBodyPart, which records a style name and hands off to
 * changeColorForIndividualBodyPart. That method records the color, resolves the style to a stored
 * file or a raw resource, and parses the SVG while swapping the part's default color for the
 * chosen one. The two selection maps are shared state that the saving helpers read back.
 * resetViewForSavingAvatar must follow either saving method to restore visibility and clear the
 * saving-only drawables.
 */
package com.calvofen.minime.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParseException;
import com.larvalabs.svgandroid.SVGParser;
import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.util.LBUtil;

import java.util.HashMap;

/**
 * Both selection maps are keyed by the body part number written as a String (part 3 is stored
 * under "3"), while the two parsed maps use Integer keys.
 */
public class LBAvatarView extends RelativeLayout{

	private static final String TAG = "LBAvatarView";
	/**
	 * Cast to LBActivity in getSelectedColorForBodyPart and drawAvatar, so the context passed in
	 * must be an LBActivity.
	 */
	private Context mContext;
	private LBSquareView avatarCharacterContainer;
	private ImageView imageViewAccessory;  
	private ImageView imageViewBackdrop;  
	private ImageView imageViewBasicBody;
	private ImageView imageViewBlush;
	private ImageView imageViewEyes;
	private ImageView imageViewFaceShape;
	private ImageView imageViewFacial;
	private ImageView imageViewHairBack;
	private ImageView imageViewHairFront;
	private ImageView imageViewMouth;
	private ImageView imageViewNose;
	private ImageView imageViewPants;
	private ImageView imageViewShirt;
	private ImageView imageViewShoes;
	private ImageView imageViewSpecs;
	private ImageView imageViewSpeech;
	
	/**
	 * These three layers are filled only by the saving methods and emptied again by
	 * resetViewForSavingAvatar.
	 */
	private ImageView imageViewBackdropForSaving;  
	private ImageView imageViewWatermarkForSaving;
	private ImageView imageViewWatermarkForHalfBodySaving;
	
	private HashMap<String, Integer> selectedColors = null;
	private HashMap<String, String> selectedStylesString = null;
	
	private LBDataBaseController lbDataBaseController;
	/**
	 * When non-null, this map needs an entry for every part except basic body, because drawAvatar
	 * unboxes each value into an int.
	 */
	private HashMap<Integer, Integer> mParseStylesId = null;
	/**
	 * Values are six-digit hex colors without alpha; getSelectedColorForBodyPart prefixes "ff" to
	 * make them opaque.
	 */
	private HashMap<Integer, String> mParseStylesColor = null; 
	
	
	/**
	 * The parsed maps are stored before init runs, because init draws the whole avatar at once and
	 * reads them.
	 */
	public LBAvatarView(Context context, AttributeSet attrs, HashMap<Integer, Integer> mParseStylesId,  HashMap<Integer, String> mParseStylesColor) {
		super(context, attrs);
		mContext = context;
		this.mParseStylesId = mParseStylesId;
		this.mParseStylesColor = mParseStylesColor;
		init();
	}
	
	public LBAvatarView(Context context,  HashMap<Integer, Integer> mParseStylesId,  HashMap<Integer, String> mParseStylesColor) {
		this(context, null, mParseStylesId, mParseStylesColor);
	}
	
	/**
	 * Inflates the layer layout, caches the views and then draws every part, so the view is fully
	 * rendered when the constructor returns.
	 */
	private void init(){
		inflate(mContext, R.layout.view_avatar_images, this);
		imageViewFacial = (ImageView) findViewById(R.id.image_view_facial);
		// Every layer gets a software layer because each one shows a PictureDrawable made from an
		// SVG, and such pictures are drawn reliably only by the software renderer.
		imageViewFacial.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewShoes = (ImageView) findViewById(R.id.image_view_shoes);
		imageViewShoes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewSpeech = (ImageView) findViewById(R.id.image_view_speech);
		imageViewSpeech.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewBasicBody = (ImageView) findViewById(R.id.image_view_basic_body);
		imageViewBasicBody.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewHairBack = (ImageView) findViewById(R.id.image_view_hair_back);
		imageViewHairBack.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewNose = (ImageView) findViewById(R.id.image_view_nose);
		imageViewNose.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewShirt = (ImageView) findViewById(R.id.image_view_shirt);
		imageViewShirt.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewPants = (ImageView) findViewById(R.id.image_view_pants);
		imageViewPants.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewFaceShape = (ImageView) findViewById(R.id.image_view_face_shape);
		imageViewFaceShape.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewBlush = (ImageView) findViewById(R.id.image_view_blush);
		imageViewBlush.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewEyes = (ImageView) findViewById(R.id.image_view_eyes);
		imageViewEyes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewMouth = (ImageView) findViewById(R.id.image_view_mouth);
		imageViewMouth.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewHairFront = (ImageView) findViewById(R.id.image_view_hair_front);
		imageViewHairFront.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewAccessory = (ImageView) findViewById(R.id.image_view_accessory);
		imageViewAccessory.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewSpecs = (ImageView) findViewById(R.id.image_view_specs);
		imageViewSpecs.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewBackdrop = (ImageView) findViewById(R.id.image_view_backdrop);
		imageViewBackdrop.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		
		// For Saving Group
		imageViewBackdropForSaving = (ImageView) findViewById(R.id.image_view_backdrop_for_saving);
		imageViewBackdropForSaving.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewWatermarkForSaving = (ImageView) findViewById(R.id.image_view_watermark_for_saving);
		imageViewWatermarkForSaving.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageViewWatermarkForHalfBodySaving = (ImageView) findViewById(R.id.image_view_watermark_for_half_body_saving);
		imageViewWatermarkForHalfBodySaving.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// This square container is what the saving methods hand back for rendering, together with
		// the saving-only layers inside it.
		avatarCharacterContainer = (LBSquareView)findViewById(R.id.avatar_character_container);
		selectedColors = new HashMap<String, Integer>();
		selectedStylesString = new HashMap<String, String>();
		// The database controller must exist before drawAvatar, since every part lookup goes
		// through it.
		lbDataBaseController = new LBDataBaseController(mContext);
		
	    drawAvatar();
		
	}
	
	/**
	 * Resolves the style id to a name, using the part's default name when the database has no row
	 * for the id. It then redraws with the part's current color, so changing a style keeps the
	 * color already chosen.
	 */
	public void changeStyleForBodyPart(int selectedStyleId, int bodyPart){
		
		LBDatabaseModel selectedData = lbDataBaseController.queryDataByID(selectedStyleId);
		String styleString;
		if(selectedData!=null){
			styleString = selectedData.getName();
		}else{
			styleString = getDefaultSvgNameWithBodyPart(bodyPart);
		}
		// The name is stored rather than the id; changeColorForIndividualBodyPart turns it back
		// into an id with getIdByName.
		selectedStylesString.put(String.valueOf(bodyPart), styleString);
		int selectedColor = getSelectedColorForBodyPart(bodyPart);
		changeColorForIndividualBodyPart(selectedColor, bodyPart);
	}
	
	
	/**
	 * Picks the SVG source in one of three ways: a file path when the name maps to a positive id
	 * that has a row, the part's generic raw resource when the id is positive but has no row, and
	 * otherwise a raw resource named after the style. Basic body is handled apart from all three.
	 */
	private void changeColorForIndividualBodyPart(int selectedColor, int bodyPart){
		
		// The color is stored first, so later calls to getSelectedColorForBodyPart for this part
		// return it.
		selectedColors.put(String.valueOf(bodyPart), selectedColor);
		String styleString = selectedStylesString.get(String.valueOf(bodyPart));
		int styleId = lbDataBaseController.getIdByName(styleString);
		LBDatabaseModel selectedData = lbDataBaseController.queryDataByID(styleId);
		SVG svg = null;
		int resId;
		try{
			if(bodyPart == LBAvatarPart.BODY_PART_BASIC_BODY){
				// Basic body always takes the face color
				resId = getResources().getIdentifier(styleString, "raw", mContext.getPackageName()); 
				// Basic body ignores selectedColor and takes the face color instead. Its search
				// color is 0xfff7d4b7, the same as the face default, so the skin tone of the body
				// follows the face.
				svg = SVGParser.getSVGFromResource(getResources(), resId, getDefaultSvgColorWithBodyPart(bodyPart), getSelectedColorForBodyPart(LBAvatarPart.BODY_PART_FACE));
			}else if(styleId>0){
				if(selectedData!=null){
					String styleFilePath = selectedData.getPath();
					svg = LBUtil.loadSVGFromPath(styleFilePath, true, getDefaultSvgColorWithBodyPart(bodyPart), selectedColor);
				}else{
					resId = getResources().getIdentifier(LBAvatarPart.getSvgPartNameWithBodyPart(bodyPart), "raw", mContext.getPackageName()); 
					svg = SVGParser.getSVGFromResource(getResources(), resId, getDefaultSvgColorWithBodyPart(bodyPart), selectedColor);
				}
			}else{
				resId = getResources().getIdentifier(styleString, "raw", mContext.getPackageName()); 
				svg = SVGParser.getSVGFromResource(getResources(), resId, getDefaultSvgColorWithBodyPart(bodyPart), selectedColor);
			}
			// If parsing throws, the catch below skips this assignment and the layer keeps its
			// previous drawable.
			ImageView svgImageView = getImageViewWithBodyPart(bodyPart);
			Drawable drawable = svg.createPictureDrawable();
			svgImageView.setImageDrawable(drawable);
		}catch (SVGParseException e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Recolors parts that must match together. Face is done before basic body because basic body
	 * reads the face entry in selectedColors, which the first call has just updated. Either hair
	 * part recolors both hair layers, and mouth also recolors cheeks.
	 */
	public void changeColorForGroupedBodyPart(int selectedColor, int bodyPart){
		
		switch (bodyPart) {
		case LBAvatarPart.BODY_PART_FACE:
			changeColorForIndividualBodyPart(selectedColor, LBAvatarPart.BODY_PART_FACE);// Face
			changeColorForIndividualBodyPart(selectedColor, LBAvatarPart.BODY_PART_BASIC_BODY);// Basic Body
			break;
		case LBAvatarPart.BODY_PART_HAIR_BACK:
		case LBAvatarPart.BODY_PART_HAIR_FRONT:
			changeColorForIndividualBodyPart(selectedColor, LBAvatarPart.BODY_PART_HAIR_BACK);// Hair Back
			changeColorForIndividualBodyPart(selectedColor, LBAvatarPart.BODY_PART_HAIR_FRONT);// Hair Front
			break;
		case LBAvatarPart.BODY_PART_MOUTH:
			changeColorForIndividualBodyPart(selectedColor, LBAvatarPart.BODY_PART_CHEEKS);// Cheeks
			changeColorForIndividualBodyPart(selectedColor, LBAvatarPart.BODY_PART_MOUTH);// Mouth
			break;
		default:
			changeColorForIndividualBodyPart(selectedColor, bodyPart);
			break;
		}
		
	}
	
	/**
	 * mContext must be an LBActivity. For a logged-in, non-default avatar with neither a chosen nor
	 * a parsed color for the part, the default color is returned. Otherwise a color chosen in this
	 * view wins over the parsed one.
	 */
	private int getSelectedColorForBodyPart(int bodyPart){
		
		// Parsed colors apply only when the app reports a logged-in avatar that is not flagged as
		// default; otherwise only this view's own choices or the defaults are used.
		if(((LBActivity) mContext).mApp.getLoginMiniMe() && !((LBActivity) mContext).mApp.getAvatarDefaultFlag()){
			String colorString =null;
			
			if(mParseStylesColor!=null){
				colorString = mParseStylesColor.get(bodyPart);
			}
			
			if(colorString==null && selectedColors.get(String.valueOf(bodyPart))==null){
				return getDefaultSvgColorWithBodyPart(bodyPart);
			}else{
				if(selectedColors.get(String.valueOf(bodyPart))==null){
					try{
						// The "ff" prefix makes an eight-digit value above Integer.MAX_VALUE, so
						// it is parsed as a long and narrowed to keep the bits: "f58d81" becomes
						// "fff58d81", 4294282625, which casts to 0xfff58d81.
						return (int) Long.parseLong("ff"+colorString, 16);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}else{
					return selectedColors.get(String.valueOf(bodyPart));
				}
			}
		}else{
			if(selectedColors.get(String.valueOf(bodyPart))==null){
				return getDefaultSvgColorWithBodyPart(bodyPart);
			}else{
				return selectedColors.get(String.valueOf(bodyPart));
			}
		}
		// Reached only when the parsed hex string fails to parse; 0 is a fully transparent color.
		return 0;
	}
	
	/**
	 * Walks the part numbers from 0 up to BODY_PART_TOTAL_COUNT minus 1, choosing a style id for
	 * each and drawing it with changeStyleForBodyPart.
	 */
	private void drawAvatar(){
		 for(int i=0; i<LBAvatarPart.BODY_PART_TOTAL_COUNT; i++){
			 int styleId;
			 // Basic body has no case in getDefaultSvgIDWithBodyPart, so its id here is 0.
			 if(i == LBAvatarPart.BODY_PART_BASIC_BODY){// Set Default Basic Body
				 styleId = getDefaultSvgIDWithBodyPart(i);
			 }else{
				 // Parsed style ids are used under the same logged-in, non-default condition that
				 // getSelectedColorForBodyPart applies to parsed colors.
				 if(((LBActivity) mContext).mApp.getLoginMiniMe() && !((LBActivity) mContext).mApp.getAvatarDefaultFlag()){
					 if(mParseStylesId!=null){
						 styleId = mParseStylesId.get(i);
					 }else{
						 styleId = getDefaultSvgIDWithBodyPart(i);
					 }
				 }else{
					 styleId = getDefaultSvgIDWithBodyPart(i);
				 }
			 }
			 changeStyleForBodyPart(styleId, i);
		  }
	}
	
	/**
	 * Returns the raw resource name for each part's default style; a part number with no case
	 * yields null.
	 */
	public static String getDefaultSvgNameWithBodyPart(int bodyPart) {
		String svg_name = null;
		switch (bodyPart) {
		case LBAvatarPart.BODY_PART_FACE:
			svg_name = "face_001";
			break;
		case LBAvatarPart.BODY_PART_HAIR_FRONT:
			svg_name = "hair_front_000";
			break;
		case LBAvatarPart.BODY_PART_HAIR_BACK:
			svg_name = "hair_back_000";
			break;
		case LBAvatarPart.BODY_PART_EYES:
			svg_name = "eyes_001";
			break;
		case LBAvatarPart.BODY_PART_MOUTH:
			svg_name = "mouth_001";
			break;
		case LBAvatarPart.BODY_PART_NOSE:
			svg_name = "nose_000";
			break;
		case LBAvatarPart.BODY_PART_FACIAL:
			svg_name = "facial_000";
			break;
		case LBAvatarPart.BODY_PART_CHEEKS:
			svg_name = "cheeks_001";
			break;
		case LBAvatarPart.BODY_PART_SPECS:
			svg_name = "specs_000";
			break;
		case LBAvatarPart.BODY_PART_ACCESSORY:
			svg_name = "accessory_000";
			break;
		case LBAvatarPart.BODY_PART_TOP:
			svg_name = "top_001";
			break;
		case LBAvatarPart.BODY_PART_BOTTOM:
			svg_name = "bottom_001";
			break;
		case LBAvatarPart.BODY_PART_SHOES:
			svg_name = "shoes_000";
			break;
		case LBAvatarPart.BODY_PART_BACKDROP:
			svg_name = "backdrop_001";
			break;
		case LBAvatarPart.BODY_PART_SPEECH:
			svg_name = "speech_000";
			break;
		case LBAvatarPart.BODY_PART_BASIC_BODY:
			svg_name = "basic_body";
			break;
		}
		return svg_name;
	}
	
	/**
	 * Gives the default style id for each part. Basic body and any unlisted part fall through and
	 * get 0.
	 */
	public static int getDefaultSvgIDWithBodyPart(int bodyPart) {
		int svg_id = 0;
		switch (bodyPart) {
		case LBAvatarPart.BODY_PART_FACE:
			svg_id = -1;
			break;
		case LBAvatarPart.BODY_PART_HAIR_FRONT:
			svg_id = -11;
			break;
		case LBAvatarPart.BODY_PART_HAIR_BACK:
			svg_id = -39;
			break;
		case LBAvatarPart.BODY_PART_EYES:
			svg_id = -65;
			break;
		case LBAvatarPart.BODY_PART_MOUTH:
			svg_id = -130;
			break;
		case LBAvatarPart.BODY_PART_NOSE:
			svg_id = -166;
			break;
		case LBAvatarPart.BODY_PART_FACIAL:
			svg_id = -191;
			break;
		case LBAvatarPart.BODY_PART_CHEEKS:
			svg_id = -206;
			break;
		case LBAvatarPart.BODY_PART_SPECS:
			svg_id = -212;
			break;
		case LBAvatarPart.BODY_PART_ACCESSORY:
			svg_id = -229;
			break;
		case LBAvatarPart.BODY_PART_TOP:
			svg_id = -255;
			break;
		case LBAvatarPart.BODY_PART_BOTTOM:
			svg_id = -275;
			break;
		case LBAvatarPart.BODY_PART_SHOES:
			svg_id = -282;
			break;
		case LBAvatarPart.BODY_PART_BACKDROP:
			svg_id = -286;
			break;
		case LBAvatarPart.BODY_PART_SPEECH:
			svg_id = -312;
			break;
		}
		return svg_id;
	}
	
	/**
	 * These colors serve as the search color when an SVG is parsed and as the fallback for parts
	 * with no chosen color. Face and basic body share one value, both hair parts share another,
	 * and unlisted parts get opaque black.
	 */
	public static int getDefaultSvgColorWithBodyPart(int bodyPart) {
		int svg_color = 0;
		switch (bodyPart) {
		case LBAvatarPart.BODY_PART_FACE:
			svg_color = 0xfff7d4b7;
			break;
		case LBAvatarPart.BODY_PART_HAIR_FRONT:
			svg_color = 0xff534741;
			break;
		case LBAvatarPart.BODY_PART_HAIR_BACK:
			svg_color = 0xff534741;
			break;
		case LBAvatarPart.BODY_PART_EYES:
			svg_color = 0xff4e3723;
			break;
		case LBAvatarPart.BODY_PART_MOUTH:
			svg_color = 0xfff58d81;
			break;
		case LBAvatarPart.BODY_PART_NOSE:
			svg_color = 0xff000000;
			break;
		case LBAvatarPart.BODY_PART_FACIAL:
			svg_color = 0xff000000;
			break;
		case LBAvatarPart.BODY_PART_CHEEKS:
			svg_color = 0xff000000;
			break;
		case LBAvatarPart.BODY_PART_SPECS:
			svg_color = 0xff534741;
			break;
		case LBAvatarPart.BODY_PART_ACCESSORY:
			svg_color = 0xffff6666;
			break;
		case LBAvatarPart.BODY_PART_TOP:
			svg_color = 0xffbe1e2d;
			break;
		case LBAvatarPart.BODY_PART_BOTTOM:
			svg_color = 0xff534741;
			break;
		case LBAvatarPart.BODY_PART_SHOES:
			svg_color = 0xff534741;
			break;
		case LBAvatarPart.BODY_PART_BACKDROP:
			svg_color = 0xff48cac2;
			break;
		case LBAvatarPart.BODY_PART_SPEECH:
			svg_color = 0xff000000;
			break;
		case LBAvatarPart.BODY_PART_BASIC_BODY:
			svg_color = 0xfff7d4b7;/// body color
			break;
		default:
			svg_color = 0xff000000;
			break;
		}
		return svg_color;
	}
	
	/**
	 * Maps a part number to its layer, so cheeks go to the blush view, top to the shirt view and
	 * bottom to the pants view. Unlisted part numbers return null.
	 */
	public ImageView getImageViewWithBodyPart(int bodyPart){
		ImageView imageView = null;
		switch (bodyPart) {
		case LBAvatarPart.BODY_PART_FACE:
			imageView = imageViewFaceShape;
			break;
		case LBAvatarPart.BODY_PART_HAIR_FRONT:
			imageView = imageViewHairFront;
			break;
		case LBAvatarPart.BODY_PART_HAIR_BACK:
			imageView = imageViewHairBack;
			break;
		case LBAvatarPart.BODY_PART_EYES:
			imageView = imageViewEyes;
			break;
		case LBAvatarPart.BODY_PART_MOUTH:
			imageView = imageViewMouth;
			break;
		case LBAvatarPart.BODY_PART_NOSE:
			imageView = imageViewNose;
			break;
		case LBAvatarPart.BODY_PART_FACIAL:
			imageView = imageViewFacial;
			break;
		case LBAvatarPart.BODY_PART_CHEEKS:
			imageView = imageViewBlush;
			break;
		case LBAvatarPart.BODY_PART_SPECS:
			imageView = imageViewSpecs;
			break;
		case LBAvatarPart.BODY_PART_ACCESSORY:
			imageView = imageViewAccessory;
			break;
		case LBAvatarPart.BODY_PART_TOP:
			imageView = imageViewShirt;
			break;
		case LBAvatarPart.BODY_PART_BOTTOM:
			imageView = imageViewPants;
			break;
		case LBAvatarPart.BODY_PART_SHOES:
			imageView = imageViewShoes;
			break;
		case LBAvatarPart.BODY_PART_BACKDROP:
			imageView = imageViewBackdrop;
			break;
		case LBAvatarPart.BODY_PART_SPEECH:
			imageView = imageViewSpeech;
			break;
		case LBAvatarPart.BODY_PART_BASIC_BODY:
			imageView = imageViewBasicBody;
			break;
		}
		return imageView;
	}
	
	/**
	 * Loads the watermark and a copy of the current backdrop into the saving layers, then returns
	 * the container to be rendered. Call resetViewForSavingAvatar afterwards to clear them.
	 */
	public View getViewForSavingAvatar(){
		// Add Watermark
		SVG svg = SVGParser.getSVGFromResource(getResources(), R.raw.watermark);
		Drawable drawable = svg.createPictureDrawable();
		imageViewWatermarkForSaving.setImageDrawable(drawable);
		updateImageViewBackdropForSaving();
		return avatarCharacterContainer;
	}
	
	/**
	 * Hides the watermark and speech layers instead of loading a watermark;
	 * resetViewForSavingAvatar makes both visible again.
	 */
	public View getViewForSavingAvatarWithOutWaterMark(){
		imageViewWatermarkForSaving.setVisibility(View.INVISIBLE);
		imageViewSpeech.setVisibility(View.INVISIBLE);
		updateImageViewBackdropForSaving();
		return avatarCharacterContainer;
	}

	/**
	 * Restores the visibility changed by getViewForSavingAvatarWithOutWaterMark and drops the
	 * drawables set by the saving methods, returning the view to its normal layering.
	 */
	public void resetViewForSavingAvatar(){
		imageViewWatermarkForSaving.setVisibility(View.VISIBLE);
		imageViewSpeech.setVisibility(View.VISIBLE);
		imageViewWatermarkForSaving.setImageDrawable(null);
		imageViewBackdropForSaving.setImageDrawable(null);
		imageViewWatermarkForHalfBodySaving.setImageDrawable(null);
	}
	
	/**
	 * Redraws the current backdrop into the saving layer using the stored backdrop name and color,
	 * following the same positive-id, row and raw-resource choices as
	 * changeColorForIndividualBodyPart.
	 */
	private void updateImageViewBackdropForSaving(){
		String styleKey = String.valueOf(LBAvatarPart.BODY_PART_BACKDROP);
		// The backdrop is drawn during init, so this entry is already set when the saving methods
		// run.
		Integer selectedColor = selectedColors.get(styleKey);
		String styleName = selectedStylesString.get(styleKey);
		SVG svg = null;
		int resId;
		int styleId;
		// Resolved up front from the style name but used only when the style id is not positive;
		// the positive-id branch without a row looks up its own resource.
		resId = getResources().getIdentifier(styleName, "raw", mContext.getPackageName());
		styleId = lbDataBaseController.getIdByName(styleName);
		LBDatabaseModel selectedData = lbDataBaseController.queryDataByID(styleId);
		try {
			if(styleId>0){
				if(selectedData!=null){
					String styleFilePath = selectedData.getPath();
					svg = LBUtil.loadSVGFromPath(styleFilePath, true, getDefaultSvgColorWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP), selectedColor);
				}else{
					resId = getResources().getIdentifier(LBAvatarPart.getSvgPartNameWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP), "raw", mContext.getPackageName()); 
					svg = SVGParser.getSVGFromResource(getResources(), resId, getDefaultSvgColorWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP), selectedColor);
				}
			}else{
				svg = SVGParser.getSVGFromResource(getResources(), resId, getDefaultSvgColorWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP), selectedColor);
			}
		} catch (SVGParseException e) {
			e.printStackTrace();
		}
		// A parse failure leaves svg null, and the saving backdrop then keeps whatever drawable it
		// already had.
		if(svg!=null){
			Drawable drawable = svg.createPictureDrawable();
			imageViewBackdropForSaving.setImageDrawable(drawable);
		}
	}
	
	/**
	 * Returns the live map, so changes made by a caller alter what later redraws and saves read.
	 */
	public HashMap<String, String> getSelectedStylesString(){
		return selectedStylesString;
	}
	
	/**
	 * Also the live map; values are ARGB ints keyed by the part number as a String.
	 */
	public HashMap<String, Integer> getSelectedColors(){
		return selectedColors;
	}
}
