/*
 * Asks the connected client for the owned in-app purchases. Each purchase that is in the purchased
 * state, not yet acknowledged and has a valid signature goes through completePurchase, which puts
 * it in the manager's pending map and reports it. Pending, acknowledged and unverified purchases
 * are skipped silently.
 */
package com.zaldalin.puzzle.zaldalin3d.IAP;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Queries the owned purchases and reports each unfinished, verified one so the game can finish it.
 */
public class QueryPurchasesTask implements Runnable {

  public final BillingHelper billingHelper;

  public QueryPurchasesTask(BillingHelper billingHelper) {
    this.billingHelper = billingHelper;
  }

  @Override
  public void run() {
    billingHelper.billing.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
      @Override
      public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
        // A failed query reports nothing; the purchases are only looked at again when reconnect
        // runs this task once more.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          return;
        }

        for (Purchase purchase : purchases) {
          // Acknowledged purchases were finished before.
          if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()
                  && billingHelper.verifyPurchase(purchase)) {
            billingHelper.completePurchase(purchase);
          }
        }
      }
    });
  }
}
