package com.calvofen.minime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the avatar layers; a square whose side is the smaller of the width and height it is given.
 */
public class LBSquareView extends RelativeLayout {

    public LBSquareView(Context context) {
        super(context);
    }

    public LBSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LBSquareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean lower = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(heightMeasureSpec) < MeasureSpec.getSize(widthMeasureSpec);
        int side = lower ? heightMeasureSpec : widthMeasureSpec;
        super.onMeasure(side, side);
    }
}
