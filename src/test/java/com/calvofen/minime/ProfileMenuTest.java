/*
 * Covers push registration and the profile menu. Opening the profile registers the device token
 * with the server under its registration id and marks it as synced in preferences, and a token
 * refresh registers it again. A rejected registration shows an error toast and is retried every 20
 * seconds, at most ten times. The menu opens web or app pages, a feedback mail chooser, and a
 * logout that locks items, clears the app's tokens and unregisters the device.
 */
package com.calvofen.minime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.calvofen.minime.Service.InstanceIDListenerServiceEx;
import com.calvofen.minime.helper.GcmServiceManager;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.util.Utils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import localserver.MiniMeServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, the menu's links and logging out. */
public class ProfileMenuTest extends AppTestCase {

    @Test
    public void registersDeviceOnProfileAndAgainOnTokenRefresh() {
        openProfile();
        SharedPreferences prefs = Utils.getPreferences(app);
        // The registration id the app stored, which is also the key of the server's device map.
        String device = prefs.getString(GcmServiceManager.PREFS_REGISTRATION_ID, "");
        Map<String, JsonObject> devices = servers.minime().user("1001").devices;
        waitFor(() -> prefs.getBoolean("PREFS_GCM_TOKEN_SYNCED", false));
        assertFalse(device.isEmpty());
        // The device is registered with app version 1 and device type GCM.
        assertEquals("1", devices.get(device).get("app_version").getAsString());
        assertEquals("GCM", devices.get(device).get("device_type").getAsString());

        // Emptying the server's map lets the wait below show a fresh registration from
        // onTokenRefresh.
        devices.clear();
        Robolectric.buildService(InstanceIDListenerServiceEx.class).create().get().onTokenRefresh();
        waitFor(() -> devices.containsKey(device));
    }

    @Test
    public void rejectedRegistrationIsRetriedEveryTwentySecondsAtMostTenTimes() throws Exception {
        openProfile();
        SharedPreferences prefs = Utils.getPreferences(app);
        waitFor(() -> prefs.getBoolean("PREFS_GCM_TOKEN_SYNCED", false));
        // The server restarts and forgets the session the app still holds.
        servers.reset();
        // Toasts are counted from here, so earlier ones do not matter.
        int before = ShadowToast.shownToastCount();

        new GcmServiceManager(app).sendRegistrationIdToServer();
        waitFor(() -> ShadowToast.shownToastCount() == before + 1);
        assertFalse(prefs.getBoolean("PREFS_GCM_TOKEN_SYNCED", true));
        // The forgotten session gives a 401, and the token is left unsynced.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error) + ": 401"));
        for (int retry = 1; retry <= 10; retry++) {
            // After the first failure toast, retry n brings the count to before + 1 + n; retry 1
            // makes it before + 2.
            int shown = before + 1 + retry;
            // At 19 seconds no retry has fired yet, and the 20th second brings exactly one more
            // toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertEquals(shown - 1, ShadowToast.shownToastCount());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor(() -> ShadowToast.shownToastCount() == shown);
        }
        // A further minute of looper time, plus a short real pause for any background request,
        // brings no eleventh retry: 1 failure and 10 retries make before + 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 11, ShadowToast.shownToastCount());
    }

    @Test
    public void menuSendsFaqLikePageAndFeedbackIntents() {
        ProfileActivity profile = openProfile();
        View menu = openMenu(profile);
        // The update-avatars flag is false once the menu is open.
        assertFalse(app.getUpdateAvatarsFlag());

        menu.findViewById(R.id.button_menu_faq).performClick();
        assertEquals(Uri.parse("http://app.example/faq/"), shadowOf(profile).getNextStartedActivity().getData());
        menu.findViewById(R.id.button_menu_like).performClick();
        // With no app for the page installed, the like button opens the web page.
        assertEquals(Uri.parse("https://www.facebook.com/examplepage/"), shadowOf(profile).getNextStartedActivity().getData());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        menu.findViewById(R.id.button_menu_like).performClick();
        // Once that app's package is installed, the same button opens the page through the app's
        // own scheme.
        assertEquals(Uri.parse("fb://page/000000000000000"), shadowOf(profile).getNextStartedActivity().getData());

        menu.findViewById(R.id.button_menu_feedback).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type asks for mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@minime.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void logoutLocksItemsClearsTokensAndUnregistersDevice() {
        // Item 601 is owned on the server and becomes purchased at sign-in, and row -239 is a
        // seeded row that is also purchased here.
        servers.minime().ensureUser("1001").owned.add(601);
        ProfileActivity profile = openProfile();
        MiniMeServer.User alice = servers.minime().user("1001");
        SharedPreferences prefs = Utils.getPreferences(app);
        waitFor(() -> prefs.getBoolean("PREFS_GCM_TOKEN_SYNCED", false));
        LBDataBaseController rows = new LBDataBaseController(app);
        assertEquals(1, rows.queryDataByID(601).getPurchased());
        assertEquals(1, rows.queryDataByID(-239).getPurchased());
        String migmeToken = app.getMigmeAccessToken();

        openMenu(profile).findViewById(R.id.button_menu_logout).performClick();
        // The right-hand button confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();

        assertTrue(profile.isFinishing());
        assertFalse(app.getLoginMiniMe());
        assertEquals(0, rows.queryDataByID(601).getPurchased());
        // Logout locks both the server-owned item and the seeded one.
        assertEquals(0, rows.queryDataByID(-239).getPurchased());
        assertNull(app.getMigmeUserID());
        assertNull(app.getMiniMeRefreshToken());
        // The migme access token survives logout; only the user id and the refresh token are
        // cleared.
        assertEquals(migmeToken, app.getMigmeAccessToken());
        // Unregistering finishes only after the screen closes, so the test waits for the server's
        // device list to empty and for the synced flag to clear.
        waitFor(() -> alice.devices.isEmpty() && !prefs.getBoolean("PREFS_GCM_TOKEN_SYNCED", true));
    }

    /** Taps the menu button and returns the menu it opens. */
    private View openMenu(ProfileActivity profile) {
        // The menu is a popup window, so it is reached through the app's latest popup rather than
        // through the activity's views.
        click(profile, R.id.menu_button);
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }
}
