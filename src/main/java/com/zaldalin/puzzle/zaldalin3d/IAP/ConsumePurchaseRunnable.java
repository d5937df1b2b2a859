package com.zaldalin.puzzle.zaldalin3d.IAP;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

/**
 * Consumes a finished purchase, so the product can be bought again.
 */
public class ConsumePurchaseRunnable implements Runnable {

  public final BillingHelper billingHelper;
  public final Purchase purchase;

  public ConsumePurchaseRunnable(BillingHelper billingHelper, Purchase purchase) {
    this.billingHelper = billingHelper;
    this.purchase = purchase;
  }

  @Override
  public void run() {
    // Consuming uses the same token the game got as the transaction ID.
    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
    // billing must already be set when this runs. The result is dropped, so a failed consume is
    // not retried here, and buying the product again meanwhile gets ITEM_ALREADY_OWNED, code 9.
    billingHelper.billing.consumeAsync(params, new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        // The game already has the purchase; nothing more to report.
      }
    });
  }
}
