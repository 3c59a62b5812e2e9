/*
 * Exercises the profile screen against the local server: loading avatars, credits, owned item art
 * and inbox badges, then switching pages, renaming, copying, deleting and creating avatars. Going
 * by the assertions, the server list holds each user's avatars newest first and the screen opens
 * on the newest. An index into that list therefore matches the page less one. Art is checked as
 * files under IMAGES, and pager scrolls are driven frame by frame through settle.
 */
package com.calvofen.minime;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calvofen.minime.custom.LBLimitHitDialog;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.LBDatabaseModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import localserver.MiniMeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loading the profile, and switching, renaming, copying, deleting and creating avatars. */
public class ProfileActivityTest extends AppTestCase {

    /**
     * Folder the item art is written to; the tests delete files here to force a fresh download.
     */
    private static final String IMAGES = "/data/data/com.calvofen.minime/images/";

    @Test
    public void loadsAvatarsOwnedItemArtAndBadges() {
        // Removing art left over from an earlier run makes the existence checks below prove a
        // download.
        new File(IMAGES + "top_601.svg").delete();
        new File(IMAGES + "top_601_preview.svg").delete();
        // The server user owns items 601 and 602, and avatar part 10 is set to each of them in
        // turn.
        servers.minime().ensureUser("1001").owned.addAll(Arrays.asList(601, 602));
        int[] parts = defaultParts();
        parts[10] = 602;
        servers.minime().addAvatar("1001", "Hoodie", parts);
        servers.minime().addAvatar("1001", "Plain", defaultParts());
        parts[10] = 601;
        servers.minime().addAvatar("1001", "Hoodie at the lake", parts);

        ProfileActivity profile = openProfile();

        assertEquals("100", text(profile, R.id.textView_credits));
        // Three avatars were added and the profile opens on the last one, which is page 1 of 3.
        assertEquals("Hoodie at the lake", text(profile, R.id.textView_name));
        // The Edit image covers none of the other controls.
        for (int id : new int[]{R.id.textView_name, R.id.imageView_edit_name, R.id.profile_avatar_view_pager,
                R.id.textView_page, R.id.imageView_copy, R.id.imageView_delete}) {
            // The entry name of each control is the failure message, so a failing overlap names
            // that control.
            assertFalse(profile.getResources().getResourceEntryName(id),
                    overlap(profile.findViewById(R.id.image_view_edit), profile.findViewById(id)));
        }
        assertEquals("1 / 3", text(profile, R.id.textView_page));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.arrow_left).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.arrow_right).getVisibility());
        // The placeholder is for a user with no avatars, so it stays hidden here.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.placeholder).getVisibility());
        LBDatabaseModel row = new LBDataBaseController(app).queryDataByID(601);
        assertEquals(1, row.getPurchased());
        // Item 601 is owned on the server, so its row becomes purchased, with status 0.
        assertEquals(0, row.getStatus());
        assertTrue(new File(IMAGES + "top_601.svg").exists());
        // Both the item file and its preview file, the name that nameToPreviewName gives, are
        // downloaded.
        assertTrue(new File(IMAGES + "top_601_preview.svg").exists());
        // The inbox badge is filled in after the profile loads, so the test waits for it to read
        // 3.
        waitFor(() -> "3".equals(text(profile, R.id.inbox_badge_text)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.inbox_badge_wrapper).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.new_imageView).getVisibility());
        // The store version the server reports is kept in the app.
        assertEquals(3, app.getStoreVersion());

        // Back on the profile with the same catalogue and every gift collected, both badges go;
        // art lost meanwhile is fetched again, though a later avatar's art is still there.
        for (MiniMeServer.Gift gift : servers.minime().gifts()) {
            gift.collected_at = "2015-06-02T10:00:00.000Z";
        }
        new File(IMAGES + "top_601.svg").delete();
        // Pausing and resuming through the instrumentation runs the same lifecycle as coming back
        // to the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(profile);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        waitFor(() -> new File(IMAGES + "top_601.svg").exists());
        waitFor(() -> profile.findViewById(R.id.inbox_badge_wrapper).getVisibility() == View.GONE);
        waitFor(() -> profile.findViewById(R.id.new_imageView).getVisibility() == View.GONE);
    }

    @Test
    public void counterCountsFromOneWhenTheProfileArrives() {
        servers.minime().addAvatar("1001", "Only", defaultParts());
        seedBundledItems();
        signIn("alice", "1001");
        // Resumed but not yet on screen: the pager has not laid out, so only the profile load writes the counter.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).create().start().resume().get();
        // The credits text fills in when the profile arrives, which marks the point where the
        // counter has been written.
        waitFor(() -> text(profile, R.id.textView_credits).length() > 0);
        // With one avatar the counter must start at 1, not 0.
        assertEquals("1 / 1", text(profile, R.id.textView_page));
    }

    @Test
    public void newUserGetsPlaceholder() {
        ProfileActivity profile = openProfile();

        assertEquals("100", text(profile, R.id.textView_credits));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.placeholder).getVisibility());
        // With no avatars, the pager and the delete and copy controls are hidden and the
        // placeholder shows instead.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_avatar_view_pager).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.imageView_delete).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.imageView_copy).getVisibility());

        // Back from a screen that skips the reload, such as the store: still nothing to delete or copy.
        app.setUpdateAvatarsFlag(false);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(profile);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.imageView_delete).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.imageView_copy).getVisibility());
    }

    @Test
    public void switchesRenamesAndCopiesAvatars() {
        // Added in this order, First is the newest and opens on page 1, with Second on page 2.
        servers.minime().addAvatar("1001", "Second", defaultParts());
        servers.minime().addAvatar("1001", "First", defaultParts());
        ProfileActivity profile = openProfile();
        List<MiniMeServer.Avatar> avatars = servers.minime().user("1001").avatars;

        click(profile, R.id.arrow_right);
        // The arrow starts a smooth scroll, so the name changes only once the animation frames
        // have run.
        settle((ViewPager) profile.findViewById(R.id.profile_avatar_view_pager));
        assertEquals("Second", text(profile, R.id.textView_name));
        assertEquals("2 / 2", text(profile, R.id.textView_page));
        // On the last page the right arrow is hidden.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.arrow_right).getVisibility());

        // Tapping the name opens a rename dialog, and its right-hand button confirms.
        click(profile, R.id.textView_name);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_name)).setText("Renamed");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
        waitFor(() -> "Renamed".equals(text(profile, R.id.textView_name)));
        // Second sits at index 1 of the server list, and it now carries the new name.
        assertEquals("Renamed", avatars.get(1).name);

        click(profile, R.id.imageView_copy);
        waitFor(() -> avatars.size() == 3);
        // The copy becomes the newest, at index 0, named after its source with 2 appended (Renamed
        // gives Renamed2), and holds the same part data.
        assertEquals("Renamed2", avatars.get(0).name);
        assertEquals(avatars.get(1).data, avatars.get(0).data);
        // The default-avatar flag is cleared once the copy is in.
        waitFor(() -> !app.getAvatarDefaultFlag());
    }

    @Test
    public void limitDialogAtTwelveAvatarsThenDeleteAndCreate() {
        for (int i = 1; i <= 12; i++) {
            servers.minime().addAvatar("1001", "Look" + i, defaultParts());
        }
        ProfileActivity profile = openProfile();
        List<MiniMeServer.Avatar> avatars = servers.minime().user("1001").avatars;
        // At 12 avatars the copy control is GONE, not INVISIBLE as it is with no avatars.
        assertEquals(View.GONE, profile.findViewById(R.id.imageView_copy).getVisibility());

        // Creating at the limit opens the limit dialog instead of the editor.
        click(profile, R.id.button_create_new);
        LBLimitHitDialog limit = (LBLimitHitDialog) ShadowDialog.getLatestDialog();
        RecyclerView grid = (RecyclerView) limit.findViewById(R.id.avatars_recycler_view);
        // The grid lays out on the main looper, so the looper is idled before any view holder can
        // be found.
        idle();
        assertEquals(12, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.avatar_imageView).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditAvatarActivity.class.getName(), edit.getComponent().getClassName());
        // Tapping position 1 opens the editor on the id of the second avatar in the server list,
        // and the dialog closes.
        assertEquals(avatars.get(1).id, edit.getIntExtra("id", -1));
        assertFalse(limit.isShowing());

        // Deleting removes the shown avatar, Look12, so Look11 becomes the first.
        click(profile, R.id.imageView_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
        waitFor(() -> avatars.size() == 11);
        assertEquals("Look11", avatars.get(0).name);
        // With 11 avatars left, copying is offered again.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageView_copy).getVisibility());

        click(profile, R.id.button_create_new);
        Intent create = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditAvatarActivity.class.getName(), create.getComponent().getClassName());
        // A new avatar goes to the editor with id 0, and with 11 avatars left the suggested name
        // is alice12.
        assertEquals(0, create.getIntExtra("id", -1));
        assertEquals("alice12", create.getStringExtra("name"));
        // The default-avatar flag is set for the new avatar.
        assertTrue(app.getAvatarDefaultFlag());
    }

    /** Runs the pager's scroll animation frame by frame, as drawing the screen would. */
    private static void settle(ViewPager pager) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean overlap(View one, View other) {
        Rect first = new Rect(), second = new Rect();
        // Global visible rectangles compare places on screen whatever parent each view sits in.
        one.getGlobalVisibleRect(first);
        other.getGlobalVisibleRect(second);
        return Rect.intersects(first, second);
    }
}
