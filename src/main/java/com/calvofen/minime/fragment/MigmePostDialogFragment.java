/*
 * Builds a modal post dialog that shows the saved avatar image, a prefilled message with a
 * remaining-characters counter, and a post button that sends the typed text to the host activity.
 * onCreateDialog picks the full-body or half-body bitmap from SaveAvatarActivity's static flag,
 * sizes the panel through shrinkMainLayout, wires the listeners and only then sets the prefilled
 * text, so the counter and the button state start from that text. The isKeyboardShown flag is
 * shared by the listeners: releasing a touch on the text field grows the panel to full height
 * while the flag is false, and the keyboard back callback shrinks it again. The host activity must
 * be both an LBActivity and a SaveAvatarActivity.
 */
package com.calvofen.minime.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.SaveAvatarActivity;
import com.calvofen.minime.custom.LBComposerEditText;

public class MigmePostDialogFragment extends DialogFragment
{
    static final int MAX_WORD_COUNT = 300;
    private RelativeLayout mainLayout;
    private LBComposerEditText postMigmeEditText;
    private ImageButton postToMigmeButton;
    private ImageView migmeImageView;
    private TextView wordCountTextView;
    private boolean isKeyboardShown;

    public MigmePostDialogFragment ()
    {

    }

    public static MigmePostDialogFragment newInstance ()
    {
        return new MigmePostDialogFragment();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), R.style.MigmeDialogTheme);
        dialog.setContentView(R.layout.fragment_migme_post_dialog);
        // Touches outside the panel do not dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);

        mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_layout);
        postMigmeEditText = (LBComposerEditText) dialog.findViewById(R.id.post_migme_edit_text);
        postToMigmeButton = (ImageButton) dialog.findViewById(R.id.postToMigmeButton);
        migmeImageView = (ImageView) dialog.findViewById(R.id.migmeImageView);
        wordCountTextView = (TextView) dialog.findViewById(R.id.wordCountTextView);

        // The static flag decides the picture: true shows the full saved avatar, false shows the
        // half-body version.
        if(SaveAvatarActivity.fullBodyFlag)
            migmeImageView.setImageBitmap(((LBActivity)getActivity()).mApp.getSavedAvatar());
        else
            migmeImageView.setImageBitmap(((LBActivity)getActivity()).mApp.getHalfBodySavedAvatar());

        // This must come after the edit text lookup, because shrinkMainLayout calls clearFocus on
        // it.
        shrinkMainLayout();
        setupListeners();

        // Setting the text after setupListeners fires both onTextChanged and afterTextChanged,
        // filling in the counter and enabling the button for the prefilled message.
        postMigmeEditText.setText(R.string.share_to_friend_message);

        postToMigmeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                ((SaveAvatarActivity)getActivity()).uploadAvatarToMigme(postMigmeEditText.getText().toString());
            }
        });

        return dialog;
    }

    private void logFlurryEvent ()
    {

    }

    /**
     * Sets the panel to 80% of screen width and 70% of screen height, truncated to whole pixels; a
     * 1080x1920 screen gives 864 by 1344. The cast relies on main_layout's parent being a
     * FrameLayout.
     */
    private void shrinkMainLayout ()
    {
        // Size the pop-up relative to the screen size

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        param.height = (int) (screenHeight * 0.7);
        param.width = (int) (screenWidth * 0.8);
        mainLayout.setLayoutParams(param);

        // Resetting the flag lets the next touch on the text field grow the panel again.
        isKeyboardShown = false;
        postMigmeEditText.clearFocus();
    }

    private void growMainLayout ()
    {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        // Only the height changes; the width stays at the 80% value.
        param.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mainLayout.setLayoutParams(param);

        isKeyboardShown = true;
    }

    private void setupListeners ()
    {
        postMigmeEditText.addTextChangedListener
            (new TextWatcher()
            {
                public void afterTextChanged (Editable e)
                {
                    // Empty text dims the button to 30% opacity and blocks clicks; any non-empty
                    // text restores it.
                    if (e.length() == 0) { // No text
                        postToMigmeButton.setAlpha(0.3f);
                        postToMigmeButton.setClickable(false);
                    }
                    else {
                        postToMigmeButton.setAlpha(1f);
                        postToMigmeButton.setClickable(true);
                    }
                }

                public void beforeTextChanged (CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged (CharSequence s, int start, int before, int count)
                {
                    // The counter shows characters left out of MAX_WORD_COUNT, counting characters
                    // rather than words; 12 characters shows 288, and text longer than 300 gives a
                    // negative number since nothing here caps the length.
                    wordCountTextView.setText(String.valueOf(MAX_WORD_COUNT - s.length()));
                }
            });

        postMigmeEditText.setOnKeyboardBackPressedListener
            (new LBComposerEditText.OnKeyboardBackPressedListener()
            {
                @Override
                public void OnKeyboardBackPressed ()
                {
                    shrinkMainLayout();
                }
            });

        postMigmeEditText.setOnTouchListener
            (new View.OnTouchListener()
            {
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    // Only the finger release is checked, and the flag keeps repeated taps from
                    // re-applying the grown layout.
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        if (!isKeyboardShown) {
                            growMainLayout();
                        }
                    }

                    // Returning false leaves the touch unconsumed, so the edit text still handles
                    // focus and cursor placement.
                    return false;
                }
            });
    }
}
