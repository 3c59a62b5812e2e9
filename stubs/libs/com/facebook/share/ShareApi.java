// Stand-in for the Facebook SDK ShareApi: writes the first photo as a PNG under the app's files dir.
package com.facebook.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public final class ShareApi {
    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        Context context = FacebookSdk.getApplicationContext();
        List<SharePhoto> photos = content instanceof SharePhotoContent ? ((SharePhotoContent) content).getPhotos() : null;
        Bitmap bitmap = photos == null || photos.isEmpty() ? null : photos.get(0).getBitmap();
        // No token or permission is checked here; the SDK errors without publish_actions.
        if (context == null || bitmap == null) {
            callback.onError(new FacebookException("Nothing to share"));
            return;
        }
        File dir = new File(context.getFilesDir(), "facebook");
        File file = new File(dir, "post_" + System.currentTimeMillis() + ".png");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encoding failed");
            }
        } catch (IOException e) {
            callback.onError(new FacebookException("Could not share the photo: " + e.getMessage(), e));
            return;
        }
        // The file name is the post ID; the SDK gives Facebook's post ID.
        callback.onSuccess(new Sharer.Result(file.getName()));
    }
}
