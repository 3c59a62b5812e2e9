/*
 * A two-choice dialog for sharing. The title and both button labels come from the constructor, and
 * the category chooses the pair of logos shown above the buttons. Each side's button and its
 * surrounding layout lead to the same callback. The close button cancels the dialog, while the
 * left and right actions leave dismissing to the listener.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.util.LBUtil;

public class LBShareDialog extends Dialog {

    private Context mContext;

    private TextView mDialogTitleTextView;
    private Button mDialogRightButton, mDialogLeftButton;
    private LBUtil.CustomDialogCategory mCategory;
    private String mDialogTitleString;
    private String mDialogLeftButtonString;
    private String mDialogRightButtonString;
    private DialogClickListener mDialogClickListener;
    /**
     * Their logos are set only for the categories handled in setupView.
     */
    private ImageView mImageViewLeft,mImageViewRight;

    public void setDialogClickListener(DialogClickListener dialogClickListener) {
        this.mDialogClickListener = dialogClickListener;
    }

    public LBShareDialog(Context context, int theme, LBUtil.CustomDialogCategory category
            , String title, String leftButtonString, String rightButtonString) {
        super(context, theme);
        this.mContext = context;
        this.mCategory = category;
        this.mDialogTitleString = title;
        this.mDialogLeftButtonString = leftButtonString;
        this.mDialogRightButtonString = rightButtonString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_share);

        /** Initiate the button & set the listener to the button */
        mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
        mDialogRightButton = (Button) findViewById(R.id.button_dialog_right);
        mDialogLeftButton = (Button) findViewById(R.id.button_dialog_left);
        mImageViewRight = (ImageView) findViewById(R.id.imageView_right);
        mImageViewLeft = (ImageView) findViewById(R.id.imageView_left);
        // Kept local because these layouts are only needed to attach click listeners.
        RelativeLayout relativeLayoutRight = (RelativeLayout) findViewById(R.id.rl_right);
        RelativeLayout relativeLayoutLeft = (RelativeLayout) findViewById(R.id.rl_left);

        Button dialogCloseButton = (Button) findViewById(R.id.button_dialog_close);
        dialogCloseButton.setOnClickListener(onClickListener);
        mDialogRightButton.setOnClickListener(onClickListener);
        mDialogLeftButton.setOnClickListener(onClickListener);
        // Tapping anywhere in a side's area counts the same as tapping its button.
        relativeLayoutRight.setOnClickListener(onClickListener);
        relativeLayoutLeft.setOnClickListener(onClickListener);

        setupView();

    }

    private void setupView() {

        mDialogTitleTextView.setText(mDialogTitleString);
        mDialogLeftButton.setText(mDialogLeftButtonString);
        mDialogRightButton.setText(mDialogRightButtonString);

        // Any other category leaves both images as the layout defines them.
        switch (mCategory) {

            case use_as_profile_pic:

                mImageViewLeft.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.calvofen_logo));
                mImageViewRight.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.migme_logo_share));

                break;

            case share_with_friends:
                mImageViewLeft.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.fb_logo));
                mImageViewRight.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.migme_logo_share));
                break;

            default:
                break;
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.button_dialog_close:
                    cancel();
                    break;

                // Falls through, so the area and the button of a side share one action.
                case R.id.rl_right:
                case R.id.button_dialog_right:
                    if(mDialogClickListener!=null){
                        mDialogClickListener.onRightClick();
                    }
                    break;

                case R.id.rl_left:
                case R.id.button_dialog_left:
                    if(mDialogClickListener!=null){
                        mDialogClickListener.onLeftClick();
                    }
                    break;

                default:
                    break;
            }
        }
    };


    public interface DialogClickListener {

        public void onLeftClick();

        public void onRightClick();
    }
}
