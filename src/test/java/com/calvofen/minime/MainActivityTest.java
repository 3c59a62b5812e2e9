/*
 * Exercises the start screen and its local item table. A first start must seed 409 rows, lock the
 * bundled item names and open the tutorial once, and a later start must leave the table and the
 * purchase flags alone. A deep link must route here and open the profile while a migme user id is
 * stored. The three buttons must open the editor, the migme form with action 0, and a web sign-in
 * dialog, and isInit is checked against a short table and a full one.
 */
package com.calvofen.minime;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.LBDataBaseHelper;
import com.calvofen.minime.migme.MIGWebDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void firstStartSeedsLocksAndOpensTutorialOnce() {
        MainActivity first = start(MainActivity.class);
        // The count below id 0 matches the whole table, so every seeded row has a negative id.
        assertEquals(409, rows("id < 0"));
        assertEquals(409, rows(null));
        assertEquals(TutorialActivity.class.getName(), nextStarted(first));
        assertFalse(app.getFirstTimeUseFlag());
        assertFalse(app.getFromMigmeLink());
        LBDataBaseController db = new LBDataBaseController(app);
        // getItem lists 21 names, and each of them must start locked with purchased 0.
        assertEquals(21, LBDataBaseController.getItem().size());
        for (String name : LBDataBaseController.getItem()) {
            assertEquals(name, 0, db.queryDataByID(db.getIdByName(name)).getPurchased());
        }
        // face_001 is not among those names and starts purchased.
        assertEquals(1, db.queryDataByID(db.getIdByName("face_001")).getPurchased());

        // Signing in owns the locked names; a later start must neither seed nor lock them again.
        db.PurchasedDataBaseItem(1);
        MainActivity second = start(MainActivity.class);
        // Still 409 rows and no tutorial, so the seed ran only on the first start.
        assertEquals(409, rows(null));
        assertNull(nextStarted(second));
        assertFalse(app.getFirstTimeUseFlag());
        // top_025 keeps the 1 written by the call above, so this start did not lock it again.
        assertEquals(1, db.queryDataByID(db.getIdByName("top_025")).getPurchased());
    }

    @Test
    public void deepLinkAndStoredSignInOpenTheProfileUntilLogout() {
        app.setFirstTimeUseFlag(false);
        signIn("alice", "1001");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("minime://link/migme")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must resolve this browsable link to exactly one activity, the start screen.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, handlers.size());
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);

        // setup runs the screen through create, start and resume with the link intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, link.setClass(app, MainActivity.class)).setup();
        assertTrue(app.getFromMigmeLink());
        assertEquals(ProfileActivity.class.getName(), nextStarted(main.get()));

        // Logout nulls only the user id, then the profile finishes back to this screen.
        app.setMigmeUserID(null);
        // The pause and resume stand for coming back from the profile; with no user id stored, no
        // new screen starts.
        main.pause().resume();
        assertNull(nextStarted(main.get()));

        // A later plain start, from the launcher, leaves link mode.
        start(MainActivity.class);
        assertFalse(app.getFromMigmeLink());
    }

    @Test
    public void buttonsOpenEditorSignInFormAndWebSignIn() {
        app.setFirstTimeUseFlag(false);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.button_create_avatar);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditAvatarActivity.class.getName(), editor.getComponent().getClassName());
        // The editor opens with no extras at all.
        assertNull(editor.getExtras());

        click(main, R.id.button_sign_in_migme);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginMigmeActivity.class.getName(), login.getComponent().getClassName());
        // The action extra is read with a -1 default, so a missing key cannot pass as 0.
        assertEquals(0, login.getExtras().getInt("action", -1));

        click(main, R.id.button_sign_in_web);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MIGWebDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void isInitKeepsAFullSeedAndWipesEveryRowOfAShortOne() {
        LBDataBaseController db = new LBDataBaseController(app);
        // An empty table does not count as initialised.
        assertFalse(db.isInit());
        db.addValuesIntoTable(501, 30, 5, null, 1, "hair_front", "hair_front_501", null, null, null, null, 3);
        assertFalse(db.isInit());
        // A table holding only a positive-id row does not count as initialised, and that row is
        // kept.
        assertEquals(1, rows(null));
        db.addValuesIntoTable(-1, 0, 0, null, 1, "face", "face_001", null, null, null, null, 0);
        assertTrue(db.isInit());
        // Adding a lone negative-id row makes isInit return true, yet it leaves 0 rows: the short
        // table is wiped, earlier row 501 included.
        assertEquals(0, rows(null));

        seedBundledItems();
        db.addValuesIntoTable(501, 30, 5, null, 1, "hair_front", "hair_front_501", null, null, null, null, 3);
        assertTrue(db.isInit());
        // With the 409 bundled rows plus row 501, isInit returns true and keeps all 410.
        assertEquals(410, rows(null));
    }

    /**
     * Counts the rows of the avatar table that match the where clause; null counts every row.
     */
    private long rows(String where) {
        return DatabaseUtils.queryNumEntries(LBDataBaseHelper.getInstance(app).getReadableDatabase(), "avatar", where);
    }

    /**
     * Class name of the next started screen, or null when none was started.
     */
    private static String nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
