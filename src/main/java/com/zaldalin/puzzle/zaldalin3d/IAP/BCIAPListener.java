package com.zaldalin.puzzle.zaldalin3d.IAP;

import java.util.List;

/**
 * The game's listener for prices and purchases, handed to BCIAPManager.staticInit. Called on
 * background threads.
 */
public interface BCIAPListener {
    /**
     * Gets the products as requested, with details only for those the store returned.
     */
    void onRequestPricesCompleted(List<BCIAPProduct> products);

    void onRequestPricesFailed();

    /**
     * transactionID is the purchase token; the game passes it back to finish the purchase.
     */
    void onPurchaseCompleted(String productID, String transactionID, int quantity, int systemAlert);

    void onPurchaseCompletedMultiProducts(List<String> productIDs, String transactionID, int quantity, int systemAlert);

    void onPurchasePending(BCIAPProduct product);

    void onPurchaseFailed(BCIAPProduct product, int responseCode);
}
