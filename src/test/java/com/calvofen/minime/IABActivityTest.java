/*
 * Signs alice in, opens the credit store and waits for her balance of 100 from the local server
 * before tapping the second pack. One test keeps the activity's own billing object; the other
 * replaces it with one that reports a paid purchase at once.
 */
package com.calvofen.minime;

import android.app.Activity;
import android.widget.ListView;

import com.android.vending.billing.PlayBilling;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying credits. */
public class IABActivityTest extends AppTestCase {

    @Test
    public void unpaidPurchaseKeepsBalance() {
        IABActivity iab = open();
        // With the billing object left as the activity made it, the purchase does not complete,
        // and the balance stays 100 both on screen and on the server.
        tapPack(iab, 1);

        assertEquals(iab.getString(R.string.iab_purchase_not_completed), text(iab, R.id.textView_purchase_status));
        assertEquals("100", text(iab, R.id.textView_credits));
        assertEquals(100, servers.minime().user("1001").credits);
    }

    @Test
    public void paidPurchaseRaisesBalanceThroughServer() {
        IABActivity iab = open();
        app.setUpdateAvatarsFlag(false);
        // The replacement billing object calls the listener at once with success and a receipt
        // that carries the tapped product id.
        iab.billing = new PlayBilling() {
            @Override
            public void purchase(Activity activity, String productId, Listener listener) {
                listener.onResult(true, "{\"orderId\":\"GPA.1234-5678\",\"packageName\":\"com.calvofen.minime\","
                        + "\"productId\":\"" + productId + "\",\"purchaseTime\":1433152800000,\"purchaseState\":0,"
                        + "\"purchaseToken\":\"token-1\",\"developerPayload\":\"\"}");
            }
        };
        tapPack(iab, 1);

        // The server adds 500 credits for this pack: 100 + 500 = 600.
        waitFor(() -> "600".equals(text(iab, R.id.textView_credits)));
        assertEquals(600, servers.minime().user("1001").credits);
        // A completed purchase also sets the update flag, which was cleared just before.
        assertTrue(app.getUpdateAvatarsFlag());
    }

    private IABActivity open() {
        signIn("alice", "1001");
        IABActivity iab = start(IABActivity.class);
        waitFor(() -> "100".equals(text(iab, R.id.textView_credits)));
        return iab;
    }

    private static void tapPack(IABActivity iab, int position) {
        // Position 1 is the second pack in the list.
        shadowOf((ListView) iab.findViewById(R.id.credit_packs_list)).performItemClick(position);
    }
}
