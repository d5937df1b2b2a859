package com.zaldalin.puzzle.zaldalin3d.IAP;

import com.android.billingclient.api.Purchase;

/**
 * A verified purchase that waits for the game to finish it.
 */
public class PendingPurchase {
    public final Purchase purchase;

    public PendingPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * The transaction ID that the game gets and passes back to finish the purchase.
     */
    public String getKey() {
        // The same token consumes or acknowledges the purchase in the store.
        return purchase.getPurchaseToken();
    }
}
