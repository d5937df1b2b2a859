package com.zaldalin.puzzle.zaldalin3d.IAP;

import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;

/**
 * Marks the product as the purchase in flight and queries its SkuDetails; the billing flow starts
 * from PurchaseSkuDetailsListener.
 */
public class LaunchPurchaseTask implements Runnable {

  public final BillingHelper billingHelper;
  public final BCIAPProduct product;

  public LaunchPurchaseTask(BillingHelper billingHelper, BCIAPProduct product) {
    this.billingHelper = billingHelper;
    this.product = product;
  }

  @Override
  public void run() {
    // Set before the details query, so the purchase update from the flow finds its product after
    // this task has returned.
    billingHelper.purchaseInFlight = product;

    // Asks for this one product only, with its own type.
    SkuDetailsParams params = SkuDetailsParams.newBuilder()
            .setSkusList(Collections.singletonList(product.getProductID()))
            .setType(product.getSkuType())
            .build();
    // billing must already be connected when this runs.
    billingHelper.billing.querySkuDetailsAsync(params, new PurchaseSkuDetailsListener(billingHelper, product));
  }
}
