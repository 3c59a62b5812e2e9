/*
 * A dialog that shows a title, a message and a vertical three-column grid of avatars. The grid is
 * filled by LimitHitPagerAdapter from four lists and an LBSignInAvatarView, all supplied by the
 * caller. onCreate sets up the views and the grid layout, then setupView fills in the text and
 * attaches the adapter. The close button is the only click handled, and it cancels the dialog.
 */
package com.calvofen.minime.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.adapter.LimitHitPagerAdapter;
import com.calvofen.minime.model.LBAvatarsColor;
import com.calvofen.minime.model.LBAvatarsID;
import com.calvofen.minime.view.LBSignInAvatarView;

import java.util.ArrayList;

public class LBLimitHitDialog extends Dialog {

    private LBSignInAvatarView mLBSignInAvatarView;

    private TextView mDialogTitleTextView, mDialogMessageTextView;
    private Button mDialogCloseButton;

    private Context mContext;
    private String mDialogTitleString;
    private String mDialogMessageString;
    private DialogClickListener mDialogClickListener;
    private RecyclerView mAvatarsRecyclerView;

    /**
     * The constructor replaces these empty lists with the caller's own list objects, not copies,
     * so later changes the caller makes to them reach the adapter.
     */
    private ArrayList<Integer> mAvatarsIDs = new ArrayList<>(); // For generate view
    private ArrayList<String> mAvatarsNames = new ArrayList<>(); // For Database query by avatar's name
    private ArrayList<LBAvatarsID> mLBAvatarsIDs = new ArrayList<>(); // Avatarsid
    private ArrayList<LBAvatarsColor> mLBAvatarsColors = new ArrayList<>();

    public void setDialogClickListener(DialogClickListener dialogClickListener) {
        this.mDialogClickListener = dialogClickListener;
    }

    public LBLimitHitDialog(Context context, int theme, String title, String message, LBSignInAvatarView lbSignInAvatarView
            , ArrayList<Integer> avatarsIDS, ArrayList<String> avatarsNames, ArrayList<LBAvatarsID> lbAvatarsID
            , ArrayList<LBAvatarsColor> lbAvatarsColor) {
        super(context, theme);
        this.mContext = context;
        this.mDialogTitleString = title;
        this.mDialogMessageString = message;
        this.mLBSignInAvatarView = lbSignInAvatarView;
        this.mAvatarsIDs = avatarsIDS;
        this.mAvatarsNames = avatarsNames;
        this.mLBAvatarsIDs = lbAvatarsID;
        this.mLBAvatarsColors = lbAvatarsColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_limit_hit);

        /** Initiate the button & set the listener to the button */
        mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
        mDialogMessageTextView = (TextView) findViewById(R.id.textView_dialog_msg);
        mDialogCloseButton = (Button) findViewById(R.id.button_dialog_close);
        mDialogCloseButton.setOnClickListener(onClickListener);

        mAvatarsRecyclerView = (RecyclerView) findViewById(R.id.avatars_recycler_view);
        // Lets RecyclerView skip resizing itself when the adapter's items change.
        mAvatarsRecyclerView.setHasFixedSize(true); // Set true because we know outside objects will not affect content and size

        // setup layoutManager with GridLayout for vertical scroll
        GridLayoutManager glm = new GridLayoutManager(mContext, 3);
        glm.setOrientation(LinearLayoutManager.VERTICAL);

        mAvatarsRecyclerView.setLayoutManager(glm);

        setupView();

    }

    private void setupView() {

        mDialogTitleTextView.setText(mDialogTitleString);
        mDialogMessageTextView.setText(mDialogMessageString);

        // The adapter is attached after the layout manager has been set in onCreate.
        mAvatarsRecyclerView.setAdapter(new LimitHitPagerAdapter(mContext, mLBSignInAvatarView, mAvatarsIDs, mAvatarsNames
                , mLBAvatarsIDs, mLBAvatarsColors));

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.button_dialog_close:
                    // cancel() also fires any cancel listener set on the Dialog.
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };


    public interface DialogClickListener {
        public void onRightClick(String string);

        public void onCancelClick();
    }
}
