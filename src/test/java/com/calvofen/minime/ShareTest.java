/*
 * Tests the share and profile-picture actions of the save screen against the local fake servers,
 * and posts files through MIGPostMultipart directly. Each test opens the save screen with a
 * 120x160 full-body and a 120x80 half-body bitmap, so the height of an uploaded picture shows
 * which body was sent. choose() taps one side of a button's two-sided LBShareDialog. signInThere()
 * then runs the login activity the save screen started, against the fake servers, and hands its
 * result back, after which the tests check what the servers received and which toast appeared.
 * Main-looper work is drained with idle() after each hand-off, and server-side effects are awaited
 * with waitFor.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;

import com.calvofen.minime.custom.LBShareDialog;
import com.calvofen.minime.fragment.MigmePostDialogFragment;
import com.calvofen.minime.migme.MIGPostMultipart;
import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import localserver.MigmeDataServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing and profile pictures. */
public class ShareTest extends AppTestCase {

    @Test
    public void sharesOnFacebookAfterThePublishLogin() throws Exception {
        SaveAvatarActivity save = open();

        choose(save, R.id.button_share_with_friends, R.id.button_dialog_left);

        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        File[] posts = new File(save.getFilesDir(), "facebook").listFiles();
        assertEquals(1, posts.length);
        assertEquals(160, decode(Files.readAllBytes(posts[0].toPath())).getHeight());
        assertEquals(save.getString(R.string.share_to_facebook_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postsOnTheMigmeMiniblogAfterSigningIn() {
        SaveAvatarActivity save = open();

        choose(save, R.id.button_share_with_friends, R.id.button_dialog_right);
        assertEquals(1, signInThere(save, LoginMigmeActivity.class, 4001, R.id.userName, "alice", "alice123")
                .getIntExtra("action", -1));
        MigmePostDialogFragment composer = composer(save);
        composer.getDialog().findViewById(R.id.postToMigmeButton).performClick();

        waitFor(() -> servers.migmeData().posts().size() == 1);
        MigmeDataServer.Post post = servers.migmeData().posts().get(0);
        assertEquals("1001", post.userid);
        assertEquals(save.getString(R.string.share_to_friend_message), post.body);
        assertEquals(160, decode(post.png).getHeight());
        waitFor(() -> save.getString(R.string.saved_to_migme).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful post the composer fragment is removed.
        assertFalse(composer.isAdded());
    }

    @Test
    public void failedMiniblogPostShowsTheErrorAndKeepsTheComposer() {
        signIn("alice", "1001");
        SaveAvatarActivity save = open();
        choose(save, R.id.button_share_with_friends, R.id.button_dialog_right);
        // A token of the profile scope comes back from the sign-in screen.
        shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The idle lets the activity handle that result and show the composer.
        idle();
        MigmePostDialogFragment composer = composer(save);
        composer.getDialog().findViewById(R.id.postToMigmeButton).performClick();

        // The expected toast is the error string, a space, "MIGME: " and the server's scope
        // message.
        String error = save.getString(R.string.error) + " MIGME: access token lacks scope miniblog";
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // After a failed post the composer stays open so the user can try again.
        assertTrue(composer.getDialog().isShowing());
        assertTrue(servers.migmeData().posts().isEmpty());
    }

    @Test
    public void usesTheHalfBodyAsMigmeProfilePicture() {
        SaveAvatarActivity save = open();
        click(save, R.id.halfbody_button);

        choose(save, R.id.button_use_as_profile_pic, R.id.button_dialog_right);
        assertEquals(2, signInThere(save, LoginMigmeActivity.class, 5001, R.id.userName, "alice", "alice123")
                .getIntExtra("action", -1));

        waitFor(() -> save.getString(R.string.saved_to_migme).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(80, decode(servers.migmeData().displayPicture("1001")).getHeight());
    }

    @Test
    public void usesThePictureAsCalvoFenProfilePictureAfterSigningIn() {
        SaveAvatarActivity save = open();

        choose(save, R.id.button_use_as_profile_pic, R.id.button_dialog_left);
        signInThere(save, LoginCalvofenActivity.class, 2001, R.id.userEmail, "alice@example.com", "secret1");
        assertNotNull(app.getAuthToken());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> save.getString(R.string.saved_to_calvofen).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(160, decode(servers.calvofen().statusPhoto(1)).getHeight());
    }

    @Test
    public void migmeUploadFollowsTheErrnoOfTheAnswer() throws Exception {
        File png = new File(app.getCacheDir(), "tiny.png");
        FileOutputStream out = new FileOutputStream(png);
        SaveAvatarActivityTest.picture(2).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        String api = servers.migmeData().apiUrl(), token = servers.migmeToken("alice", "miniblog");

        assertEquals("complete", upload(api + "/post/create", token, png));
        assertEquals(1, servers.migmeData().posts().size());
        assertEquals("access token lacks scope miniblog",
                upload(api + "/post/create", servers.migmeToken("alice", "profile"), png));
        assertEquals("{\"error\":\"not found\"}", upload(api + "/nothing", token, png));
        assertEquals(1, servers.migmeData().posts().size());
        assertTrue(upload(api + "/post/create", token, new File(app.getCacheDir(), "gone.png")).contains("gone.png"));
    }

    /** Posts the file as the save screen does, and returns "complete" or the failure message. */
    private static String upload(String url, String token, File png) {
        // A one-element array lets the anonymous callback set the result; waitFor then polls until
        // either callback has written to it.
        String[] result = new String[1];
        new MIGPostMultipart("{\"body\":\"hi\"}", png, token, new MIGPostMultipart.MIGPostCallback() {
            @Override
            public void onComplete() {
                result[0] = "complete";
            }

            @Override
            public void onFailure(String message) {
                result[0] = message;
            }
        }).execute(url);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Same setup as SaveAvatarActivityTest: a static body flag and two bitmaps told apart by
     * height.
     */
    private SaveAvatarActivity open() {
        SaveAvatarActivity.fullBodyFlag = true;
        app.setSavedAvatar(SaveAvatarActivityTest.picture(160));
        app.setHalfBodySavedAvatar(SaveAvatarActivityTest.picture(80));
        return start(SaveAvatarActivity.class);
    }

    /** Opens the two-sided dialog of the button and taps one side. */
    private static void choose(SaveAvatarActivity save, int button, int side) {
        click(save, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LBShareDialog);
        dialog.findViewById(side).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /** Signs in on the screen the save screen started for this result, and hands its answer back. */
    private static Intent signInThere(SaveAvatarActivity save, Class<? extends Activity> screen, int requestCode,
                                    int nameField, String name, String password) {
        ShadowActivity.IntentForResult started = shadowOf(save).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        Activity login = Robolectric.buildActivity(screen, started.intent).setup().get();
        ((EditText) login.findViewById(nameField)).setText(name);
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        click(login, R.id.login_button);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(save).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        idle();
        return started.intent;
    }

    private static MigmePostDialogFragment composer(SaveAvatarActivity save) {
        // The composer is looked up by the fragment tag "dialog" and must already be showing;
        // callers use it right after a share choice.
        MigmePostDialogFragment composer = (MigmePostDialogFragment) save.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(composer.getDialog().isShowing());
        return composer;
    }

    private static Bitmap decode(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as results and dialog dismissals posted
        // by the activities.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
