/*
 * Static helpers for the app. They turn server timestamps into inbox age units, reduce item URLs
 * to file names and download or load those SVGs under a fixed images folder. They also render
 * views to bitmaps and save PNGs to public pictures or the cache, check connectivity and screen
 * height, and give the server base URL. Finally they flatten an avatar's per-part ids and colours
 * into maps keyed 0 to 14. Apart from constants, nothing keeps state between calls.
 */
package com.calvofen.minime.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.calvofen.minime.R;
import com.calvofen.minime.model.LBAvatarsColor;
import com.calvofen.minime.model.LBAvatarsID;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class LBUtil {

    /**
     * Log tag used by every failure message here.
     */
    private static final String TAG = "LBUtil";
    /**
     * Where the item SVGs are kept; callers store and read paths under this folder.
     */
    private static final String IMAGES_PATH = "/data/data/com.calvofen.minime/images/";

    /**
     * Stored as an int in the status column, in this order: stable 0, store_new 1,
     * store_viewed 2, bought 3.
     */
    public enum AvatarItemStatus { stable, store_new, store_viewed, bought }

    public enum CustomDialogCategory { edit, profile, login_edit, singleChoice, purchase, doubleChoice, delete_avatar, edit_name, use_as_profile_pic, share_with_friends }

    /**
     * Unit chosen by computeTime. unknown means the timestamp could not be parsed.
     */
    public enum InboxTimeCategory { less_minute, minute, hour, day, month, year, unknown }

    /**
     * Age as a unit plus a count in that unit. The count is 0 for less_minute and unknown.
     */
    public static class InboxTime {
        private final InboxTimeCategory timeCategory;
        private final long time;

        /**
         * Package-private, so outside code gets instances only from computeTime.
         */
        InboxTime(InboxTimeCategory timeCategory, long time) {
            this.timeCategory = timeCategory;
            this.time = time;
        }

        public InboxTimeCategory getTimeCategory() {
            return timeCategory;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * The stored int is the enum position, so reordering or inserting constants changes the
     * meaning of values already stored.
     */
    public static int getAvatarItemStatus(AvatarItemStatus status) {
        return status.ordinal();
    }

    /**
     * How long ago the server time (ISO-8601 UTC, with or without milliseconds) was, in the largest
     * unit that fits: months count 30 days and years 365.
     */
    public static InboxTime computeTime(Context context, String time) {
        Date date = parseServerTime(time);
        if (date == null) {
            return new InboxTime(InboxTimeCategory.unknown, 0);
        }
        // A timestamp in the future gives negative seconds, which falls into less_minute.
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        // Whole days, truncated, so 90000 seconds is 1 day.
        long days = seconds / 86400;
        if (seconds < 60) {
            return new InboxTime(InboxTimeCategory.less_minute, 0);
        } else if (seconds < 3600) {
            // Units are truncated: 3599 seconds gives minute 59. Likewise 40 days gives month 1
            // and 400 days gives year 1.
            return new InboxTime(InboxTimeCategory.minute, seconds / 60);
        } else if (seconds < 86400) {
            return new InboxTime(InboxTimeCategory.hour, seconds / 3600);
        } else if (days < 30) {
            return new InboxTime(InboxTimeCategory.day, days);
        } else if (days < 365) {
            return new InboxTime(InboxTimeCategory.month, days / 30);
        }
        return new InboxTime(InboxTimeCategory.year, days / 365);
    }

    private static Date parseServerTime(String time) {
        if (time == null) {
            return null;
        }
        // The pattern with milliseconds is tried first, then the one without. The first pattern
        // that parses wins.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            // A new formatter for each attempt, so no SimpleDateFormat instance is shared between
            // calls or threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // The 'Z' in the patterns is a literal letter, so the UTC zone has to be set
            // explicitly.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(time);
            } catch (ParseException e) {
                // try the next format
            }
        }
        // Neither pattern matched, so computeTime reports unknown.
        return null;
    }

    public static String removeUrlTimeStamp(String url) {
        // Returns the input unchanged when it is null or has no '?'. Otherwise "a.svg?t=5" becomes
        // "a.svg".
        if (url == null || url.indexOf('?') < 0) {
            return url;
        }
        return url.substring(0, url.indexOf('?'));
    }

    public static String retrieveSVGName(String url) {
        if (url == null) {
            return null;
        }
        // Text after the last '/': ".../x/a.svg" gives "a.svg". With no '/', lastIndexOf gives -1
        // and the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean checkImageExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Blocking: call it off the main thread. The file keeps the URL's last path segment as name.
     */
    public static void downloadAndSaveSVG(String url) {
        // A null URL does nothing.
        if (url == null) {
            return;
        }
        try {
            File folder = new File(IMAGES_PATH);
            // Creates any missing parent folders. It is harmless when the folder already exists.
            folder.mkdirs();
            InputStream in = new URL(url).openStream();
            // The query is stripped before the name is taken, so ".../a.svg?t=5" is saved as a.svg
            // in the images folder. A later download with the same name replaces it.
            OutputStream out = new FileOutputStream(new File(folder, retrieveSVGName(removeUrlTimeStamp(url))));
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the copy.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            // Failures are only logged. The caller is not told whether the file was written.
            LBLog.v(TAG, "downloadAndSaveSVG failed: " + url + " " + e);
        }
    }

    /**
     * Null when the file is missing or cannot be parsed.
     */
    public static SVG loadSVGFromPath(String path, boolean changeColor, int searchColor, int replaceColor) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                // With changeColor, every searchColor in the SVG is replaced by replaceColor while
                // parsing. Without it, both colour arguments are ignored.
                return changeColor ? SVGParser.getSVGFromInputStream(in, searchColor, replaceColor)
                        : SVGParser.getSVGFromInputStream(in);
            } finally {
                // Closed even when parsing throws. That exception then reaches the outer catch,
                // which returns null.
                in.close();
            }
        } catch (Exception e) {
            LBLog.v(TAG, "loadSVGFromPath failed: " + path + " " + e);
            return null;
        }
    }

    public static String nameToPreviewName(String name) {
        // Appends "_preview": "hat" becomes "hat_preview".
        return name + "_preview";
    }

    /**
     * Draws the view into a bitmap, laid out first when it has no size yet; halfBody keeps the
     * upper half.
     */
    public static Bitmap getBitmapFromView(View view, boolean halfBody) {
        // Width 0 means the view has not been laid out. It is then measured EXACTLY at the screen
        // width in both directions, so on a 1080-pixel-wide screen it becomes 1080 by 1080.
        if (view.getWidth() == 0) {
            int size = View.MeasureSpec.makeMeasureSpec(view.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
            view.measure(size, size);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Still zero-sized after layout gives null instead of a bitmap.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        if (halfBody) {
            // Keeps the top rows only, with integer halving: a height of 1081 keeps 540 rows.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight() / 2);
        }
        return bitmap;
    }

    /**
     * Writes the PNG to the shared pictures folder and returns its absolute path, or null.
     */
    public static String saveImageToSDCard(byte[] png, Context context, Boolean showToast) {
        try {
            // Folder named after the app inside the shared Pictures directory. mkdirs creates it
            // on first use.
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    context.getString(R.string.app_name));
            folder.mkdirs();
            // Named by the current time in milliseconds.
            File file = new File(folder, System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            out.write(png);
            out.close();
            // Media scan, so the new image shows up in gallery apps.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
            // showToast is unboxed here. A null value throws into the catch, which returns null
            // even though the file was already written.
            if (showToast) {
                Toast.makeText(context, context.getString(R.string.saved_to_gallery), Toast.LENGTH_SHORT).show();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LBLog.v(TAG, "saveImageToSDCard failed: " + e);
            return null;
        }
    }

    public static File saveImageToCacheDir(Context context, Bitmap bitmap) {
        // A null bitmap gives null without touching the disk.
        if (bitmap == null) {
            return null;
        }
        try {
            File file = new File(context.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            LBLog.v(TAG, "saveImageToCacheDir failed: " + e);
            return null;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The CalvoFen server's base URL, set with the system property calvofen.api.url.
     */
    public static String getIP(Context context) {
        // The property is read on every call. When it is unset, the built-in default address is
        // returned.
        return System.getProperty("calvofen.api.url", "https://api.calvofen.example");
    }

    /**
     * Keys 0 to 14 are the body parts face, hair front, hair back, eyes, mouth, nose, facial,
     * cheeks, specs, accessory, top, bottom, shoes, backdrop and speech of the avatar at position.
     */
    public static HashMap<Integer, Integer> parsingStylesId(int position, ArrayList<LBAvatarsID> list) {
        // position must be a valid index into list, or get throws.
        LBAvatarsID ids = list.get(position);
        // This order sets the keys, and matches parsingStylesColor and FlurryUtil's event table,
        // so key 3 is the eyes in all three.
        int[] values = {ids.getFace(), ids.getHair_front(), ids.getHair_back(), ids.getEyes(), ids.getMouth(),
                ids.getNose(), ids.getFacial(), ids.getCheeks(), ids.getSpecs(), ids.getAccessory(), ids.getTop(),
                ids.getBottom(), ids.getShoes(), ids.getBackdrop(), ids.getSpeech()};
        HashMap<Integer, Integer> parseStylesId = new HashMap<Integer, Integer>();
        for (int i = 0; i < values.length; i++) {
            // Keys are boxed indices 0 to 14, one per body part.
            parseStylesId.put(i, values[i]);
        }
        return parseStylesId;
    }

    /**
     * Same keys as parsingStylesId: the colour string for each body part of the avatar at
     * position, which must be a valid index.
     */
    public static HashMap<Integer, String> parsingStylesColor(int position, ArrayList<LBAvatarsColor> list) {
        LBAvatarsColor colors = list.get(position);
        String[] values = {colors.getFace(), colors.getHair_front(), colors.getHair_back(), colors.getEyes(),
                colors.getMouth(), colors.getNose(), colors.getFacial(), colors.getCheeks(), colors.getSpecs(),
                colors.getAccessory(), colors.getTop(), colors.getBottom(), colors.getShoes(), colors.getBackdrop(),
                colors.getSpeech()};
        HashMap<Integer, String> parseStylesColor = new HashMap<Integer, String>();
        for (int i = 0; i < values.length; i++) {
            parseStylesColor.put(i, values[i]);
        }
        return parseStylesColor;
    }
}
