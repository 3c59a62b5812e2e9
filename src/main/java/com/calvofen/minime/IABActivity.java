/*
 * Shows the credit balance and a list of credit packs, and buys a pack through Play billing. The
 * list labels come from credit_pack_labels and the product ids from credit_pack_ids, matched by
 * index. A tap passes that pack's id to PlayBilling.purchase. Only a paid result goes on: it sets
 * the helper's credits listener, then sends the purchase JSON with confirmIAPTransaction, and the
 * reply updates the balance and the status and sets the avatars flag. Each helper listener is set
 * before its request runs, so the reply reaches this screen.
 */
package com.calvofen.minime;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;

/**
 * Buying credits: the balance and the credit packs. A pack is bought through Play billing, and a
 * paid purchase goes to the server, which adds the pack's credits.
 */
public class IABActivity extends LBActivity {

    /**
     * Package-private so that a test can hand in another billing.
     */
    PlayBilling billing = new PlayBilling();

    /**
     * Balance text. Both the refresh started in onCreate and the purchase confirmation write it.
     */
    private TextView mCreditsTextView;
    /**
     * Shows whether the last purchase completed or was left unpaid.
     */
    private TextView mPurchaseStatusTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab);

        mCreditsTextView = (TextView) findViewById(R.id.textView_credits);
        mPurchaseStatusTextView = (TextView) findViewById(R.id.textView_purchase_status);

        // Read by index with the labels below, so the two arrays must keep the same length and
        // order: tapping row 2 buys productIds[2].
        final String[] productIds = getResources().getStringArray(R.array.credit_pack_ids);
        ListView packsListView = (ListView) findViewById(R.id.credit_packs_list);
        packsListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.credit_pack_labels)));
        packsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index in the label list. It picks the id at the same index
                // in productIds.
                buyCredits(productIds[position]);
            }
        });

        MiniMeOAuthClientHelper.getInstance(this).setOnUpdateCreditsReceivedListener(new MiniMeOAuthClientHelper.OnUpdateCreditsReceivedListener() {
            @Override
            public void OnUpdateCreditsReceived(String credits) {
                mCreditsTextView.setText(credits);
            }
        });
        // Starts the balance refresh. Its reply goes to the update listener set just above.
        MiniMeOAuthClientHelper.getInstance(this).updateCredits().execute();
    }

    /**
     * Nothing is sent to the server until billing reports the purchase as paid.
     */
    private void buyCredits(String productId) {
        billing.purchase(this, productId, new PlayBilling.Listener() {
            @Override
            public void onResult(boolean paid, String purchaseJson) {
                // Unpaid or cancelled: nothing is sent to the server and the balance is left as it
                // is.
                if (!paid) {
                    mPurchaseStatusTextView.setText(R.string.iab_purchase_not_completed);
                    return;
                }
                // The credits listener is shared with buyItem, so it is set again before each call.
                MiniMeOAuthClientHelper.getInstance(IABActivity.this).setOnCreditsReceivedListener(new MiniMeOAuthClientHelper.OnCreditsReceivedListener() {
                    @Override
                    public void OnCreditsReceived(String credits) {
                        mCreditsTextView.setText(credits);
                        mPurchaseStatusTextView.setText(R.string.iab_purchase_completed);
                        // The profile reloads its credits only when this flag is set.
                        mApp.setUpdateAvatarsFlag(true);
                    }
                });
                // The purchase JSON goes to the server exactly as billing returned it. The new
                // balance comes back through the OnCreditsReceived listener set just above.
                MiniMeOAuthClientHelper.getInstance(IABActivity.this).confirmIAPTransaction(purchaseJson).execute();
            }
        });
    }

    /**
     * Only back_button is handled, by closing this screen. Other views fall through to default and
     * do nothing.
     */
    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }
}
