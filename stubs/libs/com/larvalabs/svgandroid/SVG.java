// Stand-in for svg-android's parsed SVG: a picture rendered by androidsvg.
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {
    private final Picture mPicture;

    SVG(Picture picture) {
        mPicture = picture;
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(mPicture);
    }
}
