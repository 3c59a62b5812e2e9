/*
 * Writes item rows straight into the table through LBDataBaseController and checks the lists and
 * lookups it answers for signed-in and signed-out use. It also pages the bundled front hair styles
 * that the launcher seeds, and reads avatar JSON with LBJsonAvatarParser. The item tests start
 * from the empty table that each test gets, so their lists hold only the rows added here.
 */
package com.calvofen.minime;

import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.LBJsonAvatarParser;
import com.calvofen.minime.model.LBAvatarPart;
import com.calvofen.minime.util.LBUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The item table rules the editor, store and profile rest on, the editor's paging of a part's
 * styles, and the avatar JSON reader.
 */
public class AvatarDataTest extends AppTestCase {

    /**
     * A new controller is made on every call, and each one works on the same app database, so a
     * row added through one is seen by the next.
     */
    private LBDataBaseController db() {
        return new LBDataBaseController(app);
    }

    private void add(int id, int priority, int purchased, String name, int status) {
        // Every row goes into the hair_front category with 10 as the second value; the four nulls
        // fill the places where the last editor test passes local and remote paths for the item
        // and its preview.
        db().addValuesIntoTable(id, 10, priority, null, purchased, "hair_front", name, null, null, null, null, status);
    }

    @Test
    public void itemListsFollowSignInOwnershipAndPriority() {
        int stable = LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.stable);
        // Negative ids stand for bundled items and positive ids for server items; the logout check
        // below relies on that split.
        add(-2, 1, 0, "hair_front_001", stable);
        add(-1, 0, 1, "hair_front_000", stable);
        add(502, 5, 0, "hair_front_502", LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_new));
        add(501, 2, 1, "hair_front_501", stable);

        // Signed out: every bundled item; signed in: every owned item; both by priority.
        assertEquals(Arrays.asList(-1, -2), db().getItemsIDOrderByPriorityASC("hair_front", false));
        // Signed in, only the rows with purchased set to 1 are listed: -1 at priority 0, then 501
        // at priority 2. The unowned -2 and 502 are left out.
        assertEquals(Arrays.asList(-1, 501), db().getItemsIDOrderByPriorityASC("hair_front", true));
        // Only -1 is listed here: -2 is not marked purchased, and 501 comes from the server.
        assertEquals(Arrays.asList(-1), db().getItemsWithoutUnlockOrderByPriorityASC("hair_front"));
        // These are the two positive ids, 501 and 502, whether owned or not.
        assertEquals(2, db().getItemsFromServer("hair_front").size());
        // 502 carries the store_new status, so both this category and the check over all
        // categories report it.
        assertTrue(db().getCategoryStatusByCategory("hair_front", LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_new)));
        assertTrue(db().getAllCategoryStatus());

        // Signing out drops the server items only.
        db().logoutPurchasedItem();
        // 501 disappears after logout, while the bundled -1 stays.
        assertEquals(Arrays.asList(-1), db().getItemsIDOrderByPriorityASC("hair_front", true));
    }

    @Test
    public void anItemIsStoredOnceUnderItsNameWithoutApostrophes() {
        // The apostrophe is dropped from the stored name, so the lookups below use kings_top.
        add(601, 0, 1, "king's_top", 0);

        // A second add with the same id answers false, even though its category and name differ.
        assertFalse(db().addValuesIntoTable(601, 0, 0, null, 1, "top", "other", null, null, null, null, 0));
        assertEquals(601, db().getIdByName("kings_top"));
        // The answer holds the id as a string, followed by the category.
        assertArrayEquals(new String[]{"601", "hair_front"}, db().mappingAvatarToServer("kings_top"));
        // An unknown name gives a two-element array of nulls rather than null.
        assertArrayEquals(new String[2], db().mappingAvatarToServer("missing"));
    }

    @Test
    public void stylesArePagedEightAtATime() {
        // The launcher seeds the 28 bundled front hair styles, -11 to -38.
        LBActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        LBAvatarPart part = new LBAvatarPart(LBAvatarPart.BODY_PART_HAIR_FRONT, activity);

        // 28 styles make three full pages of eight plus one page of four: 28 = 3 × 8 + 4.
        assertEquals(28, (int) part.getSize());
        assertEquals(Arrays.asList(-11, -12, -13, -14, -15, -16, -17, -18), part.getStylesImageID(1));
        // Page 4 starts at index 24, which is -35, and ends at the last id, -38. Page 5 would
        // start at index 32, beyond the end.
        assertEquals(Arrays.asList(-35, -36, -37, -38), part.getStylesImageID(4));
        assertTrue(part.getStylesImageID(5).isEmpty());
    }

    @Test
    public void avatarJsonReaderGivesDefaultsForAMissingPart() {
        // eyes is present but has no fields, so it tests the defaults rather than a missing key.
        LBJsonAvatarParser parser = new LBJsonAvatarParser("{\"face\":{\"id\":-3,\"color\":\"F7D4B7\"},\"eyes\":{}}");

        assertEquals(0, parser.getCategoryID("eyes"));
        assertNull(parser.getCategoryColor("eyes"));
        assertEquals(-3, parser.getCategoryID("face"));
        assertEquals("F7D4B7", parser.getCategoryColor("face"));
        // Reading face in between leaves the eyes answers unchanged, so the answers do not depend
        // on the order of reads.
        assertEquals(0, parser.getCategoryID("eyes"));
        assertNull(parser.getCategoryColor("eyes"));
    }
}
