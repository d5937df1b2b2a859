/*
 * Builds acknowledgement params from the purchase token and sends them through the helper's
 * BillingClient. The response is ignored, so a failed acknowledgement is never reported. It reads
 * billingHelper.billing directly, so it must run only once a client has been built, or it throws.
 */
package com.zaldalin.puzzle.zaldalin3d.IAP;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Acknowledges a finished purchase that is not consumed.
 */
public class AcknowledgePurchaseRunnable implements Runnable {

  public final BillingHelper billingHelper;
  public final Purchase purchase;

  public AcknowledgePurchaseRunnable(BillingHelper billingHelper, Purchase purchase) {
    this.billingHelper = billingHelper;
    this.purchase = purchase;
  }

  @Override
  public void run() {
    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
    // QueryPurchasesTask reports only purchases that are not acknowledged, so an acknowledgement
    // that fails here makes the next purchase query report the same purchase again.
    billingHelper.billing.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
      @Override
      public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // The game already has the purchase; nothing more to report.
      }
    });
  }
}
