/*
 * Starts the launcher with the first-time flag cleared, checks that its three entry buttons are
 * visible, and then draws the whole window into a PNG file under target. The picture is taken
 * last, so it is written only when every visibility check has passed.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The start command (see README): the launcher with the local servers, pictured in target/start.png.
 */
public class AppStart extends AppTestCase {

    @Test
    public void showsTheStartScreen() throws Exception {
        // As in seedBundledItems, the flag is cleared before the activity starts, so the launcher
        // shows its own screen and not the tutorial.
        app.setFirstTimeUseFlag(false);
        MainActivity activity = start(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_create_avatar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_sign_in_migme).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_sign_in_web).getVisibility());
        savePicture(activity, "start.png");
    }

    /** Draws the activity's window into target/<name>. */
    static void savePicture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, which setup has already measured;
        // a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file name is relative to the working directory, and FileOutputStream does not create
        // a missing target folder.
        FileOutputStream out = new FileOutputStream(new File("target", name));
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
