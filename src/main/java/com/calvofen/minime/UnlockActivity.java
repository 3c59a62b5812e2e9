/*
 * Shows the preview of a locked item and offers the migme sign-in. The extra "filename" gets
 * "_preview" appended and is looked up as a raw SVG resource, which is drawn into an ImageView.
 * Any preview failure is only logged and leaves the image empty. Sign-in opens the login screen in
 * login mode and closes this one; back only closes it.
 */
package com.calvofen.minime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;
import com.larvalabs.svgandroid.SVGParser;

/**
 * Shows a locked bundled item (extra "filename") and offers the migme sign-in that unlocks it.
 */
public class UnlockActivity extends LBActivity {

    /**
     * Log tag used when the preview fails.
     */
    private static final String TAG = UnlockActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        // The intent must carry extras. This lookup sits outside the try below, so missing extras
        // are not caught.
        String fileName = getIntent().getExtras().getString("filename");
        ImageView styleImageView = (ImageView) findViewById(R.id.style_imageView);
        try {
            // For example "hat" is looked up as raw "hat_preview". getIdentifier returns 0 when no
            // such resource exists, and the SVG load then throws into the catch.
            int id = getResources().getIdentifier(LBUtil.nameToPreviewName(fileName), "raw", getPackageName());
            // Software layer, because hardware-accelerated canvases before API 23 cannot draw the
            // Picture behind a PictureDrawable.
            styleImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            styleImageView.setImageDrawable(SVGParser.getSVGFromResource(getResources(), id).createPictureDrawable());
        } catch (Exception e) {
            LBLog.v(TAG, "preview failed = " + e.toString());
        }
    }

    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.button_sign_in:
                Intent intent = new Intent(this, LoginMigmeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt(LoginMigmeActivity.ACTION_KEY, LoginMigmeActivity.login);
                intent.putExtras(bundle);
                startActivity(intent);
                // Closes this screen after starting login, so going back from login skips it.
                finish();
                break;
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }
}
