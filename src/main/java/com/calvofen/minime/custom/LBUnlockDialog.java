/*
 * Previews a style chosen by database id and offers to cancel, try or unlock it. The constructor
 * creates the database controller, and onCreate looks up the row for the id and keeps its name.
 * setupView maps that name to a raw SVG resource through LBUtil.nameToPreviewName and draws it
 * into the image view. Each button calls the listener, and only unlock passes the file name; none
 * of them dismisses the dialog.
 */
package com.calvofen.minime.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.calvofen.minime.R;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.util.LBUtil;

public class LBUnlockDialog extends Dialog {

    private static final String TAG = "LBUnlockDialog";
    private ImageView mStyleImageView;
    private Button mDialogTryButton, mDialogUnlockButton, mDialogCancelButton;
    private Context mContext;
    private DialogClickListener mDialogClickListener;
    private int mID;
    private String mFileName;
    private LBDataBaseController mLBDataBaseController;
    private LBDatabaseModel mLBDatabaseModel;

    public void setDialogClickListener(DialogClickListener dialogClickListener) {
        this.mDialogClickListener = dialogClickListener;
    }

    /**
     * The id is not looked up until onCreate, so a bad id only shows up when the dialog is
     * displayed.
     */
    public LBUnlockDialog(Context context, int theme, int id) {
        super(context, theme);
        this.mContext = context;
        this.mID = id;
        mLBDataBaseController = new LBDataBaseController(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_unlock);

        mDialogCancelButton = (Button) findViewById(R.id.button_dialog_cancel);
        mStyleImageView = (ImageView) findViewById(R.id.style_imageView);
        mDialogTryButton = (Button) findViewById(R.id.button_dialog_try);
        mDialogUnlockButton = (Button) findViewById(R.id.button_dialog_unlock);

        mDialogCancelButton.setOnClickListener(onClickListener);
        mDialogTryButton.setOnClickListener(onClickListener);
        mDialogUnlockButton.setOnClickListener(onClickListener);

        // get data with id
        mLBDatabaseModel = mLBDataBaseController.queryDataByID(mID);
        // This name is used both to find the preview and as the value passed to onUnlockClick.
        mFileName = mLBDatabaseModel.getName();

        setupView();
    }

    private void setupView() {

        SVG svg = null;

        try {
            // preview's fileName associated with style's fileName
            int id = mContext.getResources().getIdentifier(
                    LBUtil.nameToPreviewName(mFileName), "raw", mContext.getPackageName());

            svg = SVGParser.getSVGFromResource(mContext.getResources(), id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before drawing, because the PictureDrawable made from the SVG does not draw under
        // hardware acceleration on many devices.
        mStyleImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (svg != null) {
            mStyleImageView.setImageDrawable(svg.createPictureDrawable());
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.button_dialog_cancel:
                    if (mDialogClickListener != null) {
                        mDialogClickListener.onCancelClick();
                    }
                    break;

                case R.id.button_dialog_unlock:
                    if (mDialogClickListener != null) {
                        // Passes the name read from the database row, not the id.
                        mDialogClickListener.onUnlockClick(mFileName);
                    }
                    break;

                case R.id.button_dialog_try:
                    if (mDialogClickListener != null) {
                        mDialogClickListener.onTryClick();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public interface DialogClickListener {

        void onCancelClick();

        void onTryClick();

        void onUnlockClick(String fileName);
    }
}
