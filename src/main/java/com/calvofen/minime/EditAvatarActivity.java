/*
 * Runs the avatar editor screen. On creation it reads an avatar id, a name and optional style and
 * colour maps from the intent, or fills default maps. A background task then loads the part list
 * and zeroed per-part selections before setupView builds the parts strip, the paged style grids,
 * the colour list and the avatar view. The selectedStyles and selectedColors lists record each
 * choice by body part and are read again when saving. Saving renders bitmaps into the app object
 * and, for a logged-in user, sends the parts as JSON to the server.
 */
package com.calvofen.minime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.calvofen.minime.adapter.ColorAdapter;
import com.calvofen.minime.adapter.PartsAdapter;
import com.calvofen.minime.adapter.StyleAdapter;
import com.calvofen.minime.adapter.StylePagerAdapter;
import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.custom.LBProgressDialog;
import com.calvofen.minime.custom.LBUnlockDialog;
import com.calvofen.minime.helper.LBColorHelper;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.util.FlurryUtil;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;
import com.calvofen.minime.view.LBAvatarView;
import com.calvofen.minime.view.LBSignInAvatarView;
import com.viewpagerindicator.CirclePageIndicator;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAvatarActivity extends LBActivity {
	
	private static final String TAG = "EditAvatarActivity";
	/**
	 * Request code for SaveAvatarActivity; a RESULT_OK reply for it closes this screen too.
	 */
	private static final int REQUEST_CODE_EXIT_TO_HOME = 1001;
	private HListView partsListView;
	private ColorAdapter colorAdapter;
    private ListView colorsListView;
    private StylePagerAdapter stylePagerAdapter;
    private ViewPager styleViewPager;
    private CirclePageIndicator pageIndicator;
    private LBAvatarView avatarView;
	/**
	 * Parts shown in the horizontal strip, loaded in BackgroundTask.doInBackground; null until
	 * that task has run.
	 */
	private List<LBAvatarPart> items;
	/**
	 * Chosen style index per body part, counted across all style pages (page tag * 8 + grid
	 * position); every entry starts at 0.
	 */
	private ArrayList<Integer> selectedStyles;
	/**
	 * Chosen row in the colour list per body part; the two hair parts are always written together.
	 */
	private ArrayList<Integer> selectedColors;
	/**
	 * Position in partsAdapter of the part being edited; stays 0 until another part is clicked.
	 */
	private int selectedPartPosition;
    private RelativeLayout avatarViewContainer;
    private LBCustomDialog mLBCustomDialog;
    private LBUnlockDialog mLBUnlockDialog;
    /**
     * Last clicked parts-strip position, passed to randomiseAvatar as the body part to randomise;
     * 0 until a part is clicked.
     */
    private int randomiseCategory;
    private ArrayList<Integer> randomiseStylesID = null;
    private PartsAdapter partsAdapter;
    public static final String ID_KEY = "id";
	public static final String NAME_KEY = "name";
	private int id;
	private String name;
    private LBDataBaseController lbDataBaseController;
    /**
     * Style ids and colour strings from the intent, keyed by body part; both stay null unless both
     * extras are present.
     */
    private HashMap<Integer, Integer> mParseStylesId = null;
	private HashMap<Integer, String> mParseStylesColor = null;
	/**
	 * Default styles filled by initialStyles; used for the avatar view only when the intent maps
	 * are absent.
	 */
	private HashMap<Integer, Integer> mInitialStylesId = new HashMap<Integer, Integer>();
	private HashMap<Integer, String> mInitialStylesColor = new HashMap<Integer, String>();
	private RelativeLayout tutorialLayout;
	/**
	 * Set to true only while logged in and after a colour, style or randomise change; decides
	 * whether leaving asks to save.
	 */
	private boolean modifyAvatarFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_avatar);
		
		tutorialLayout = (RelativeLayout) findViewById(R.id.tutorial_layout);
		lbDataBaseController = new LBDataBaseController(this);
		randomiseCategory = 0;
		modifyAvatarFlag = false;
		
		Intent intent = getIntent();
		// id and name are read only when extras exist; otherwise they keep their defaults of 0 and
		// null.
		if(getIntent().getExtras() != null){
			id = getIntent().getExtras().getInt(ID_KEY);
			name = getIntent().getExtras().getString(NAME_KEY);
		}
		// Both maps must be present; if either is missing, both are ignored and defaults are built
		// instead.
		if(intent.getSerializableExtra("parseStylesId") != null && intent.getSerializableExtra("parseStylesColor") != null){
			mParseStylesId = (HashMap<Integer, Integer>) intent.getSerializableExtra("parseStylesId");
			mParseStylesColor = (HashMap<Integer, String>) intent.getSerializableExtra("parseStylesColor");
		}else{
			initialStyles();
		}
		// Runs before the background task, so the tutorial overlay can show while parts are still
		// loading.
		checkTutorial();
		// Runs on the thread pool executor rather than the serial default; setupView runs only
		// after this task's onPostExecute.
		new BackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		// Starts a timed Flurry event that onStop ends, so each visible period is logged as one
		// duration.
		FlurryAgent.logEvent("EDIT_AVATAR", true);
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		FlurryAgent.endTimedEvent("EDIT_AVATAR");
	}

	/**
	 * Needs items, selectedStyles and selectedColors from BackgroundTask, so it must not run
	 * before that task finishes.
	 */
	public void setupView(){
		partsListView = (HListView) findViewById(R.id.parts_horizontal_list);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.styles_page_indicator);
        colorsListView = (ListView) findViewById(R.id.color_list_view);
        avatarViewContainer = (RelativeLayout) findViewById(R.id.avatar_view_container);
        
        partsAdapter = new PartsAdapter(EditAvatarActivity.this, R.layout.list_item_part,
                android.R.id.text1, items);

        partsListView.setAdapter(partsAdapter);
        partsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // A click on the part already selected does nothing, so its pager and colour list
                // are not rebuilt.
                if(selectedPartPosition != position) {
                	// Stores the list position; randomiseAvatar later passes it on as a body-part
                	// number.
                	randomiseCategory = position;
                    view.setSelected(true);
                    selectedPartPosition = position;
                    LBAvatarPart part = (LBAvatarPart) adapterView.getAdapter().getItem(position);
                    setColorListView(part.getBodyPartInt());
                    setStylesViewPager(part);
                    
                    // Logs only when FlurryUtil has an event name for this position; a null name
                    // means nothing is logged.
                    String flurry = FlurryUtil.getFlurryPartSelected(selectedPartPosition);
        			if(flurry != null){
        				FlurryAgent.logEvent(flurry);
        			}
                }
            }
        });
        // Marks the first strip entry checked to match the face part built below and
        // selectedPartPosition of 0.
        partsListView.setItemChecked(0, true);
        
        // The first style pager and colour list are built for the face before any part is clicked.
        LBAvatarPart part = new LBAvatarPart(LBAvatarPart.BODY_PART_FACE, EditAvatarActivity.this);
        setStylesViewPager(part);

        setColorListView(part.getBodyPartInt());

        colorsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            	// Colour changes count as edits only for a logged-in user; a guest's colour choice
            	// is never flagged.
            	if(mApp.getLoginMiniMe()){
            		 modifyAvatarFlag = true;
            	}
                view.setSelected(true);
                // The adapter item is the colour value itself, while selectedColors keeps the row
                // position.
                Integer selectedColor = (Integer) parent.getItemAtPosition(position);
                LBAvatarPart the_part = (LBAvatarPart) partsAdapter.getItem(selectedPartPosition);
                int the_body_part = the_part.getBodyPartInt();

                // body parts 1 and 2 share one color
                if(the_body_part == LBAvatarPart.BODY_PART_HAIR_FRONT || the_body_part == LBAvatarPart.BODY_PART_HAIR_BACK) {
                	selectedColors.set(LBAvatarPart.BODY_PART_HAIR_FRONT, position);
                	selectedColors.set(LBAvatarPart.BODY_PART_HAIR_BACK, position);

                } else {
                	selectedColors.set(the_body_part, position);
                }
                
                // Passes the colour value, not the row, along with the current part's body-part
                // number.
                avatarView.changeColorForGroupedBodyPart(selectedColor, the_part.getBodyPartInt());
                
            }
        });

        // Both intent maps are needed to start from a given avatar; otherwise the defaults from
        // initialStyles are used.
        if(mParseStylesId != null && mParseStylesColor != null){
        	avatarView = new LBAvatarView(this, mParseStylesId, mParseStylesColor);
        	avatarViewContainer.addView(avatarView);
        }else{
        	avatarView = new LBAvatarView(this, mInitialStylesId, mInitialStylesColor);
        	avatarViewContainer.addView(avatarView);
        }
	}
	
	/**
	 * Receives clicks from the views whose ids it lists; the tutorial overlay and its cancel
	 * button both just hide the overlay.
	 */
	public void onClickHandler(View view) {
        switch(view.getId()) {
        case R.id.back_button:
        	LBLog.v(TAG, "button back");
        	showExitConfirmation();
            break;
        case R.id.randomise_button:
        	LBLog.v(TAG, "button randomise");
        	randomiseAvatar();
        	break;
        case R.id.save_button:
        	LBLog.v(TAG, "button save");
            saveAvatar();
            break;
        case R.id.tutorial_layout:
        case R.id.cancel_button:
    		tutorialLayout.setVisibility(View.GONE);
    		break;
        }
    }
	
	@Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the back button instead of closing at once.
        showExitConfirmation();
    }
	
	private void saveAvatar(){
		
		// Maps each part's name to its chosen style as a string, sent as Flurry event parameters.
		Map<String, String> selectedPartStyle = new HashMap<String, String>();
		// Walks body parts 0 to 14 and reads selectedStyles at each index.
		for(int i=0;i<15;i++){
			
			String svg_name = LBAvatarPart.getSvgPartNameWithBodyPart(i);
			// For these eight part names the stored index is sent as-is; every other part sends
			// index + 1, so a stored 0 becomes "1".
			if(svg_name.equals("hair_front") || svg_name.equals("hair_back") || svg_name.equals("specs") || svg_name.equals("accessory") || svg_name.equals("facial") || svg_name.equals("nose") || svg_name.equals("shoes") || svg_name.equals("speech")){
				Integer selectedID = selectedStyles.get(i);
				selectedPartStyle.put(svg_name, selectedID.toString());
			}else{
				Integer selectedID = selectedStyles.get(i);
				selectedID = selectedID + 1;
				selectedPartStyle.put(svg_name, selectedID.toString());
			}
		}
		
		FlurryAgent.logEvent("SAVE_AVATAR_PARAMS", selectedPartStyle);
		
		// Server sync happens only for a logged-in user; the bitmaps below are made in both cases.
		if(mApp.getLoginMiniMe()){
			SaveAvatarJsonToServer();
		}
		// Renders the full avatar and a half-body version with no watermark, and stores both on
		// the app object for SaveAvatarActivity to use.
		Bitmap savedAvatar = LBUtil.getBitmapFromView(avatarView.getViewForSavingAvatar(),false);
		mApp.setSavedAvatar(savedAvatar);
		Bitmap halfBodySavedAvatar = LBUtil.getBitmapFromView(avatarView.getViewForSavingAvatarWithOutWaterMark(),true);
		mApp.setHalfBodySavedAvatar(halfBodySavedAvatar);
		
		// Restores the avatar view after it was set up for the two captures above.
		avatarView.resetViewForSavingAvatar();
		Intent intent = new Intent(this, SaveAvatarActivity.class);
		startActivityForResult(intent, REQUEST_CODE_EXIT_TO_HOME);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancel, leaves the editor open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            	case REQUEST_CODE_EXIT_TO_HOME:
                	finish();
    		}
        }
    }
	
	/**
	 * Builds one GridView per page of eight styles for the part and binds them to the pager. A
	 * click converts a grid position back to a global style index, and the page holding the
	 * current choice gets its cell checked.
	 */
	private void setStylesViewPager(LBAvatarPart part) {

        List<View> viewLists = new ArrayList<View>();
        // The page count is at least one, so a part with no styles still shows one empty grid.
        int number_of_page = (int) Math.ceil(part.getSize() / 8);
        if (number_of_page == 0) {
            number_of_page = 1;
        }
        
        LBLog.v(TAG, "numberOfPage = " + Integer.toString(number_of_page));
        
        // Read once here for the initial check and page; the click handler below uses its own
        // local of the same name.
        int selectedStyleInt = selectedStyles.get(part.getBodyPartInt());
        for (int i = 1; i < number_of_page + 1; i++) {

            GridView grid = (GridView) getLayoutInflater().inflate(R.layout.grid_view_styles, null);
            // The adapter gets its 1-based page number i, while the grid's tag holds the 0-based
            // page used in click maths.
            grid.setAdapter(new StyleAdapter(EditAvatarActivity.this, i, part));
            grid.setTag(i - 1);
            grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            
            grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                    // Reads the part at click time from selectedPartPosition, not the part this
                    // pager was built for.
                    LBAvatarPart the_part = (LBAvatarPart) partsAdapter.getItem(selectedPartPosition);

                    Integer selectedStyleInt = position;
                    // Turns the position on a page into a global index; for example the fourth
                    // cell (position 3) on tag 1 gives 3 + 8 = 11.
                    selectedStyleInt += ((Integer) parent.getTag()) * 8;
                    selectedStyles.set(the_part.getBodyPartInt(), selectedStyleInt);
                    stylePagerAdapter.setSelectionInViewList(selectedStyleInt);
                    
                    if(mApp.getLoginMiniMe()){
                        modifyAvatarFlag = true;
                        // The adapter item is the style's database id, so both the view and the
                        // database are updated by that id.
                        avatarView.changeStyleForBodyPart((Integer)parent.getItemAtPosition(position), the_part.getBodyPartInt());
                        
                        HashMap<String, Integer> upDate = new HashMap<String, Integer>();
        				// Marks the chosen item stable in the database; the parts strip is then
        				// refreshed to reflect it.
        				upDate.put("status", LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.stable));
        				lbDataBaseController.updateDataByID((Integer)parent.getItemAtPosition(position), upDate);
                        
                        partsAdapter.notifyDataSetChanged();
                	}else{
                		// A guest may apply a style only when its database row has purchased == 1;
                		// any other value opens the unlock dialog instead.
                		LBDatabaseModel dataBaseModel = lbDataBaseController.queryDataByID((Integer)parent.getItemAtPosition(position));
            			if(dataBaseModel.getPurchased() == 1){
            				avatarView.changeStyleForBodyPart((Integer)parent.getItemAtPosition(position), the_part.getBodyPartInt());
            			}else{
            				mLBUnlockDialog = new LBUnlockDialog(EditAvatarActivity.this, R.style.CustomDialogTheme,(Integer)parent.getItemAtPosition(position));
            				mLBUnlockDialog.setDialogClickListener(new LBUnlockDialog.DialogClickListener() {
        						
        						@Override
        						public void onUnlockClick(String filename) {
        							
        							// Opens UnlockActivity with the file name the dialog gives;
        							// the style is not applied here.
        							Intent intent = new Intent(EditAvatarActivity.this, UnlockActivity.class);
        							Bundle bundle=new Bundle();
        							bundle.putString("filename", filename);
    			                    intent.putExtras(bundle);
        			            	startActivity(intent);
        			 		    	if(mLBUnlockDialog.isShowing() && mLBUnlockDialog != null){
        			 		    		mLBUnlockDialog.dismiss();
        			 		    	}
        						}
        						
        						@Override
        						public void onTryClick() {
        						}
        						
        						@Override
        						public void onCancelClick() {
        							
        							if(mLBUnlockDialog.isShowing() && mLBUnlockDialog != null){
        			 		    		mLBUnlockDialog.dismiss();
        			 		    	}
        						}
        					});
            				mLBUnlockDialog.show();
            			} 
            		}
                }
            });

            // Checks the current choice on its page; for example index 11 gives page 11 / 8 + 1 =
            // 2 and cell 11 % 8 = 3.
            if (((selectedStyleInt / 8) + 1) == i) {
                grid.setItemChecked(selectedStyleInt % 8, true);
            }

            viewLists.add(grid);
        }

        // A new adapter replaces the old one each time a part is chosen, so earlier grids are
        // dropped.
        stylePagerAdapter = new StylePagerAdapter(EditAvatarActivity.this, viewLists);
        styleViewPager = (ViewPager) findViewById(R.id.styles_view_pager);
        styleViewPager.setAdapter(stylePagerAdapter);

        // Bind the page indicator to the pager
        if (stylePagerAdapter.getCount() > 1) {

            pageIndicator.setViewPager(styleViewPager);
            // Indicator colours are set only when there is more than one page; for a single page
            // it stays invisible but keeps its space.
            pageIndicator.setFillColor(getResources().getColor(R.color.HomeTeal));
            pageIndicator.setPageColor(getResources().getColor(R.color.White));
            pageIndicator.setStrokeColor(getResources().getColor(R.color.Transparent));
            // Opens the indicator on the page that holds the current choice, the same page the
            // check above uses.
            pageIndicator.setCurrentItem(selectedStyleInt/8);
            pageIndicator.setVisibility(View.VISIBLE);
        } else {

            pageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the colour list for parts that take colours and hides it for the rest. The one adapter
     * is created once and then reused with new colours; the row saved in selectedColors is checked
     * and scrolled to.
     */
    private void setColorListView(int body_part_int){

        // body parts 5, 6, 7 and 14 have no color choice
        if(body_part_int == LBAvatarPart.BODY_PART_NOSE || body_part_int == LBAvatarPart.BODY_PART_CHEEKS || body_part_int == LBAvatarPart.BODY_PART_FACIAL || body_part_int == LBAvatarPart.BODY_PART_SPEECH) {
        	colorsListView.setVisibility(View.GONE);
        } else {
        	colorsListView.setVisibility(View.VISIBLE);
            //get the color list
            List<Integer> colors = LBColorHelper.getColorsFromResources(this, body_part_int);
            if(colorAdapter == null) {
                colorAdapter = new ColorAdapter(this, colors);
            } else {
                colorAdapter.replaceColors(colors);
            }

            colorsListView.setAdapter(colorAdapter);

            // selectedColors is indexed by body part here, so the list must have an entry for
            // every body part.
            colorsListView.setItemChecked(selectedColors.get(body_part_int), true);
            colorsListView.setSelection(selectedColors.get(body_part_int));
        }
    }
    
	/**
	 * Picks the exit path. A logged-in user with edits gets a dialog whose right button saves and
	 * exits and whose cancel exits without saving. A logged-in user without edits leaves at once.
	 * A guest gets a dialog whose right button exits and whose cancel stays.
	 */
	private void showExitConfirmation(){

		if(mApp.getLoginMiniMe()){
			if(modifyAvatarFlag){
				mLBCustomDialog = new LBCustomDialog(this, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.login_edit);
				mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {
					
					@Override
					public void onRightClick(String name) {
						
						if(mLBCustomDialog.isShowing() && mLBCustomDialog != null){
		        			mLBCustomDialog.dismiss();
		        		}
						
						// The request is only queued before finish(), so the screen closes without
						// waiting for the server.
						SaveAvatarJsonToServer();
						finish();
					}
					
					@Override
					public void onCancelClick() {
						
						if(mLBCustomDialog.isShowing() && mLBCustomDialog != null){
		        			mLBCustomDialog.dismiss();
		        		}
						
						finish();
					}
				});
				mLBCustomDialog.show();
			}else{
				finish();
			}
			
		}else{
			mLBCustomDialog = new LBCustomDialog(this, R.style.CustomDialogTheme, null, LBUtil.CustomDialogCategory.edit);
			mLBCustomDialog.setDialogClickListener(new LBCustomDialog.DialogClickListener() {
				
				@Override
				public void onRightClick(String name) {
					
					if(mLBCustomDialog.isShowing() && mLBCustomDialog != null){
		        			mLBCustomDialog.dismiss();
		        	}
					finish();
				}
				
				@Override
				public void onCancelClick() {
					
					if(mLBCustomDialog.isShowing() && mLBCustomDialog != null){
		        			mLBCustomDialog.dismiss();
		        	}
				}
			});
			mLBCustomDialog.show();
		}
	}
	
	/**
	 * Builds a JSON object keyed by server category, each holding an id and a colour, from the
	 * avatar view's current styles and colours. It then either creates a new avatar or updates the
	 * one with this screen's id.
	 */
	private void SaveAvatarJsonToServer(){
		
		JSONObject parts = new JSONObject();
		for(int i=0;i<avatarView.getSelectedStylesString().size()-1;i++) {
			JSONObject part = new JSONObject();
			
			// Style and colour maps are keyed by the body part number as a string.
			String style = avatarView.getSelectedStylesString().get(Integer.toString(i));
			// The database maps the local style to a two-item array, server id first and category
			// second.
			String[] idAndCategory = lbDataBaseController.mappingAvatarToServer(style); //{id,category}
			String id = idAndCategory[0];
			String category = idAndCategory[1];
			
			// Colours are ARGB ints; toHexString of 0xFF112233 gives "ff112233", and dropping the
			// first two characters leaves "112233". A colour of 0 is sent as the string "null".
			String color = Integer.toHexString(avatarView.getSelectedColors().get(Integer.toString(i)));
			if(color.equals("0")){
				color = "null";
			}else{
				color = color.substring(2, color.length());
			}
			try {
				// parseInt throws NumberFormatException, which the JSONException catch does not
				// handle.
				part.put("id", Integer.parseInt(id));
				part.put("color", color);
	    		// Parts sharing a category overwrite each other, so the last one in index order
	    		// wins.
	    		parts.put(category, part);
	    	} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		// With the default flag set, a new avatar is created; the listener stores the id the
		// server returns in the id field and clears the flag, so later saves update it.
		if(mApp.getAvatarDefaultFlag()){
			MiniMeOAuthClientHelper.getInstance(EditAvatarActivity.this).setOnSetAvatarReceivedListener(new MiniMeOAuthClientHelper.OnSetAvatarReceivedListener() {
				
				@Override
				public void OnSetAvatarReceived(int return_id) {
					
					id = return_id;
					mApp.setAvatarDefaultFlag(false);
				}
			});

			MiniMeOAuthClientHelper.getInstance(EditAvatarActivity.this).setAvatar(parts, name).execute();
		}else{
			// Uses the id field, which holds the intent extra or an id returned by an earlier
			// create.
			MiniMeOAuthClientHelper.getInstance(EditAvatarActivity.this).updateAvatar(Integer.toString(id), parts, name).execute();
		}
		
		
		// Set as soon as the request is started, without waiting for the server's reply.
		mApp.setUpdateAvatarsFlag(true);
	}
	
	/**
	 * Loads the part list off the main thread behind a progress dialog, then calls setupView on
	 * the main thread if the activity is still open.
	 */
	class BackgroundTask extends AsyncTask<String,Integer,Boolean> {

        private LBProgressDialog  initDialog;
		public BackgroundTask() {
			
			// This dialog is replaced by the one shown in onPreExecute before it is ever
			// displayed.
			initDialog = new LBProgressDialog(EditAvatarActivity.this);
		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			initDialog = LBProgressDialog.show(EditAvatarActivity.this, "",getResources().getString(R.string.item_loading));
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			// Writes the activity's fields from the worker thread; setupView reads them only after
			// onPostExecute.
			items = LBAvatarPart.partsForSelection(EditAvatarActivity.this);
			selectedStyles = new ArrayList<Integer>();
			selectedColors = new ArrayList<Integer>();

			// One zero per part, so every style and colour selection starts at index 0.
			for (int i = 0; i < items.size(); i++) {

	            selectedStyles.add(0);
	            selectedColors.add(0);
	        }
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);

			// When the activity is finishing, neither the dialog is dismissed nor the views built.
			if (!isFinishing()) {
				try {
					if (initDialog!=null && initDialog.isShowing()) {
						initDialog.dismiss();
					}
				} catch (IllegalArgumentException e) { // just in case
					
				} catch (Exception e) {
					
				} finally {
					initDialog = null;
				}
				setupView();
			}
		}
	}
	
	/**
	 * Shows the tutorial overlay only on the first visit and clears the flag at once, so later
	 * visits skip it.
	 */
	private void checkTutorial(){

		if(mApp.getFirstTimeEditFlag()){
			mApp.setFirstTimeEditFlag(false);
			tutorialLayout.setVisibility(View.VISIBLE);
		}else{
			tutorialLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks a random style and a random colour for the part in randomiseCategory and applies both
	 * to the avatar view. Logged-in users draw from every item in that category, guests only from
	 * the items the database query returns without unlock, and neither selectedStyles nor
	 * selectedColors is updated.
	 */
	private void randomiseAvatar(){
		
		if(mApp.getLoginMiniMe()){
	    		modifyAvatarFlag = true;
	    	}
		
		String random_categoryName = LBAvatarPart.getSvgPartNameWithBodyPart(randomiseCategory);
		randomiseStylesID = new ArrayList<Integer>();
		if(mApp.getLoginMiniMe()){
			randomiseStylesID = lbDataBaseController.getItemsOrderByPriorityASC(random_categoryName, true);
		}else{
			randomiseStylesID = lbDataBaseController.getItemsWithoutUnlockOrderByPriorityASC(random_categoryName);
		}
		
		int randomise_id = selectedRandomiseCategoryStyleID(randomiseStylesID);
		int randomise_color = selectedRandomiseCategoryColor();
		avatarView.changeStyleForBodyPart(randomise_id, randomiseCategory);
		avatarView.changeColorForGroupedBodyPart(randomise_color, randomiseCategory);
	}
	
	/*
	 * random selected part style
	 */
	private int selectedRandomiseCategoryStyleID(ArrayList<Integer> items){
		
		Random random = new Random();
		// nextInt throws IllegalArgumentException on an empty list, so the category must return at
		// least one id.
		int r = random.nextInt(items.size());
		
		return items.get(r);
	}
	
	/*
	 * random selected part color
	 */
	private int selectedRandomiseCategoryColor(){
		
		// Uses the same colour resources as setColorListView, looked up by randomiseCategory; an
		// empty list makes nextInt throw.
		List<Integer> colors = LBColorHelper.getColorsFromResources(this, randomiseCategory);
		
		Random random = new Random();
		int r = random.nextInt(colors.size());
		
		return colors.get(r);
	}
	
	/*
	 * new user initial avatar style
	 * */
	private void initialStyles(){
		
		// Fills the id and colour maps for all fifteen body parts with their defaults; only used
		// when the intent has no avatar maps.
		mInitialStylesId.put(LBAvatarPart.BODY_PART_FACE, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_FACE));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_HAIR_FRONT, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_HAIR_FRONT));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_HAIR_BACK, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_HAIR_BACK));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_EYES, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_EYES));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_MOUTH, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_MOUTH));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_NOSE, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_NOSE));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_FACIAL, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_FACIAL));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_CHEEKS, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_CHEEKS));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_SPECS, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_SPECS));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_ACCESSORY, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_ACCESSORY));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_TOP, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_TOP));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_BOTTOM, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_BOTTOM));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_SHOES, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_SHOES));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_BACKDROP, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP));
		mInitialStylesId.put(LBAvatarPart.BODY_PART_SPEECH, LBAvatarView.getDefaultSvgIDWithBodyPart(LBAvatarPart.BODY_PART_SPEECH));
		
		// Default colours come from LBSignInAvatarView, while the default ids above come from
		// LBAvatarView.
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_FACE, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_FACE));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_HAIR_FRONT, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_HAIR_FRONT));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_HAIR_BACK, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_HAIR_BACK));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_EYES, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_EYES));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_MOUTH, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_MOUTH));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_NOSE, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_NOSE));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_FACIAL, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_FACIAL));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_CHEEKS, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_CHEEKS));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_SPECS, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_SPECS));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_ACCESSORY, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_ACCESSORY));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_TOP, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_TOP));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_BOTTOM, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_BOTTOM));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_SHOES, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_SHOES));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_BACKDROP, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_BACKDROP));
		mInitialStylesColor.put(LBAvatarPart.BODY_PART_SPEECH, LBSignInAvatarView.getDefaultSvgColorStringWithBodyPart(LBAvatarPart.BODY_PART_SPEECH));
	}
}
