package com.zaldalin.puzzle.zaldalin3d.IAP;

/**
 * Reports a purchase that could not start because the billing client could not connect (code 4).
 */
public class LaunchPurchaseFailedTask implements Runnable {

  public final BillingHelper billingHelper;
  public final BCIAPProduct product;

  public LaunchPurchaseFailedTask(BillingHelper billingHelper, BCIAPProduct product) {
    this.billingHelper = billingHelper;
    this.product = product;
  }

  @Override
  public void run() {
    // Cleared first, as no purchase update will come for this product.
    billingHelper.purchaseInFlight = null;

    if (billingHelper.purchaseListener != null) {
      // No purchase exists here, so the list is null.
      billingHelper.purchaseListener.onPurchaseResult(null, 4, product);
    }
  }
}
