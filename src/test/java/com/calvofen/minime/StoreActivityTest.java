/*
 * Covers the store: browsing categories, previewing an item, buying it with credits, the avatar
 * view's drawing of a purchased item, and a recycled row. openStore signs in through openProfile,
 * taps the store button and builds StoreActivity from the intent the profile started, keeping both
 * activities in fields. openPurchase adds the purchase screen and stores its intent in
 * purchaseIntent, so the store can later be handed the purchase result under the same request. The
 * fake user starts with 100 credits. The tests read the balance, owned items and local database
 * rows after each purchase. Row views exist only after layout, so the helpers idle the main looper
 * before looking up view holders.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calvofen.minime.adapter.StoreStyleCategoryPagerAdapter;
import com.calvofen.minime.adapter.StoreStylePagerAdapter;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.model.LBItem;
import com.calvofen.minime.view.LBSignInAvatarView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import localserver.MiniMeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store, previewing an item and buying it with credits. */
public class StoreActivityTest extends AppTestCase {

    /**
     * Folder where downloaded SVG files end up; the preview test deletes two files here first so
     * it can prove the tap downloads them.
     */
    private static final String IMAGES = "/data/data/com.calvofen.minime/images/";
    private ProfileActivity profile;
    private StoreActivity store;
    private Intent purchaseIntent;

    /**
     * mPosition is static and survives between tests, so it is put back to 1 before each one;
     * otherwise an earlier category tap would change which items load.
     */
    @Before
    public void resetStore() throws Exception {
        setStatic(StoreStyleCategoryPagerAdapter.class, "mPosition", 1);
    }

    @Test
    public void showsCategoriesAndPreviewsTappedItem() throws Exception {
        new File(IMAGES + "top_602.svg").delete();
        new File(IMAGES + "top_602_preview.svg").delete();
        openStore();

        RecyclerView categories = (RecyclerView) store.findViewById(R.id.category_recycler_view);
        // Category icon 0 is hidden while icon 1 is shown, and the first item of the starting
        // category costs 30.
        assertEquals(View.GONE, categoryIcon(categories, 0).getVisibility());
        assertEquals(View.VISIBLE, categoryIcon(categories, 1).getVisibility());
        assertEquals("30", price(0));

        categoryIcon(categories, 10).performClick();
        // Tapping category 10 loads three items, the second costing 50 and not yet bought.
        waitFor(() -> styles().getAdapter().getItemCount() == 3 && "50".equals(price(1)));
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.bought_imageView).getVisibility());

        row(1).findViewById(R.id.style_imageView).performClick();
        IntentForResult started = nextStarted(store);
        // The preview opens StorePurchaseActivity with request 1001, the item 602 and a non-empty
        // preview image; its SVG and preview SVG are on disk by then.
        assertEquals(1001, started.requestCode);
        assertEquals(StorePurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(602, ((LBItem) started.intent.getSerializableExtra("lbitem")).getId());
        assertTrue(started.intent.getByteArrayExtra("byteArray").length > 0);
        assertTrue(new File(IMAGES + "top_602.svg").exists());
        assertTrue(new File(IMAGES + "top_602_preview.svg").exists());
    }

    @Test
    public void buysItemWithCredits() throws Exception {
        // The item at position 1 costs 60, so confirming the purchase takes the user from 100 to
        // 40 credits and adds item 502 to the owned set.
        StorePurchaseActivity purchase = openPurchase(1);
        click(purchase, R.id.button_buy);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
        waitFor(purchase::isFinishing);

        MiniMeServer.User user = servers.minime().user("1001");
        assertEquals(40, user.credits);
        assertTrue(user.owned.contains(502));
        LBDatabaseModel row = new LBDataBaseController(app).queryDataByID(502);
        // The local row for 502 is updated as well: status 3 and purchased 1.
        assertEquals(3, row.getStatus());
        assertEquals(1, row.getPurchased());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());

        // The purchase result goes back under the saved purchaseIntent; after layout the row shows
        // its bought mark.
        shadowOf(store).receiveResult(purchaseIntent, Activity.RESULT_OK, null);
        layout();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.bought_imageView).getVisibility());

        // Back on the profile, the balance is the new one.
        click(store, R.id.back_button);
        // Pausing and resuming the profile makes it reload, and the reload must show the new
        // balance of 40.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(profile);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        waitFor(() -> "40".equals(text(profile, R.id.textView_credits)));
    }

    @Test
    public void refusesPurchaseWithoutEnoughCreditsAndCancelsOnBack() throws Exception {
        // The item at position 2 costs more than 100 credits, so confirming only shows a toast:
        // the screen stays open, and neither the credits nor the owned items change.
        StorePurchaseActivity purchase = openPurchase(2);
        click(purchase, R.id.button_buy);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
        layout();

        assertEquals(purchase.getString(R.string.store_not_enough_credit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isFinishing());
        MiniMeServer.User user = servers.minime().user("1001");
        assertEquals(100, user.credits);
        assertTrue(user.owned.isEmpty());

        // Back on the purchase screen cancels it with RESULT_CANCELED.
        click(purchase, R.id.back_button);
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
    }

    @Test
    public void purchasePreviewShowsTheItemAndSavesOverTheBackdrop() throws Exception {
        // The item's art is a 400x400 SVG filled with #123456 and stored as the local row for
        // accessory 701, so its colour can be found in the drawn view.
        File art = new File(app.getFilesDir(), "accessory_701.svg");
        Files.write(art.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"400\"><rect width=\"400\" height=\"400\" fill=\"#123456\"/></svg>".getBytes());
        new LBDataBaseController(app).addValuesIntoTable(701, 10, 0, null, 0, "accessory", "accessory_701", art.getPath(), null, null, null, 0);
        HashMap<Integer, Integer> ids = new HashMap<>();
        // Part ids 0 to 14 come from defaultParts, and no colours are set.
        for (int i = 0; i < 15; i++) {
            ids.put(i, defaultParts()[i]);
        }
        HashMap<Integer, String> colours = new HashMap<>();

        // The backdrop has no row here: the saving layer still takes the default backdrop.
        LBSignInAvatarView view = new LBSignInAvatarView(app, false, true, ids, colours, 9, 701);
        // The part at index 9, passed with item 701, draws the item's art, so its centre pixel is
        // the SVG fill.
        assertEquals(0xff123456, centre(view.getImageViewWithBodyPart(9)));
        view.getViewForSavingAvatar(false, ids, colours, 9, 701);
        assertEquals(0xff48cac2, centre((ImageView) view.findViewById(R.id.image_view_backdrop_for_saving)));
    }

    @Test
    public void rowRecycledBeforeItsPreviewArrivesKeepsItsNewItem() {
        openStore();
        StoreStylePagerAdapter adapter = new StoreStylePagerAdapter(store, 1, null, null, null);
        MiniMeOAuthClientHelper.getInstance(store).getServerItemsByCategory(adapter, "hair_front").execute();
        waitFor(() -> adapter.getItemCount() == 3);
        List<Runnable> downloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        StoreStylePagerAdapter.ViewHolder holder = adapter.onCreateViewHolder(styles(), 0);
        // Binding the same holder to item 0 and then item 1 queues one download per bind, in that
        // order, as a recycled row would.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // The second item's preview arrives first, then the first item's late one.
        downloads.get(1).run();
        layout();
        Bitmap second = preview(holder.itemView);
        downloads.get(0).run();
        layout();
        assertEquals("60", ((TextView) holder.itemView.findViewById(R.id.price_textView)).getText().toString());
        // The row still shows item 1's price of 60 and item 1's bitmap, so the late preview for
        // item 0 did not overwrite the recycled row.
        assertSame(second, preview(holder.itemView));
    }

    private static Bitmap preview(View row) {
        // Needs the style image to hold a BitmapDrawable, which is the case once a preview is set.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.style_imageView)).getDrawable()).getBitmap();
    }

    private static int centre(ImageView image) {
        // Draws the drawable into a 400x400 bitmap and samples (200, 200), so the centre colour is
        // checked whatever size the view has.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        image.getDrawable().setBounds(0, 0, 400, 400);
        image.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(200, 200);
    }

    /** Signs in, loads the profile, taps the store button and opens the store it starts. */
    private void openStore() {
        profile = openProfile();
        click(profile, R.id.store_button);
        store = Robolectric.buildActivity(StoreActivity.class, nextStarted(profile).intent).setup().get();
        waitFor(() -> styles().getAdapter().getItemCount() == 3 && "30".equals(price(0)));
    }

    /** Opens the store and the purchase screen of the hair_front item at that position. */
    private StorePurchaseActivity openPurchase(int position) {
        openStore();
        row(position).findViewById(R.id.style_imageView).performClick();
        purchaseIntent = nextStarted(store).intent;
        StorePurchaseActivity purchase = Robolectric.buildActivity(StorePurchaseActivity.class, purchaseIntent).setup().get();
        waitFor(() -> "100".equals(text(purchase, R.id.textView_credits)));
        return purchase;
    }

    /** The next activity started, with its request code (-1 without result). */
    private static IntentForResult nextStarted(Activity activity) {
        // The start can come from background work, so it polls; each poll takes the next started
        // intent out of the shadow's queue.
        IntentForResult[] next = new IntentForResult[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    private RecyclerView styles() {
        // Lays out first so view holders for the visible rows exist.
        layout();
        return (RecyclerView) store.findViewById(R.id.style_recycler_view);
    }

    private View row(int position) {
        // Needs the row at that position to be laid out, otherwise the holder is null.
        return styles().findViewHolderForAdapterPosition(position).itemView;
    }

    private String price(int position) {
        // Returns null instead of failing while the row isn't laid out yet, so waitFor conditions
        // such as "30".equals(price(0)) keep polling.
        RecyclerView.ViewHolder holder = styles().findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.price_textView)).getText().toString();
    }

    private View categoryIcon(RecyclerView categories, int position) {
        // Lays out first so the category holder at that position exists before its icon is read.
        layout();
        return categories.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.style_category_imageView);
    }

    private void layout() {
        // Runs all pending main-looper tasks, which includes layout passes and posted results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
