/*
 * An indeterminate progress dialog with its own theme and spinner drawable. The static show only
 * builds and shows it for an Activity context that is not finishing, and otherwise returns null,
 * so callers must check the result.
 */
package com.calvofen.minime.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

import com.calvofen.minime.R;

public class LBProgressDialog extends ProgressDialog {

    public LBProgressDialog(Context context) {
        super(context);
    }

    public LBProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LBProgressDialog show(Context context, CharSequence title,
                                        CharSequence message) {
        LBProgressDialog dialog = null;
        int theme = R.style.LBProgressBarTheme;

        // The cast throws ClassCastException for a non-Activity context, and the null check only
        // covers a null context.
        Activity act = ((Activity) context);

        if (act != null && !act.isFinishing()) {
            dialog = new LBProgressDialog(context, theme);
            dialog.setIndeterminate(true);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // With both settings off, back presses and outside taps cannot cancel it; it closes
            // only through dismiss.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(null);

            dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.style_lb_progressbar));

            dialog.show();
        }

        return dialog;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // An outside touch dismisses rather than cancels, so no cancel listener runs.
            dismiss();
        }
        // Returns false, so the touch is never reported as handled.
        return false;
    }
}
