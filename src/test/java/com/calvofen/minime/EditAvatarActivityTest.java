/*
 * Drives EditAvatarActivity through its parts strip, style pager and colour list, using helpers
 * that click views and then run the main looper. The checks cover what the local avatar server
 * receives, the bitmaps the application keeps, the dialogs that appear and the activities that
 * start next. Signed-in saves first create the avatar and then update it; signed-out saves stay on
 * the device. Two tests hold AsyncTask work in a list by overriding the executor, so that a
 * download can be finished after its cell has been rebound to another item.
 */
package com.calvofen.minime;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvofen.minime.adapter.StyleAdapter;
import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.custom.LBUnlockDialog;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.view.LBAvatarView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.sephiroth.android.library.widget.HListView;
import localserver.MiniMeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing an avatar, and a locked item. */
public class EditAvatarActivityTest extends AppTestCase {

    /**
     * These constants serve both as positions in the parts strip and, through String.valueOf, as
     * keys in the avatar view's selected style and colour maps.
     */
    private static final int HAIR = LBAvatarPart.BODY_PART_HAIR_FRONT, SHOES = LBAvatarPart.BODY_PART_SHOES;

    @Test
    public void signedInSaveSendsTheChosenPartsAndOpensTheSaveScreen() {
        // Seeding runs first, so the styles and colours that the helpers tap exist in the table.
        seedBundledItems();
        signIn("alice", "1001");
        app.setLoginMiniMe(true);
        // With the default flag set, the save creates a new server avatar. The update flag starts
        // false so that its change to true can be seen.
        app.setAvatarDefaultFlag(true);
        app.setUpdateAvatarsFlag(false);
        Bundle extras = new Bundle();
        extras.putInt(EditAvatarActivity.ID_KEY, 0);
        extras.putString(EditAvatarActivity.NAME_KEY, "Mine");
        EditAvatarActivity editor = open(extras);

        tapPart(editor, HAIR);
        // The helpers return the id and colour they tapped, so the checks below do not hard-code
        // table contents.
        int style = tapStyle(editor, 3);
        int colour = tapColour(editor, 2);
        click(editor, R.id.save_button);

        // The save screen is started for a result, with request code 1001.
        ShadowActivity.IntentForResult next = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SaveAvatarActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1001, next.requestCode);
        Bitmap full = app.getSavedAvatar(), half = app.getHalfBodySavedAvatar();
        assertTrue(full.getWidth() > 0);
        // The half-body bitmap is half the height of the full one, using integer division.
        assertEquals(full.getHeight() / 2, half.getHeight());

        // M14 creates the avatar; its id is kept and the default flag cleared.
        waitFor(() -> !app.getAvatarDefaultFlag());
        // The list reference is kept and its first avatar is read again below, after the update.
        List<MiniMeServer.Avatar> avatars = servers.minime().user("1001").avatars;
        assertEquals(1, avatars.size());
        assertEquals("Mine", avatars.get(0).name);
        JsonObject data = avatars.get(0).data;
        assertEquals(style, part(data, "hair_front").get("id").getAsInt());
        // The colour is compared as six lowercase hex digits without alpha, which is the form the
        // hex helper produces.
        assertEquals(hex(colour), part(data, "hair_front").get("color").getAsString());
        // One colour choice on front hair also colours the back hair.
        assertEquals(hex(colour), part(data, "hair_back").get("color").getAsString());
        assertEquals(-1, part(data, "face").get("id").getAsInt());
        // The face keeps its default id and colour, because only hair was edited.
        assertEquals("f7d4b7", part(data, "face").get("color").getAsString());
        assertTrue(app.getUpdateAvatarsFlag());

        // Back with changes asks to save; yes updates that avatar (M15) and leaves.
        int other = tapColour(editor, 4);
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof LBCustomDialog);
        // The right button means yes: the avatar is saved and the editor finishes.
        ask.findViewById(R.id.button_dialog_right).performClick();
        assertTrue(editor.isFinishing());
        waitFor(() -> hex(other).equals(part(avatars.get(0).data, "hair_front").get("color").getAsString()));
        // There is still one avatar, so the second save updated the first one instead of creating
        // a new one.
        assertEquals(1, servers.minime().user("1001").avatars.size());
    }

    @Test
    public void signedOutSaveStaysLocalAndRandomiseSkipsLockedItems() {
        seedBundledItems();
        app.setUpdateAvatarsFlag(false);
        // No extras are passed and no one is signed in, so the save below stays local.
        EditAvatarActivity editor = open(null);

        // The avatar is a square that fits the area it is given, centred.
        View area = editor.findViewById(R.id.avatar_view_container), square = editor.findViewById(R.id.avatar_character_container);
        assertEquals(square.getWidth(), square.getHeight());
        // The square's side equals the area's inner height, so in this layout the height is the
        // smaller side that LBSquareView picks.
        assertEquals(area.getHeight() - area.getPaddingTop() - area.getPaddingBottom(), square.getHeight());
        // The square's centre is compared with the area's centre within one pixel, adding the
        // parent's left offset to the square's own.
        assertEquals(area.getWidth() / 2, ((View) square.getParent()).getLeft() + square.getLeft() + square.getWidth() / 2, 1);

        // Only the current part tab looks chosen.
        tapPart(editor, HAIR);
        tapPart(editor, SHOES);
        assertTrue(tabShows(editor, SHOES, R.drawable.tab_shoes_on));
        // Hair was tapped before shoes, and its tab is now back to the off picture.
        assertTrue(tabShows(editor, HAIR, R.drawable.tab_fronthair_off));
        Set<String> picks = new HashSet<>();
        // Thirty draws make it very unlikely that an allowed style is never picked, and any locked
        // pick would show up in the set.
        for (int i = 0; i < 30; i++) {
            click(editor, R.id.randomise_button);
            picks.add(avatar(editor).getSelectedStylesString().get(String.valueOf(SHOES)));
        }
        // shoes_010 and shoes_012 are locked while signed out.
        assertEquals(new HashSet<>(Arrays.asList("shoes_000", "shoes_001")), picks);

        click(editor, R.id.save_button);
        ShadowActivity.IntentForResult next = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SaveAvatarActivity.class.getName(), next.intent.getComponent().getClassName());
        assertNotNull(app.getSavedAvatar());
        assertNotNull(app.getHalfBodySavedAvatar());
        // A local save does not touch the update flag, which stays false.
        assertFalse(app.getUpdateAvatarsFlag());

        editor.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof LBCustomDialog);
        // This confirms leaving, and the editor finishes.
        confirm.findViewById(R.id.button_dialog_right).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void lockedItemLeadsToTheMigmeSignInAndOwnedItemIsApplied() {
        seedBundledItems();
        EditAvatarActivity editor = open(null);

        tapPart(editor, SHOES);
        // A cell recycled from the locked shoes_010 to shoes_001 drops the lock.
        GridView grid = (GridView) ((ViewPager) editor.findViewById(R.id.styles_view_pager)).findViewWithTag(0);
        // Getting the view with no recycled view builds a fresh cell for position 2, the locked
        // shoes_010. Passing that same cell for position 1 then rebinds it as a recycled view.
        View cell = grid.getAdapter().getView(2, null, grid);
        assertNotNull(((ImageView) cell.findViewById(R.id.lock_image)).getDrawable());
        grid.getAdapter().getView(1, cell, grid);
        assertNull(((ImageView) cell.findViewById(R.id.lock_image)).getDrawable());

        tapStyle(editor, 1);
        // An unlocked style is applied at once, and no unlock dialog opens.
        assertEquals("shoes_001", avatar(editor).getSelectedStylesString().get(String.valueOf(SHOES)));
        assertFalse(ShadowDialog.getLatestDialog() instanceof LBUnlockDialog);

        tapStyle(editor, 2);
        Dialog unlock = ShadowDialog.getLatestDialog();
        // A locked style opens the unlock dialog instead, and the selection stays shoes_001.
        assertTrue(unlock instanceof LBUnlockDialog);
        assertTrue(unlock.isShowing());
        // Each button's label reads in full, on one line.
        for (int id : new int[]{R.id.button_dialog_cancel, R.id.button_dialog_try, R.id.button_dialog_unlock}) {
            // A label that wraps would report more than one line.
            assertEquals(1, ((Button) unlock.findViewById(id)).getLineCount());
        }
        assertNotNull(((ImageView) unlock.findViewById(R.id.style_imageView)).getDrawable());
        assertEquals("shoes_001", avatar(editor).getSelectedStylesString().get(String.valueOf(SHOES)));

        // Unlock closes the dialog and starts UnlockActivity, naming the locked item in the
        // filename extra.
        unlock.findViewById(R.id.button_dialog_unlock).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(UnlockActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("shoes_010", intent.getStringExtra("filename"));
        assertFalse(unlock.isShowing());

        // The screen is built from the captured intent, so it gets the same extras.
        UnlockActivity screen = Robolectric.buildActivity(UnlockActivity.class, intent).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.style_imageView)).getDrawable());
        // Signing in from the unlock screen starts the login activity with action 0 and finishes
        // this screen.
        click(screen, R.id.button_sign_in);
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginMigmeActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, login.getExtras().getInt("action", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chosenColourOutlivesAStyleChangeOnASavedAvatarWithoutColours() {
        seedBundledItems();
        signIn("alice", "1001");
        app.setLoginMiniMe(true);
        app.setAvatarDefaultFlag(false);
        app.setUpdateAvatarsFlag(false);
        HashMap<Integer, Integer> ids = new HashMap<>();
        // All 15 part ids are filled with the defaults, keyed by body part, as a saved avatar
        // would pass them.
        for (int i = 0; i < 15; i++) {
            ids.put(i, defaultParts()[i]);
        }
        Bundle extras = new Bundle();
        extras.putSerializable("parseStylesId", ids);
        // The colour map is empty, which is the case of a saved avatar that has no colours.
        extras.putSerializable("parseStylesColor", new HashMap<Integer, String>());
        EditAvatarActivity editor = open(extras);

        tapPart(editor, HAIR);
        int colour = tapColour(editor, 2);
        tapStyle(editor, 3);
        // The colour tapped before the style change is still the one stored for the hair key.
        assertEquals(colour, (int) avatar(editor).getSelectedColors().get(String.valueOf(HAIR)));
    }

    @Test
    public void cellRecycledBeforeItsPreviewArrivesKeepsItsNewItem() {
        seedBundledItems();
        signIn("alice", "1001");
        app.setLoginMiniMe(true);
        EditAvatarActivity editor = open(null);
        // These are the app's private images folder and the local server's address for item 501's
        // art.
        String images = "/data/data/com.calvofen.minime/images/", art = servers.minime().baseUrl() + "/assets/items/hair_front_501";
        // The preview file is removed, so binding the item has to start a download.
        new File(images + "hair_front_501_preview.svg").delete();
        // Item 501 is owned, has status 3 and priority 50, with local and remote paths for both
        // its art and its preview.
        new LBDataBaseController(app).addValuesIntoTable(501, 30, 50, null, 1, "hair_front", "hair_front_501",
                images + "hair_front_501.svg", art + ".svg", images + "hair_front_501_preview.svg", art + "_preview.svg", 3);
        // The 28 bundled hair styles fill pages 1 to 4 before it.
        StyleAdapter adapter = new StyleAdapter(editor, 4, new LBAvatarPart(HAIR, editor));
        int owned = 0;
        while ((Integer) adapter.getItem(owned) != 501) {
            owned++;
        }

        List<Runnable> downloads = new ArrayList<>();
        // Tasks are collected in the list instead of being run, so the test decides when each
        // download finishes.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // Binding 501 queues its preview download as the first task. The same cell is then rebound
        // to position 0.
        View cell = adapter.getView(owned, null, null);
        adapter.getView(0, cell, null);
        Drawable shown = ((ImageView) cell.findViewById(R.id.item_image)).getDrawable();
        // The first item's preview arrives after the cell shows another item.
        downloads.get(0).run();
        idle();
        assertTrue(new File(images + "hair_front_501_preview.svg").exists());
        // The preview file was written, but the cell still shows the drawable of the item it holds
        // now.
        assertSame(shown, ((ImageView) cell.findViewById(R.id.item_image)).getDrawable());
    }

    private EditAvatarActivity open(Bundle extras) {
        EditAvatarActivity editor = start(EditAvatarActivity.class, extras);
        // The parts strip gets its adapter only after the activity's loading is done, so open
        // waits for it.
        waitFor(() -> ((HListView) editor.findViewById(R.id.parts_horizontal_list)).getAdapter() != null);
        return editor;
    }

    /** Taps a row of the parts strip (stand-in: scroller, then the row of part views). */
    private static void tapPart(EditAvatarActivity editor, int position) {
        HListView parts = (HListView) editor.findViewById(R.id.parts_horizontal_list);
        ((ViewGroup) ((ViewGroup) parts.getChildAt(0)).getChildAt(0)).getChildAt(position).performClick();
        idle();
    }

    /** Taps a cell of the first style page and answers the item id it holds. */
    private static int tapStyle(EditAvatarActivity editor, int position) {
        GridView grid = (GridView) ((ViewPager) editor.findViewById(R.id.styles_view_pager)).findViewWithTag(0);
        // A fresh cell view is passed in, and the position is also used as the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
        // The grid's item at that position is an Integer item id.
        return (Integer) grid.getItemAtPosition(position);
    }

    /** Taps a colour and answers it. */
    private static int tapColour(EditAvatarActivity editor, int position) {
        ListView colours = (ListView) editor.findViewById(R.id.color_list_view);
        colours.performItemClick(colours.getAdapter().getView(position, null, colours), position, position);
        idle();
        // The list's items are colour ints.
        return (Integer) colours.getItemAtPosition(position);
    }

    /** Whether the part tab at this position draws the given picture. */
    private static boolean tabShows(EditAvatarActivity editor, int position, int picture) {
        HListView parts = (HListView) editor.findViewById(R.id.parts_horizontal_list);
        View tab = ((ViewGroup) ((ViewGroup) parts.getChildAt(0)).getChildAt(0)).getChildAt(position);
        // getCurrent picks the state drawable being shown, and sameAs compares the pixels with the
        // expected picture.
        Drawable shown = ((ImageView) tab.findViewById(R.id.item_image)).getDrawable().getCurrent();
        return ((BitmapDrawable) shown).getBitmap().sameAs(((BitmapDrawable) editor.getDrawable(picture)).getBitmap());
    }

    private static LBAvatarView avatar(EditAvatarActivity editor) {
        // The avatar view is the first child of the avatar container.
        return (LBAvatarView) ((ViewGroup) editor.findViewById(R.id.avatar_view_container)).getChildAt(0);
    }

    private static JsonObject part(JsonObject data, String name) {
        return data.getAsJsonObject(name);
    }

    private static String hex(int colour) {
        // The mask drops the alpha byte, so 0xFFF7D4B7 becomes "f7d4b7".
        return String.format("%06x", colour & 0xffffff);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as posts made by the click just
        // performed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
