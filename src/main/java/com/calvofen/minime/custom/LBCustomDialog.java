/*
 * Shows one shared layout, dialog_custom, for several prompts. The category passed to the
 * constructor decides the title, message, button labels and visible views in setupView, which
 * onCreate runs after finding the views. All clicks go through one listener: close cancels the
 * dialog, cancel calls onCancelClick, and right calls onRightClick. The right button passes the
 * typed name only for edit_name and null otherwise. The right and cancel buttons never dismiss the
 * dialog, so the DialogClickListener must do that.
 */
package com.calvofen.minime.custom;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.util.LBUtil;

public class LBCustomDialog extends Dialog {

    /**
     * Read only by the purchase case, where this exact text must appear in the formatted message.
     */
    private String mPrice;

    private TextView mDialogTitleTextView, mDialogMessageTextView;
    private Button mDialogCloseButton, mDialogRightButton, mDialogCancelButton, mDialogCenterButton;

    private Context mContext;
    private LBUtil.CustomDialogCategory mCategory;
    private String mDialogTitleString;
    private String mDialogMessageString;
    private DialogClickListener mDialogClickListener;
    private EditText mDialogEditText;

    public void setDialogClickListener(DialogClickListener dialogClickListener) {
        this.mDialogClickListener = dialogClickListener;
    }

    /**
     * Title and message stay null here, so this constructor suits only categories that take their
     * text from string resources (edit, profile, login_edit, purchase).
     */
    public LBCustomDialog(Context context, int theme, String price, LBUtil.CustomDialogCategory category) {
        super(context, theme);
        this.mContext = context;
        this.mPrice = price;
        this.mCategory = category;
    }

    public LBCustomDialog(Context context, int theme, String price, LBUtil.CustomDialogCategory category, String title, String message) {
        super(context, theme);
        this.mContext = context;
        this.mPrice = price;
        this.mCategory = category;
        this.mDialogTitleString = title;
        this.mDialogMessageString = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_custom);

        /** Initiate the button & set the listener to the button */
        mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
        mDialogMessageTextView = (TextView) findViewById(R.id.textView_dialog_msg);
        mDialogCloseButton = (Button) findViewById(R.id.button_dialog_close);
        mDialogRightButton = (Button) findViewById(R.id.button_dialog_right);
        mDialogCancelButton = (Button) findViewById(R.id.button_dialog_cancel);
        mDialogCenterButton = (Button) findViewById(R.id.button_dialog_center);
        mDialogEditText = (EditText) findViewById(R.id.editText_name);

        // The center button gets no listener, so clicks on it reach no callback.
        mDialogCloseButton.setOnClickListener(onClickListener);
        mDialogRightButton.setOnClickListener(onClickListener);
        mDialogCancelButton.setOnClickListener(onClickListener);

        // Runs after every findViewById above, because each case writes into those views.
        setupView();

    }

    private void setupView() {

        // A null category would throw NullPointerException here, because a switch on an enum reads
        // its ordinal.
        switch (mCategory) {

            case edit:

                mDialogTitleTextView.setText(mContext.getResources().getString(R.string.exit_editing_title));
                mDialogMessageTextView.setText(mContext.getResources().getString(R.string.exit_editing_message));
                mDialogCancelButton.setText(mContext.getString(R.string.cancel));
                mDialogRightButton.setText(mContext.getString(R.string.ok));

                break;

            case profile:

                mDialogTitleTextView.setText(mContext.getResources().getString(R.string.exit_editing_title));
                mDialogMessageTextView.setText(mContext.getResources().getString(R.string.logout_message));
                mDialogCancelButton.setText(mContext.getString(R.string.cancel));
                mDialogRightButton.setText(mContext.getString(R.string.ok));

                break;

            case login_edit:

                mDialogTitleTextView.setText(mContext.getResources().getString(R.string.edit_save_alert_title));
                mDialogMessageTextView.setText(mContext.getResources().getString(R.string.edit_save_alert_message));
                // Only this category explicitly makes the close button visible.
                mDialogCloseButton.setVisibility(View.VISIBLE);
                mDialogCancelButton.setText(mContext.getString(R.string.no));
                mDialogRightButton.setText(mContext.getString(R.string.yes));

                break;

            case singleChoice:

                mDialogTitleTextView.setText(mDialogTitleString);
                mDialogMessageTextView.setText(mDialogMessageString);
                // Leaves the right button as the single OK action.
                mDialogCancelButton.setVisibility(View.GONE);
                mDialogCenterButton.setVisibility(View.GONE);
                mDialogRightButton.setGravity(Gravity.CENTER_HORIZONTAL);
                mDialogRightButton.setText(mContext.getString(R.string.ok));

                break;

            case purchase:

                mDialogTitleTextView.setText(mContext.getString(R.string.store_purchase_alert_title));
                // The price is substituted into the resource text, and the coin is then placed by
                // finding the price in the result.
                String dialogMessage = String.format(mContext.getResources().getString(R.string.store_purchase_alert_message), mPrice);
                // set coin image in price
                SpannableStringBuilder ssb = new SpannableStringBuilder(dialogMessage);
                // retrieve start and end index value
                int priceIndex = dialogMessage.indexOf(mPrice);
                // Example: price "50" in "Pay 50 ?" gives priceIndex 4 and endOfPriceIndex 6. If
                // the price is not found, indexOf returns -1 and the end index lands inside the
                // text at the wrong place.
                int endOfPriceIndex = priceIndex + mPrice.length();
                // create image span
                Bitmap coin = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.coin);
                ImageSpan coinImageSpan = new ImageSpan(mContext, coin, ImageSpan.ALIGN_BOTTOM);
                // set image in textView message
                ssb.setSpan(coinImageSpan, endOfPriceIndex, endOfPriceIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                // SPANNABLE keeps the image span in the TextView's buffer.
                mDialogMessageTextView.setText(ssb, TextView.BufferType.SPANNABLE);
                mDialogCancelButton.setText(mContext.getString(R.string.cancel));
                mDialogRightButton.setText(mContext.getString(R.string.store_buy));

                break;

            case doubleChoice:

                mDialogTitleTextView.setText(mDialogTitleString);
                mDialogMessageTextView.setText(mDialogMessageString);
                mDialogCancelButton.setText(mContext.getString(R.string.cancel));
                mDialogRightButton.setText(mContext.getString(R.string.ok));

                break;

            case delete_avatar:

                mDialogTitleTextView.setText(mDialogTitleString);
                mDialogMessageTextView.setText(mDialogMessageString);
                mDialogCancelButton.setText(mContext.getString(R.string.cancel));
                mDialogRightButton.setText(mContext.getString(R.string.dialog_button_delete_avatar));

                break;

            case edit_name:

                mDialogTitleTextView.setText(mDialogTitleString);
                mDialogMessageTextView.setVisibility(View.GONE);
                mDialogEditText.setHint(mDialogMessageString);
                mDialogEditText.setVisibility(View.VISIBLE);
                mDialogCancelButton.setText(mContext.getString(R.string.cancel));
                mDialogRightButton.setText(mContext.getString(R.string.ok));

                break;

            default:
                break;
        }
    }

    /**
     * A field initializer, so it already exists when onCreate attaches it to the buttons.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.button_dialog_close:
                    // cancel() fires the Dialog's own cancel listener, if one is set, but not the
                    // DialogClickListener.
                    cancel();
                    break;

                case R.id.button_dialog_right:
                    if(mDialogClickListener!=null){
                        // Only edit_name shows the EditText, so only it has text worth passing
                        // back.
                        if(mCategory.equals(LBUtil.CustomDialogCategory.edit_name)){
                            mDialogClickListener.onRightClick(mDialogEditText.getText().toString());
                        }else{
                            mDialogClickListener.onRightClick(null);
                        }
                    }
                    break;

                case R.id.button_dialog_cancel:
                    if(mDialogClickListener!=null){
                        mDialogClickListener.onCancelClick();
                    }
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * onRightClick receives the typed name for edit_name and null for every other category.
     */
    public interface DialogClickListener {
        public void onRightClick(String string);

        public void onCancelClick();
    }
}
