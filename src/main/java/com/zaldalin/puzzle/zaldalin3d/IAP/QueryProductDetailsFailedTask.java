/*
 * Ignores both of its stored fields and only sends the prices-failed callback through the manager
 * singleton, so the game is not told which products were asked for.
 */
package com.zaldalin.puzzle.zaldalin3d.IAP;

import java.util.List;

/**
 * Reports failed prices when the billing client could not connect.
 */
public class QueryProductDetailsFailedTask implements Runnable {

  public final BillingHelper billingHelper;
  public final List<BCIAPProduct> products;

  public QueryProductDetailsFailedTask(BillingHelper billingHelper, List<BCIAPProduct> products) {
    this.billingHelper = billingHelper;
    this.products = products;
  }

  @Override
  public void run() {
    BCIAPManager.getInstance().onCallbackRequestPricesFailed();
  }
}
