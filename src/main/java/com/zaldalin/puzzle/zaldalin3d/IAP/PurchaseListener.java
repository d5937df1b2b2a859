package com.zaldalin.puzzle.zaldalin3d.IAP;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives the failed or cancelled end of a purchase, with a BCIAPManager response code.
 */
public interface PurchaseListener {
    /**
     * purchases is null when no purchase came back. product is null when no flow was open.
     */
    void onPurchaseResult(List<Purchase> purchases, int responseCode, BCIAPProduct product);
}
