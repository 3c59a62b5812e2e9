package com.calvofen.minime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calvofen.minime.application.LBApplication;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.LBDataBaseHelper;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.view.LBAvatarView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import localserver.LocalServers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the local servers, a fresh app state per test, and waiting for the
 * app's background work (HTTP calls, AsyncTasks) to reach the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static LocalServers servers;
    protected LBApplication app;

    @BeforeClass
    public static void startServers() {
        // Before the application is created, which reads the CalvoFen address.
        servers = LocalServers.start();
    }

    @Before
    public void resetState() throws Exception {
        servers = LocalServers.start();
        servers.reset();
        // The app keeps these singletons for the life of the process; each test is a new process.
        setStatic(MiniMeOAuthClientHelper.class, "sInstance", null);
        setStatic(LBDataBaseHelper.class, "lbDataBaseHelper", null);
        setStatic(LBDataBaseController.class, "item", null);
        app = (LBApplication) RuntimeEnvironment.getApplication();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stores a migme sign-in of this user as the sign-in screens do. */
    protected void signIn(String userName, String userId) {
        app.setMigmeAccessToken(servers.migmeToken(userName, "profile"));
        app.setMigmeUserID(userId);
        app.setMigmeUserName(userName);
    }

    /** Starts the launcher once, which seeds the bundled items, and leaves the tutorial behind. */
    protected void seedBundledItems() {
        app.setFirstTimeUseFlag(false);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }

    /** Seeds the bundled items, signs alice in, opens her profile and waits until it shows her credits. */
    protected ProfileActivity openProfile() {
        seedBundledItems();
        return showProfile();
    }

    /** Signs alice in, opens her profile and waits until it shows her credits. */
    protected ProfileActivity showProfile() {
        signIn("alice", "1001");
        ProfileActivity profile = start(ProfileActivity.class);
        waitFor(() -> text(profile, R.id.textView_credits).length() > 0);
        return profile;
    }

    /** The part ids of the app's default avatar, face to speech. */
    protected static int[] defaultParts() {
        int[] parts = new int[15];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = LBAvatarView.getDefaultSvgIDWithBodyPart(i);
        }
        return parts;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    protected <T extends Activity> T start(Class<T> type, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's HTTP calls and their replies end, so that none reaches the next test. */
    @After
    public void finishCalls() {
        final int[] quietChecks = {0};
        waitFor(() -> {
            boolean calling = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle"));
            quietChecks[0] = calling || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quietChecks[0] + 1;
            return quietChecks[0] > 5;
        });
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
