/*
 * Draws a layered avatar: each body-part index has its own ImageView, filled with an SVG picture
 * whose default color can be swapped for a chosen one. The constructor inflates the layout and,
 * when it gets both style-id and color maps, calls drawAvatar. drawAvatar walks every body part
 * and sends most of them through changeColorForIndividualBodyPart, which takes the artwork from a
 * database row's file path or from a raw resource picked by name. When purchaseFlag is set,
 * drawAvatar also draws the floor and one purchased item; if the item's file is not on disk yet,
 * SaveSVGTask downloads it, and OnDownloadCompletedListener is told once the item is drawn. The
 * two style maps are shared state: drawAvatar stores them, changeMood writes new eye and mouth ids
 * into one, and the getters hand them out, while getViewForSavingAvatar redraws a separate
 * backdrop layer and returns the character container for capture.
 */
package com.calvofen.minime.view;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParseException;
import com.larvalabs.svgandroid.SVGParser;
import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.util.LBUtil;

import java.util.HashMap;

/**
 * Every drawing path reads the ImageView fields that init looks up, so those lookups must finish
 * before any part is drawn.
 */
public class LBSignInAvatarView extends RelativeLayout {

    private static final String TAG = "LBSignInAvatarView";
    private          Context mContext;
    private          LBDataBaseController mLBDataBaseController;
    private HashMap<Integer, Integer> mParseStylesId    = null;   // style id per body part
    private HashMap<Integer, String> mParseStylesColor = null;   // style color per body part

    private ImageView imageViewBasicBody;   // basic body, body part 15

    private ImageView imageViewFacial;          // body part 6
    private ImageView imageViewShoes;           // body part 12

    private ImageView imageViewSpeech;          // body part 14

    private ImageView imageViewHairBack;        // body part 2
    private ImageView imageViewNose;            // body part 5
    private ImageView imageViewShirt;           // body part 10
    private ImageView  imageViewPants;           // body part 11
    private ImageView imageViewFaceShape;       // body part 0
    private ImageView  imageViewBlush;           // body part 7
    private ImageView imageViewEyes;            // body part 3
    private ImageView imageViewMouth;           // body part 4
    private ImageView imageViewHairFront;       // body part 1
    private ImageView imageViewAccessory;       // body part 9
    private ImageView imageViewSpecs;           // body part 8
    private ImageView imageViewBackdrop;        // body part 13
    private LBSquareView avatarCharacterContainer;       // avatar character container
    private ImageView  imageViewBackdropForSaving;   // put backdrop onto this imageview, in order to cut the view when capturing bitmap cache

    // used for floor image
    private ImageView imageViewFloor;

    // listeners
    private OnDownloadCompletedListener mOnDownloadCompletedListener;

    private boolean mDefaultAvatarFlag; // identify the avatar is default or not

    /**
     * Constructor, draws the avatar right away when style ids and colors are given
     */
    public LBSignInAvatarView(Context context, boolean defaultAvatarFlag, boolean purchaseFlag, HashMap<Integer,
            Integer> parseStylesId, HashMap<Integer, String> parseStylesColor, int bodyPart, int itemID) {
        // A null AttributeSet means this view is built from code only and gets no XML attributes.
        super(context, null);
        mContext = context;
        mParseStylesId = parseStylesId;
        mParseStylesColor = parseStylesColor;
        // One controller serves every style-id lookup this view makes: part drawing, the purchased
        // item and the saving backdrop.
        mLBDataBaseController = new LBDataBaseController(mContext);
        mDefaultAvatarFlag = defaultAvatarFlag;
        // Drawing can happen during construction, so the maps passed here must already hold every
        // part's id and color. Passing null for either map puts off drawing until a later
        // drawAvatar call.
        init(mDefaultAvatarFlag, purchaseFlag, bodyPart, itemID);
    }

    /**
     * initialize the view, if avatar flag is true, will display default character
     */
    private void init(boolean defaultAvatarFlag, boolean purchaseFlag, int bodyPart, int itemID) {
        // Inflates the layout into this view itself, so the findViewById calls below search its
        // new children.
        View.inflate(mContext, R.layout.view_sign_in_avatar_images, this);
        imageViewFacial = (ImageView) findViewById(R.id.image_view_facial);
        imageViewFacial.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        imageViewShoes = (ImageView) findViewById(R.id.image_view_shoes);
        imageViewShoes.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        imageViewSpeech = (ImageView) findViewById(R.id.image_view_speech);
        imageViewSpeech.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        // with LAYER_TYPE_HARDWARE, texture of View is cached, when you try to modify the imageview,
        // you will receive invalid operation, because you are trying to modify texture instead of display them.
        // with LAYER_TYPE_SOFTWARE, bitmap cache of View is cached, you can change color or do other stuff,
        // it won't effect on display.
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

        imageViewBackdropForSaving = (ImageView) findViewById(R.id.image_view_backdrop_for_saving);
        imageViewBackdropForSaving.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        imageViewFloor = (ImageView) findViewById(R.id.image_view_floor);
        imageViewFloor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The container keeps its default layer type; it is the view that getViewForSavingAvatar
        // returns.
        avatarCharacterContainer = (LBSquareView) findViewById(R.id.avatar_character_container);

        // if style id and style color are not null, call drawAvatar to display character
        if (mParseStylesId != null && mParseStylesColor != null) {
            // Both maps are needed because the non-default path reads an id and a color for each
            // part. If either is null, the image views stay as the layout inflated them.
            drawAvatar(defaultAvatarFlag, purchaseFlag, mParseStylesId, mParseStylesColor, bodyPart, itemID);
        }
    }

    // change content for individual body part
    public void changeStyleForBodyPart(int position, int styleId, String styleColor) {

        // change color accordingly
        changeColorForIndividualBodyPart(position, styleId, styleColor);
    }

    /**
     * Redraws one body part from a style id and a six-digit hex color. The id is looked up in the
     * database: its row supplies the SVG name and file path, and with no row the part's default
     * resource name is used. Ids above zero are read from the row's file path; ids of zero or
     * below are drawn from raw resources, with the part's default color replaced by the chosen
     * one.
     */
    private void changeColorForIndividualBodyPart(int position, int styleId, String styleColor) {
        int intColor = transferColorToInt(position, styleColor);
        SVG svg;

        LBDatabaseModel content;
        // The query runs on the calling thread each time a part is redrawn.
        content = mLBDataBaseController.queryDataByID(styleId);
        String name;

        try {
            // render SVG
            if (content != null) {
                name = content.getName();
            } else {
                name = getDefaultSvgNameWithBodyPart(position);
            }
            ImageView image = getImageViewWithBodyPart(position);

            // Example: id 5 with a row whose file exists is loaded from disk with the color swap;
            // if the file is not there, the view keeps whatever it showed before. Id 5 with no row
            // falls back to the default raw resource, drawn without recoloring.
            if (styleId > 0) {
                if (content!= null) {
                    String path = content.getPath();
                    if (LBUtil.checkImageExist(path)) {
                        svg = LBUtil.loadSVGFromPath(path, true, getDefaultSvgColorWithBodyPart(position), intColor);
                        if (svg != null) {
                            image.setImageDrawable(svg.createPictureDrawable());
                        }
                    }

                } else {
                    // getIdentifier returns 0 when no raw resource has that name.
                    int resourceID = mContext.getResources().getIdentifier(name, "raw", mContext.getPackageName());
                    svg = SVGParser.getSVGFromResource(getResources(), resourceID);
                    if (svg != null) {
                        image.setImageDrawable(svg.createPictureDrawable());
                    }

                }
            } else {
                // For ids of zero or below, the raw resource is named by the row when one exists
                // and by the part default otherwise. The part's default color in that SVG is
                // replaced with intColor.
                int resourceID = getResources().getIdentifier(name, "raw", mContext.getPackageName());
                svg = SVGParser.getSVGFromResource(getResources(), resourceID, getDefaultSvgColorWithBodyPart
                                (position),
                        intColor);
                image.setImageDrawable(svg.createPictureDrawable());

            }
        } catch (SVGParseException e) {
            // A parse failure is only logged, leaving the part's previous drawable in place.
            e.printStackTrace();
        }

    }


    // transfer color string to int, add FF before colorString
    private int transferColorToInt(int position, String colorString) {
        // Stays 0 when the string is not valid hex, so bad input yields 0 rather than an
        // exception.
        int color = 0;
        // A null color, such as a part missing from the color map, yields that part's built-in
        // default color.
        if (colorString == null) {
            color = getDefaultSvgColorWithBodyPart(position);
        } else {
            try {
                // Prefixing "ff" sets the top byte of a six-digit RGB string. Long parsing is
                // needed because the value exceeds Integer.MAX_VALUE, and the cast keeps the low
                // 32 bits. Example: "000000" becomes "ff000000", parses to 4278190080 and casts to
                // -16777216, which equals Color.BLACK.
                color = (int) Long.parseLong("ff" + colorString, 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return color;
    }

    /**
     * draw avatar with style id and style color
     */
    public void drawAvatar(boolean defaultAvatarFlag, boolean purchaseFlag, HashMap<Integer, Integer>
            parseStylesId, HashMap<Integer, String> parseStylesColor,
                           int position, int objectID) {

        // The maps are kept by reference, not copied, so later writes through changeMood or the
        // getters act on the caller's own maps.
        mParseStylesId = parseStylesId;
        mParseStylesColor = parseStylesColor;
        SVG svg;


        // The loop expects each index below BODY_PART_TOTAL_COUNT to be a body part known to
        // getImageViewWithBodyPart and getDefaultSvgNameWithBodyPart.
        for (int i = 0; i < LBAvatarPart.BODY_PART_TOTAL_COUNT; i++) {

            // For the default avatar, the stored ids and colors are ignored and each part uses its
            // built-in resource. Passing the default color as both the old and the new color draws
            // it unchanged.
            if (defaultAvatarFlag) {
                String name = getDefaultSvgNameWithBodyPart(i);
                int resourceID = getResources().getIdentifier(name, "raw", mContext.getPackageName());
                try {
                    svg = SVGParser.getSVGFromResource(getResources(), resourceID, getDefaultSvgColorWithBodyPart
                            (i), getDefaultSvgColorWithBodyPart(i));
                    ImageView image = getImageViewWithBodyPart(i);
                    image.setImageDrawable(svg.createPictureDrawable());
                } catch (SVGParseException e) {
                    e.printStackTrace();
                }
                // not default
            } else {
                // The basic body has no style of its own and is drawn in the face color. Every
                // other part goes through changeStyleForBodyPart with its map entries. There the
                // id is unboxed to int, so parseStylesId needs an entry for each of those parts,
                // while a missing color just falls back to the part default.
                if (i == LBAvatarPart.BODY_PART_BASIC_BODY) {
                    // basic body takes the face color; first get resource id
                    String name = getDefaultSvgNameWithBodyPart(i);
                    int resourceID = getResources().getIdentifier(name, "raw", mContext.getPackageName());
                    try {
                        // then load svg image from resource id, after that, using setImageDrawable to show svg
                        svg = SVGParser.getSVGFromResource(getResources(), resourceID, getDefaultSvgColorWithBodyPart
                                (i), transferColorToInt(i, parseStylesColor.get(LBAvatarPart.BODY_PART_FACE)));
                        ImageView image = getImageViewWithBodyPart(i);
                        image.setImageDrawable(svg.createPictureDrawable());
                    } catch (SVGParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    // get style id and style color
                    changeStyleForBodyPart(i, parseStylesId.get(i), parseStylesColor.get(i));
                }
            }
        }

        // The floor and purchased-item block runs only when purchaseFlag is set. objectID must
        // name an existing database row, because its path is read directly.
        try {
            // load default floor image
            if (purchaseFlag) {
                // load floor svg image from resource and set image drawable
                int resourceID = getResources().getIdentifier("floor", "raw", mContext.getPackageName());
                // The floor is always the plain "floor" resource, drawn without recoloring.
                svg = SVGParser.getSVGFromResource(getResources(), resourceID);
                imageViewFloor.setImageDrawable(svg.createPictureDrawable());
                LBDatabaseModel content;
                content = mLBDataBaseController.queryDataByID(objectID);
                String path = content.getPath();

                // A missing file means the item is not downloaded yet. The part shows the
                // accessory_000 placeholder for now, and SaveSVGTask replaces it once the download
                // finishes.
                if (!LBUtil.checkImageExist(path)) {
                    // set default image first if image does not exist
                    resourceID = mContext.getResources().getIdentifier("accessory_000", "raw",
                            mContext.getPackageName());
                    svg = SVGParser.getSVGFromResource(mContext.getResources(), resourceID);
                    ImageView image = getImageViewWithBodyPart(position);
                    image.setImageDrawable(svg.createPictureDrawable());

                    // download and save svg image
                    SaveSVGTask saveSVGTask = new SaveSVGTask(position, parseStylesColor);
                    // The thread pool executor lets several downloads run at once instead of
                    // queuing on AsyncTask's serial default. The three strings must stay in the
                    // order url, preview url, path, because doInBackground reads them by index.
                    saveSVGTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            content.getUrl(), content.getPreview_url(), content.getPath());
                } else {
                    // hair back takes the hair front color and vice versa
                    if (position == LBAvatarPart.BODY_PART_HAIR_BACK) {
                        // Each hair layer takes its partner's color: hair back reads the
                        // hair-front entry and hair front reads the hair-back entry. If that entry
                        // is null, the fallback is the default of the part being drawn.
                        String colorValue = parseStylesColor.get(LBAvatarPart.BODY_PART_HAIR_FRONT);
                        int intColor = transferColorToInt(position, colorValue);
                        svg = LBUtil
                                .loadSVGFromPath(path, true, getDefaultSvgColorWithBodyPart(position), intColor);
                    } else if (position == LBAvatarPart.BODY_PART_HAIR_FRONT) {
                        String colorValue = parseStylesColor.get(LBAvatarPart.BODY_PART_HAIR_BACK);
                        int intColor = transferColorToInt(position, colorValue);
                        svg = LBUtil
                                .loadSVGFromPath(path, true, getDefaultSvgColorWithBodyPart(position), intColor);
                    } else {
                        // Any other purchased part is drawn as stored on disk, with no color
                        // replacement.
                        svg = LBUtil.loadSVGFromPath(path, false, 0, 0);
                    }
                    ImageView imageView = getImageViewWithBodyPart(position);
                    if (svg != null) {
                        imageView.setImageDrawable(
                                svg.createPictureDrawable());
                    }
                    // notify listener that svg is ready

                    if (mOnDownloadCompletedListener != null) {
                        // When the file is already present, the listener fires here synchronously,
                        // so callers get the same callback whether or not a download was needed.
                        mOnDownloadCompletedListener.OnDownloadCompleted();
                    }

                }

            }

        } catch (SVGParseException e) {
            e.printStackTrace();
        }


    }

    /**
     * get default svg name with body part
     */
    public static String getDefaultSvgNameWithBodyPart(int position) {
        // Returns null for any position not listed, so callers must pass a valid body-part index.
        String fileName = null;

        switch (position) {
            case LBAvatarPart.BODY_PART_FACE:
                fileName = "face_001";
                break;
            case LBAvatarPart.BODY_PART_HAIR_FRONT:
                fileName = "hair_front_000";
                break;
            case LBAvatarPart.BODY_PART_HAIR_BACK:
                fileName = "hair_back_000";
                break;
            case LBAvatarPart.BODY_PART_EYES:
                fileName = "eyes_001";
                break;
            case LBAvatarPart.BODY_PART_MOUTH:
                fileName = "mouth_001";
                break;
            case LBAvatarPart.BODY_PART_NOSE:
                fileName = "nose_000";
                break;
            case LBAvatarPart.BODY_PART_FACIAL:
                fileName = "facial_000";
                break;
            case LBAvatarPart.BODY_PART_CHEEKS:
                fileName = "cheeks_001";
                break;
            case LBAvatarPart.BODY_PART_SPECS:
                fileName = "specs_000";
                break;
            case LBAvatarPart.BODY_PART_ACCESSORY:
                fileName = "accessory_000";
                break;
            case LBAvatarPart.BODY_PART_TOP:
                fileName = "top_001";
                break;
            case LBAvatarPart.BODY_PART_BOTTOM:
                fileName = "bottom_001";
                break;
            case LBAvatarPart.BODY_PART_SHOES:
                fileName = "shoes_000";
                break;
            case LBAvatarPart.BODY_PART_BACKDROP:
                fileName = "backdrop_001";
                break;
            case LBAvatarPart.BODY_PART_SPEECH:
                fileName = "speech_000";
                break;
            case LBAvatarPart.BODY_PART_BASIC_BODY:
                fileName = "basic_body";
                break;

        }

        return fileName;
    }


    /**
     * get default svg color with body part
     */
    public static int getDefaultSvgColorWithBodyPart(int position) {
        // Other positions get black. These values are passed as the color to find when a part is
        // recolored, so a changed value must match the color used in the SVG artwork.
        int color = 0;

        switch (position) {
            case LBAvatarPart.BODY_PART_FACE:
                color = -535369;
                break;
            case LBAvatarPart.BODY_PART_HAIR_FRONT:
                color = -11319487;
                break;
            case LBAvatarPart.BODY_PART_HAIR_BACK:
                color = -11319487;
                break;
            case LBAvatarPart.BODY_PART_EYES:
                color = -11651293;
                break;
            case LBAvatarPart.BODY_PART_MOUTH:
                color = -684671;
                break;
            case LBAvatarPart.BODY_PART_NOSE:
                color = Color.BLACK;
                break;
            case LBAvatarPart.BODY_PART_FACIAL:
                color = Color.BLACK;
                break;
            case LBAvatarPart.BODY_PART_CHEEKS:
                color = Color.BLACK;
                break;
            case LBAvatarPart.BODY_PART_SPECS:
                color = -11319487;
                break;
            case LBAvatarPart.BODY_PART_ACCESSORY:
                color = -39322;
                break;
            case LBAvatarPart.BODY_PART_TOP:
                color = -4317651;
                break;
            case LBAvatarPart.BODY_PART_BOTTOM:
                color = -11319487;
                break;
            case LBAvatarPart.BODY_PART_SHOES:
                color = -11319487;
                break;
            case LBAvatarPart.BODY_PART_BACKDROP:
                color = -12006718;
                break;
            case LBAvatarPart.BODY_PART_SPEECH:
                color = Color.BLACK;
                break;
            case LBAvatarPart.BODY_PART_BASIC_BODY:
                color = -535369;
                break;
            default:
                color = Color.BLACK;
                break;

        }
        return color;
    }

    /**
     * Gives per-part default colors as six hex digits without alpha, the form transferColorToInt
     * parses; unknown positions get "000000".
     */
    public static String getDefaultSvgColorStringWithBodyPart(int position) {
        String color = null;

        switch (position) {
            case LBAvatarPart.BODY_PART_FACE:
                color = "F7D4B7";
                break;
            case LBAvatarPart.BODY_PART_HAIR_FRONT:
                color = "534741";
                break;
            case LBAvatarPart.BODY_PART_HAIR_BACK:
                color = "534741";
                break;
            case LBAvatarPart.BODY_PART_EYES:
                color = "4E3723";
                break;
            case LBAvatarPart.BODY_PART_MOUTH:
                color = "F58D81";
                break;
            case LBAvatarPart.BODY_PART_NOSE:
                color = "000000";
                break;
            case LBAvatarPart.BODY_PART_FACIAL:
                color = "000000";
                break;
            case LBAvatarPart.BODY_PART_CHEEKS:
                color = "000000";
                break;
            case LBAvatarPart.BODY_PART_SPECS:
                color = "534741";
                break;
            case LBAvatarPart.BODY_PART_ACCESSORY:
                color = "ff6666";
                break;
            case LBAvatarPart.BODY_PART_TOP:
                color = "BE1E2D";
                break;
            case LBAvatarPart.BODY_PART_BOTTOM:
                color = "534741";
                break;
            case LBAvatarPart.BODY_PART_SHOES:
                color = "534741";
                break;
            case LBAvatarPart.BODY_PART_BACKDROP:
                color = "48cac2";
                break;
            case LBAvatarPart.BODY_PART_SPEECH:
                color = "000000";
                break;
            case LBAvatarPart.BODY_PART_BASIC_BODY:
                color = "F7D4B7";
                break;
            default:
                color = "000000";
                break;

        }
        return color;

    }


    /**
     * get image view with body part
     */
    public ImageView getImageViewWithBodyPart(int position) {
        // Maps each body-part index to its layer. Three names differ: cheeks use the blush view,
        // and top and bottom use the shirt and pants views. Unknown positions return null.
        ImageView imageView = null;

        switch (position) {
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
     * asynchronous task, used for download and save svg image
     */
    class SaveSVGTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Filled from the execute arguments in doInBackground and read later in onPostExecute.
         */
        private String mUrl;
        private String mPreviewUrl;
        private String mPath;
        private int mBodyPart;
        /**
         * The color map captured when the task was created, used to color hair layers once the
         * download is done.
         */
        private HashMap<Integer, String> mParseStylesColor;

        public SaveSVGTask(int position, HashMap<Integer, String> parseStylesColor) {
            mBodyPart = position;
            mParseStylesColor = parseStylesColor;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            mUrl = params[0];
            mPreviewUrl = params[1];
            mPath = params[2];

            // Both the item and its preview are fetched. The result is always true, and
            // onPostExecute does not check it.
            LBUtil.downloadAndSaveSVG(mUrl);
            LBUtil.downloadAndSaveSVG(mPreviewUrl);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            SVG svg;
            // Runs on the UI thread, so it may touch the image views; the hair cross-coloring here
            // matches the already-downloaded branch in drawAvatar.
            if (mBodyPart == LBAvatarPart.BODY_PART_HAIR_BACK) {
                String colorValue = mParseStylesColor.get(LBAvatarPart.BODY_PART_HAIR_FRONT);
                int intColor = transferColorToInt(mBodyPart,colorValue);
                svg = LBUtil.loadSVGFromPath(mPath, true, getDefaultSvgColorWithBodyPart(mBodyPart), intColor);
            } else if (mBodyPart == LBAvatarPart.BODY_PART_HAIR_FRONT) {
                String colorValue = mParseStylesColor.get(LBAvatarPart.BODY_PART_HAIR_BACK);
                int intColor = transferColorToInt(mBodyPart,colorValue);
                svg = LBUtil.loadSVGFromPath(mPath, true, getDefaultSvgColorWithBodyPart(mBodyPart), intColor);
            } else {
                svg = LBUtil.loadSVGFromPath(mPath, false, 0, 0);
            }
            ImageView imageView = getImageViewWithBodyPart(mBodyPart);
            try {
                // Reapplies the software layer before the new picture is set, matching the setup
                // done in init.
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                if (svg != null) {
                    imageView.setImageDrawable(
                            svg.createPictureDrawable());
                }
                // notify listener that svg have been downloaded

                if (mOnDownloadCompletedListener != null) {
                    // The listener fires even when loading gave a null svg, so it marks the end of
                    // the task rather than a successful draw.
                    mOnDownloadCompletedListener.OnDownloadCompleted();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * define interface, used for main class to know if svg image have been downloaded
     */
    public interface OnDownloadCompletedListener {
        /**
         * Called once the purchased item is handled, either right away in drawAvatar or after
         * SaveSVGTask finishes.
         */
        public void OnDownloadCompleted();
    }

    /**
     * Only one listener is held, and a new one replaces the last. A drawAvatar run from the
     * constructor happens before any listener can be set, so a file already on disk sends its
     * callback to no one.
     */
    public void setOnDownloadCompletedListener(OnDownloadCompletedListener listener) {
        mOnDownloadCompletedListener = listener;
    }

    /**
     * Redraws the saving backdrop from the given styles before returning the container, so a
     * capture of the returned view shows the intended backdrop.
     */
    public View getViewForSavingAvatar(boolean defaultAvatar, HashMap<Integer, Integer>
            avatarStylesId, HashMap<Integer, String> avatarStylesColor, int position, int itemID) {

        updateImageViewBackdropForSaving(defaultAvatar, avatarStylesId, avatarStylesColor, position, itemID);

        return avatarCharacterContainer;
    }

    /**
     * when create bitmap cache for bitmap saving purpose, we need to cut the backdrop (circle), we can not do this
     * with square backdrop, instead of using square background, we need using circle backdrop.
     * This function will display circle backdrop at top layer, then we can cut the view bitmap cache with
     * circle backdrop.
     */
    private void updateImageViewBackdropForSaving(boolean defaultAvatar, HashMap<Integer, Integer>
            avatarStylesId, HashMap<Integer, String> avatarStylesColor, int position, int itemID) {

        // Stays null if parsing fails, in which case the saving backdrop keeps its previous image.
        SVG svg = null;

        // set default backdrop
        if (defaultAvatar) {
            String fileName = getDefaultSvgNameWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP);
            int resourceID = getResources().getIdentifier(fileName, "raw", mContext.getPackageName());
            try {
                svg = SVGParser.getSVGFromResource(getResources(), resourceID, getDefaultSvgColorWithBodyPart
                        (LBAvatarPart.BODY_PART_BACKDROP), getDefaultSvgColorWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP));
                imageViewBackdropForSaving.setImageDrawable(svg.createPictureDrawable());
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
        } else {
            // backdrop color and style id; the passed item is used when the backdrop itself is being changed
            String colorString = avatarStylesColor.get(LBAvatarPart.BODY_PART_BACKDROP);
            // A missing backdrop color gives the default backdrop color.
            int intColor = transferColorToInt(LBAvatarPart.BODY_PART_BACKDROP,colorString);
            Integer backdropID = 0;
            // When the backdrop itself is the part being changed, itemID holds the
            // candidate backdrop id in place of the saved one.
            if (position == LBAvatarPart.BODY_PART_BACKDROP) {
                backdropID = itemID;
            } else {
                backdropID = avatarStylesId.get(LBAvatarPart.BODY_PART_BACKDROP);
            }
            try {
                LBDatabaseModel content = mLBDataBaseController.queryDataByID(backdropID);
                if (content != null) {
                    // With a row, ids above zero are read from the file at the row's path, and ids
                    // of zero or below from the raw resource the row names. Both are recolored to
                    // the saved backdrop color.
                    if (backdropID > 0) {
                        svg = LBUtil.loadSVGFromPath(content.getPath(), true,
                                getDefaultSvgColorWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP), intColor);
                    } else {
                        String fileName = content.getName();
                        int resourceID = getResources().getIdentifier(fileName, "raw", mContext.getPackageName());
                        svg = SVGParser.getSVGFromResource(getResources(), resourceID,
                                getDefaultSvgColorWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP), intColor);
                    }
                } else {
                    // With no row, the default backdrop is taken, recolored with the backdrop's
                    // color.
                    String fileName = getDefaultSvgNameWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP);
                    int resourceID = getResources().getIdentifier(fileName, "raw", mContext.getPackageName());
                    svg = SVGParser.getSVGFromResource(getResources(), resourceID, getDefaultSvgColorWithBodyPart
                            (LBAvatarPart.BODY_PART_BACKDROP), intColor);
                }

            } catch (SVGParseException e) {
                e.printStackTrace();
            }
            // Skips drawing when parsing failed or the file gave no picture.
            if (svg != null) {
                imageViewBackdropForSaving.setImageDrawable(svg.createPictureDrawable());
            }

        }

    }

    /**
     * change eye style and mouth style based on mood tag
     */
    public void changeMood(int tag) {
        // tag indexes both arrays, so it must be within the length of each. Their entries are used
        // as eye and mouth style ids.
        int[] moodEyeArrayTemp = getResources().getIntArray(R.array.mood_eyes);
        int[] moodMouthArrayTemp = getResources().getIntArray(R.array.mood_mouth);

        // Redraws eyes and mouth with their current colors but the mood's style ids. Both style
        // maps must already be set, by the constructor or by drawAvatar.
        changeColorForIndividualBodyPart(LBAvatarPart.BODY_PART_EYES, moodEyeArrayTemp[tag], mParseStylesColor.get
                (LBAvatarPart.BODY_PART_EYES));
        changeColorForIndividualBodyPart(LBAvatarPart.BODY_PART_MOUTH, moodMouthArrayTemp[tag], mParseStylesColor.get
                (LBAvatarPart.BODY_PART_MOUTH));
        // Recording the new ids means a later save or redraw keeps the mood. Because the map is
        // shared by reference, the caller's map changes too.
        mParseStylesId.put(LBAvatarPart.BODY_PART_EYES, moodEyeArrayTemp[tag]);
        mParseStylesId.put(LBAvatarPart.BODY_PART_MOUTH, moodMouthArrayTemp[tag]);
    }

    /**
     * Returns the view's live map, not a copy, so edits by the caller change what later drawing
     * and saving use.
     */
    public HashMap<Integer, String> getParseStylesColor() {
        return mParseStylesColor;
    }


    /**
     * Also the live map; changeMood writes eye and mouth ids into it.
     */
    public HashMap<Integer, Integer> getParseStylesId() {
        return mParseStylesId;
    }

    /**
     * Returns the container as it stands, without redrawing the saving backdrop as the
     * five-argument overload does.
     */
    public View getViewForSavingAvatar() {
        return avatarCharacterContainer;
    }
}
