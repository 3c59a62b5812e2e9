/*
 * Opens InboxActivity signed in as alice, whose seed on the local server holds three gifts, and
 * reads the rows through the fragments held by the pager's adapter. The tests check messages,
 * relative times and ordering on the new and collected pages, collecting one gift or all of them,
 * and collecting a gift of an owned item as coins. One test rebinds rows while their image
 * downloads are held, then finishes the downloads in reverse order. Gift times are written as UTC
 * strings in the format that ISO produces.
 */
package com.calvofen.minime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvofen.minime.adapter.InboxAdapter;
import com.calvofen.minime.adapter.InboxCollectedAdapter;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.model.InboxItem;
import com.calvofen.minime.model.LBDatabaseModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import localserver.MiniMeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gift inbox, collecting one gift or all of them. */
public class InboxActivityTest extends AppTestCase {

    /**
     * The gift time fields are strings, so times are formatted to milliseconds in UTC with a
     * literal Z.
     */
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * The controller is kept so that a test can pause and resume the same activity.
     */
    private ActivityController<InboxActivity> controller;

    @Test
    public void listsNewGiftsAndCollectedOnesByCollectTime() throws Exception {
        // The user is created first, so that the seed gifts exist before the first one is read.
        servers.minime().ensureUser("1001");
        // This gift is three hours old, so its row reads "3 h ago".
        setCreatedAt(servers.minime().gifts().get(0), Instant.now().minus(3, ChronoUnit.HOURS));
        MiniMeServer.Gift old = servers.minime().addGift("1001", "1003", 601);
        // This gift was created long ago but collected just now. It shows on the collected page
        // with "just now", which suggests the time shown comes from the collect time.
        setCreatedAt(old, Instant.parse("2012-06-01T10:00:00Z"));
        old.collected_at = ISO.format(Instant.now());
        open();

        assertEquals("bob sent you a gift!", text(row(0, 0), R.id.message));
        assertEquals("3 h ago", text(row(0, 0), R.id.time));
        assertEquals("A friend sent you a gift!", text(row(0, 1), R.id.message));
        assertEquals("just now", text(row(0, 1), R.id.time));
        assertEquals("carol sent you a gift!", text(row(0, 2), R.id.message));

        // Robolectric's TabHost shadow draws no tab strip, so the Collected page is read as the pager keeps it.
        waitFor(() -> list(1).getChildCount() == 1);
        assertEquals("carol sent you a gift!", text(row(1, 0), R.id.message));
        assertEquals("just now", text(row(1, 0), R.id.time));
    }

    @Test
    public void collectsOneGift() {
        open();
        // Collecting the second row marks server gift 1 collected and gives the user item 702.
        row(0, 1).findViewById(R.id.collect_button).performClick();
        waitFor(() -> list(0).getAdapter().getCount() == 2);

        MiniMeServer.Gift gift = servers.minime().gifts().get(1);
        assertNotNull(gift.collected_at);
        assertNull(servers.minime().gifts().get(0).collected_at);
        assertTrue(servers.minime().user("1001").owned.contains(702));
        LBDatabaseModel item = new LBDataBaseController(app).queryDataByID(702);
        // The local row for 702 now has status 3 and purchased 1, and the remaining rows have
        // moved up.
        assertEquals(3, item.getStatus());
        assertEquals(1, item.getPurchased());
        assertEquals("bob sent you a gift!", text(row(0, 0), R.id.message));
        assertEquals("carol sent you a gift!", text(row(0, 1), R.id.message));
    }

    @Test
    public void collectsAllGifts() {
        open();
        // Collect all leaves the new list with no rows.
        page(0).findViewById(R.id.collect_all).performClick();
        waitFor(() -> list(0).getAdapter().getCount() == 0);

        for (MiniMeServer.Gift gift : servers.minime().gifts()) {
            assertNotNull(gift.collected_at);
        }
        // After a pause and resume, the empty inbox shows its pending text and hides collect all.
        controller.pause().resume();
        waitFor(() -> page(0).findViewById(R.id.textView_pending).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, page(0).findViewById(R.id.collect_all).getVisibility());

        // A gift that arrives later, once this resume's replies are in, shows the list again.
        waitFor(() -> list(1).getChildCount() == 3);
        // The new gift, from user 1003 with item 601, is added only after the previous replies are
        // in.
        servers.minime().addGift("1001", "1003", 601);
        controller.pause().resume();
        waitFor(() -> list(0).getChildCount() == 1);
        // The list becomes visible again once it has a row.
        assertEquals(View.VISIBLE, list(0).getVisibility());
    }

    @Test
    public void rowRecycledBeforeItsImageArrivesKeepsItsNewGift() {
        open();
        // The two gifts go into fresh adapters of both kinds, so each adapter is checked the same
        // way.
        ArrayList<InboxItem> gifts = new ArrayList<>();
        gifts.add((InboxItem) list(0).getAdapter().getItem(0));
        gifts.add((InboxItem) list(0).getAdapter().getItem(1));
        for (BaseAdapter adapter : new BaseAdapter[]{new InboxAdapter(controller.get(), gifts), new InboxCollectedAdapter(controller.get(), gifts)}) {
            List<Runnable> downloads = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(downloads::add);
            // The row is bound to gift 0, which queues download 0, and then rebound to gift 1,
            // which queues download 1.
            View row = adapter.getView(0, null, list(0));
            adapter.getView(1, row, list(0));
            // The second gift's image arrives first, then the first gift's late one.
            downloads.get(1).run();
            idle();
            Bitmap second = image(row);
            assertNotNull(second);
            downloads.get(0).run();
            idle();
            // The late image for gift 0 does not replace the bitmap for gift 1.
            assertSame(second, image(row));
        }
    }

    @Test
    public void giftOfAnOwnedItemIsCollectedAsCoins() {
        open();
        // Collecting bob's item gift leaves the balance at 100, so an item gift gives no coins.
        row(0, 0).findViewById(R.id.collect_button).performClick();
        waitFor(() -> list(0).getAdapter().getCount() == 2);
        assertEquals(100, servers.minime().user("1001").credits);

        View carol = row(0, 1);
        // Carol's gift is an item the user already owns, so its button shows the coins label and
        // its price of 30.
        assertEquals(app.getString(R.string.inbox_collect_coins), text(carol, R.id.collect_button));
        assertEquals("30", text(carol, R.id.price_textView));
        carol.findViewById(R.id.collect_button).performClick();
        waitFor(() -> list(0).getAdapter().getCount() == 1);
        // Collecting it as coins adds 30 to the balance: 100 + 30 = 130.
        assertEquals(130, servers.minime().user("1001").credits);
    }

    /** Opens the inbox signed in as alice and waits for her three seed gifts. */
    private void open() {
        signIn("alice", "1001");
        controller = Robolectric.buildActivity(InboxActivity.class).setup();
        // Three child rows means the seed gifts have arrived and been laid out.
        waitFor(() -> list(0).getChildCount() == 3);
    }

    private View page(int index) {
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.itemViewPager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private ListView list(int page) {
        // Queued main-thread work runs first, so the list that is read reflects replies already
        // received.
        idle();
        return (ListView) page(page).findViewById(R.id.list_view);
    }

    private View row(int page, int position) {
        // getChildAt counts the rows on screen, not adapter positions.
        return list(page).getChildAt(position);
    }

    private static Bitmap image(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.gift_image)).getDrawable()).getBitmap();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void setCreatedAt(MiniMeServer.Gift gift, Instant time) throws Exception {
        Field field = MiniMeServer.Gift.class.getField("created_at");
        field.setAccessible(true);
        // created_at is set after the gift is created, written as a string in the ISO format.
        field.set(gift, ISO.format(time));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
