package com.calvofen.minime;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

import it.sephiroth.android.library.widget.HListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A mood on the avatar, link mode from the migme app, and leaving the profile. */
public class ProfileModesTest extends AppTestCase {

    @Test
    public void picksMoodAndSavesItOnTheAvatar() {
        servers.minime().addAvatar("1001", "Moody", defaultParts());
        ProfileActivity profile = openProfile();

        click(profile, R.id.mood_button);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.moods_container).getVisibility());
        assertEquals(profile.getString(R.string.mood_title), text(profile, R.id.mood_textView));
        assertFalse(profile.findViewById(R.id.update_mood_button).isEnabled());

        tapMood(profile, 1);
        assertEquals("Sad", text(profile, R.id.mood_textView));
        assertTrue(profile.findViewById(R.id.update_mood_button).isEnabled());
        click(profile, R.id.update_mood_button);

        JsonObject[] saved = new JsonObject[1];
        // Each poll stores the avatar's data in saved[0], so the assertions below read the same
        // object that met the condition; the eyes id only reaches -70 once the save has landed on
        // the server.
        waitFor(() -> (saved[0] = servers.minime().user("1001").avatars.get(0).data).getAsJsonObject("eyes").get("id").getAsInt() == -70);
        assertEquals(-135, saved[0].getAsJsonObject("mouth").get("id").getAsInt());
        // The face id still equals the first default part, so the saved mood changed the eyes and
        // mouth without touching the face.
        assertEquals(defaultParts()[0], saved[0].getAsJsonObject("face").get("id").getAsInt());
        assertEquals("Moody", servers.minime().user("1001").avatars.get(0).name);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.moods_container).getVisibility());
    }

    @Test
    public void moodTappedBeforeTheProfileArrivesIsIgnored() {
        seedBundledItems();
        signIn("alice", "1001");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).create().start().resume().get();
        click(profile, R.id.mood_button);
        // Without profile data the tap must not open the mood panel.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.moods_container).getVisibility());
        // Waiting for the credits text lets the background load finish inside this test.
        waitFor(() -> text(profile, R.id.textView_credits).length() > 0);
    }

    @Test
    public void linkModeHandsAvatarWithMoodToMigmeApp() throws Exception {
        installMigmeApp();
        servers.minime().addAvatar("1001", "Linked", defaultParts());
        ProfileActivity profile = openFromLink();
        assertEquals(profile.getString(R.string.select_avatar), text(profile, R.id.mood_textView));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.pick_mood_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.imageView_delete).getVisibility());

        // In link mode, tapping the avatar picture in the pager opens the mood panel, which the
        // mood button does in normal mode.
        profile.findViewById(R.id.profile_avatar_view_pager).findViewById(R.id.profile_imageView).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.moods_container).getVisibility());
        tapMood(profile, 0);
        click(profile, R.id.update_mood_button);

        Intent sent = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.projectgoth", sent.getComponent().getPackageName());
        String post = sent.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        int image = post.indexOf("file://") + 7;
        assertEquals("migme://post/create?referrer=iloveminime&hashtag=iloveminime&message=Feeling Happy&image=file://",
                post.substring(0, image));
        // The file behind that path must decode to a bitmap, which proves the avatar picture was
        // written before the intent was sent.
        byte[] png = Files.readAllBytes(new File(post.substring(image)).toPath());
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        assertTrue(sent.getStringExtra("appLink").contains("minime://link/migme"));
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.moods_container).getVisibility());
    }

    @Test
    public void backLeavesMoodModeThenAsksAndGoesHome() {
        ProfileActivity profile = openProfile();
        click(profile, R.id.mood_button);
        profile.onBackPressed();
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.moods_container).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.topView).getVisibility());
        assertNull(shadowOf(profile).getNextStartedActivity());

        profile.onBackPressed();
        assertEquals(profile.getString(R.string.minimise_app_alert_title),
                text(ShadowDialog.getLatestDialog(), R.id.textView_dialog_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Confirming sends the user to the launcher with a HOME intent and leaves the activity
        // running.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void leavingLinkModeWithoutMigmeAppOpensItsStorePage() {
        ProfileActivity profile = openFromLink();
        profile.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();

        Intent store = shadowOf(profile).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.projectgoth"), store.getData());
        assertFalse(app.getFromMigmeLink());
    }

    /** Opens the app as migme's minime://link/migme link does: that start seeds and turns link mode on. */
    private ProfileActivity openFromLink() {
        // The first-time flag is cleared before MainActivity starts.
        app.setFirstTimeUseFlag(false);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("minime://link/migme"))).setup();
        return showProfile();
    }

    /**
     * Finds the mood row by a tag equal to its list position, so it needs that row to be laid out
     * with that tag.
     */
    private static void tapMood(ProfileActivity profile, int position) {
        ((HListView) profile.findViewById(R.id.mood_horizontal_list)).findViewWithTag(position).performClick();
    }

    /**
     * Adds a MAIN/LAUNCHER activity for com.projectgoth to the shadow package manager, so launcher
     * and package lookups for that app resolve as if it were installed.
     */
    private void installMigmeApp() throws Exception {
        ComponentName main = new ComponentName("com.projectgoth", "com.projectgoth.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Reads a TextView inside a dialog; it needs the id to name a TextView there.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
