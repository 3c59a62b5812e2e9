package com.calvofen.minime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the avatar layers; as high as it is wide.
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
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
