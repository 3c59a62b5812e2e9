/*
 * Checks how the app obtains and keeps its own account tokens. A first grant trades the migme
 * sign-in for an access and a refresh token. When the migme token has expired, the stored refresh
 * token is used instead, and when both grants fail the app signs out and closes the screen.
 * credits drives the same token queue that the store and coin screens use, and the last test
 * checks that the progress dialog belongs to the screen that asked.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.calvofen.minime.helper.MiniMeOAuthClientHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The app account session (MiniMeSession through MiniMeOAuthClientHelper's token queue). */
public class MiniMeSessionTest extends AppTestCase {

    @Test
    public void openingTheProfileGrantsATokenFromTheMigmeSignIn() {
        seedBundledItems();
        signIn("alice", "1001");
        start(ProfileActivity.class);
        // The grant runs after the profile opens, so the test waits for the refresh token to be
        // stored.
        waitFor(() -> app.getMiniMeRefreshToken() != null);

        assertNotNull(app.getMiniMeAccessToken());
        // The server account for 1001 carries the migme user name, so the grant linked the two.
        assertEquals("alice", servers.minime().user("1001").migmeUsername);
    }

    @Test
    public void anExpiredMigmeTokenFallsBackToTheRefreshToken() throws Exception {
        signIn("alice", "1001");
        MainActivity main = start(MainActivity.class);
        // This first call grants tokens from the valid migme sign-in, and the refresh token it
        // stores is compared later.
        assertEquals("100", credits(main));
        String refresh = app.getMiniMeRefreshToken();
        assertNotNull(refresh);

        // A later process: the token queue starts empty and the migme token has expired.
        setStatic(MiniMeOAuthClientHelper.class, "sInstance", null);
        app.setMiniMeAccessToken(null);
        app.setMigmeAccessToken(servers.migmeOAuth().issueToken("1001", "profile", 0));
        assertEquals("100", credits(main));
        assertNotNull(app.getMiniMeAccessToken());
        // The refresh token is reused, not replaced, and the migme user id stays, so no sign-out
        // happened.
        assertEquals(refresh, app.getMiniMeRefreshToken());
        assertEquals("1001", app.getMigmeUserID());
        assertFalse(main.isFinishing());
    }

    @Test
    public void bothGrantsFailingSignsOutAndClosesTheScreen() {
        seedBundledItems();
        app.setMigmeAccessToken(servers.migmeOAuth().issueToken("1001", "profile", 0));
        app.setMigmeUserID("1001");
        // A refresh token the server does not know, together with the expired migme token, makes
        // both grants fail.
        app.setMiniMeRefreshToken("unknown");
        ProfileActivity profile = start(ProfileActivity.class);
        waitFor(profile::isFinishing);

        assertEquals(profile.getString(R.string.sign_in_error_try_later), ShadowToast.getTextOfLatestToast());
        assertNull(app.getMigmeUserID());
        assertNull(app.getMiniMeAccessToken());
        assertNull(app.getMiniMeRefreshToken());
        // No server account was created for 1001.
        assertNull(servers.minime().user("1001"));
    }

    @Test
    public void aScreenOpenedAfterAnotherClosedShowsTheProgressOfItsOwnRequests() {
        signIn("alice", "1001");
        MainActivity first = start(MainActivity.class);
        assertEquals("100", credits(first));
        // Closing the first screen must not leave later requests showing their progress on it.
        first.finish();

        MainActivity second = start(MainActivity.class);
        assertEquals("100", credits(second));
        Context owner = ShadowDialog.getLatestDialog().getContext();
        // The dialog's context may be wrapped, for example for a theme, so the chain is unwrapped
        // down to the first Activity.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(second, owner);
    }

    /** Asks for the credits as the store and coin screens do; null if the screen was closed instead. */
    private String credits(MainActivity activity) {
        // The listener sets the value from a callback, so an AtomicReference carries it back to
        // the waiting test.
        final AtomicReference<String> credits = new AtomicReference<>();
        MiniMeOAuthClientHelper helper = MiniMeOAuthClientHelper.getInstance(activity);
        helper.setOnUpdateCreditsReceivedListener(credits::set);
        helper.updateCredits().execute();
        // Stops waiting either when the credits arrive or when a failed grant closes the screen.
        waitFor(() -> credits.get() != null || activity.isFinishing());
        return credits.get();
    }
}
