// Stand-in for Google Play in-app billing, which cannot be had here: every purchase answers unpaid.
package com.android.vending.billing;

import android.app.Activity;

public class PlayBilling {

    public interface Listener {
        /**
         * paid is true only for a completed purchase, which then comes with its purchase JSON.
         */
        void onResult(boolean paid, String purchaseJson);
    }

    public void purchase(Activity activity, String productId, Listener listener) {
        listener.onResult(false, null);
    }
}
