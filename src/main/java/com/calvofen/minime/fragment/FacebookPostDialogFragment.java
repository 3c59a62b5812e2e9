/*
 * Builds a modal post dialog that shows the saved avatar bitmap, a prefilled message and a post
 * button that calls the host activity's photo-posting method. onCreateDialog looks up the views,
 * sizes the panel through shrinkMainLayout, wires the listeners through setupListeners and only
 * then sets the prefilled text, so the text watcher sets the button state for that text. The
 * isKeyboardShown flag is shared by the listeners: releasing a touch on the text field grows the
 * panel to full height while the flag is false, and the keyboard back callback shrinks it again.
 * The host activity must be both an LBActivity and a SaveAvatarActivity for the casts to succeed.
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

import com.calvofen.minime.LBActivity;
import com.calvofen.minime.R;
import com.calvofen.minime.SaveAvatarActivity;
import com.calvofen.minime.custom.LBComposerEditText;

public class FacebookPostDialogFragment extends DialogFragment
{
    static final int MAX_WORD_COUNT = 300;
    private RelativeLayout mainLayout;
    private LBComposerEditText postFacebookEditText;
    private ImageButton postToFacebookButton;
    private ImageView facebookImageView;
    private boolean isKeyboardShown;

    public FacebookPostDialogFragment ()
    {

    }

    public static FacebookPostDialogFragment newInstance ()
    {
        return new FacebookPostDialogFragment();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), R.style.FacebookDialogTheme);
        dialog.setContentView(R.layout.fragment_facebook_post_dialog);
        // Touches outside the panel do not dismiss the dialog, so it only closes by its own
        // controls or the back key.
        dialog.setCanceledOnTouchOutside(false);

        mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_layout);
        postFacebookEditText = (LBComposerEditText) dialog.findViewById(R.id.post_facebook_edit_text);
        postToFacebookButton = (ImageButton) dialog.findViewById(R.id.postToFacebookButton);
        facebookImageView = (ImageView) dialog.findViewById(R.id.facebookImageView);
        // The bitmap comes from the host activity's mApp, so the cast fails if the dialog is shown
        // from an activity that is not an LBActivity.
        facebookImageView.setImageBitmap(((LBActivity)getActivity()).mApp.getSavedAvatar());

        // This must run after the edit text is looked up, because shrinkMainLayout calls
        // clearFocus on it.
        shrinkMainLayout();
        setupListeners();

        // Setting the text after setupListeners fires afterTextChanged, which enables the button
        // because the prefilled message is not empty.
        postFacebookEditText.setText(R.string.share_to_friend_message);

        postToFacebookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                ((SaveAvatarActivity)getActivity()).facebookPostPhoto();

            }
        });

        return dialog;
    }

    private void logFlurryEvent ()
    {

    }

    /**
     * Sets the panel to 80% of screen width and 70% of screen height, truncated to whole pixels;
     * for example, 1080x1920 gives 864 wide and 1344 high. The cast relies on main_layout's parent
     * being a FrameLayout.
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

        // Clearing the flag lets the next touch on the text field grow the panel again.
        isKeyboardShown = false;
        postFacebookEditText.clearFocus();
    }

    /**
     * Only the height goes to MATCH_PARENT; the width keeps the 80% value set by shrinkMainLayout.
     */
    private void growMainLayout ()
    {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        param.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mainLayout.setLayoutParams(param);

        isKeyboardShown = true;
    }

    private void setupListeners ()
    {
        postFacebookEditText.addTextChangedListener
            (new TextWatcher()
             {
                public void afterTextChanged (Editable e)
                {
                    // Empty text dims the button to 30% opacity and stops clicks; any other
                    // length, even a single space, restores full opacity and clicks.
                    if (e.length() == 0) { // No text
                        postToFacebookButton.setAlpha(0.3f);
                        postToFacebookButton.setClickable(false);
                    }
                    else {
                        postToFacebookButton.setAlpha(1f);
                        postToFacebookButton.setClickable(true);
                    }
                }

                public void beforeTextChanged (CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged (CharSequence s, int start, int before, int count)
                {
                }
            });

        postFacebookEditText.setOnKeyboardBackPressedListener
            (new LBComposerEditText.OnKeyboardBackPressedListener()
            {
                @Override
                public void OnKeyboardBackPressed ()
                {
                    shrinkMainLayout();
                }
            });

        postFacebookEditText.setOnTouchListener
            (new View.OnTouchListener()
            {
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    // Only the finger release is checked, and the flag stops repeated taps from
                    // re-applying the same layout.
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        if (!isKeyboardShown) {
                            growMainLayout();
                        }
                    }

                    // Returning false leaves the event unconsumed, so the edit text still does its
                    // own touch handling such as focus and cursor placement.
                    return false;
                }
            });
    }
}
