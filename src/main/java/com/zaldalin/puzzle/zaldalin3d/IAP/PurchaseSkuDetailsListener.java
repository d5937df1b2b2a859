package com.zaldalin.puzzle.zaldalin3d.IAP;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zaldalin.puzzle.zaldalin3d.Activity.BCAppActivity;

import java.util.List;

/**
 * Listener that launches the purchase flow with the BillingClient once SKU details arrive
 */
public class PurchaseSkuDetailsListener implements SkuDetailsResponseListener {

  public final BillingHelper billingHelper;
  public final BCIAPProduct product;

  public PurchaseSkuDetailsListener(BillingHelper billingHelper, BCIAPProduct product){
    this.billingHelper = billingHelper;
    this.product = product;
  }

  @Override
  public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {

    if (billingResult.getResponseCode() == 0 && skuDetailsList != null)
    {
      // Details are applied to every registered product in the response, not only the one being
      // bought.
      for (SkuDetails skuDetails : skuDetailsList)
      {
        if (skuDetails == null) {
          continue;
        }
        BCIAPProduct found = billingHelper.findProduct(skuDetails.getSku());
        if (found != null) {
          found.updateProductDetails(new ProductDetailsWrapper(skuDetails));
        }
      }

      // Grab the details of the product that we found
        ProductDetailsWrapper productDetails = product.getProductDetails();

      // ensure that we have details to use
      if (productDetails != null && productDetails.skuDetails != null) {
        BillingResult result;

        // ensure we have an active connection
        if (billingHelper.billing == null) {

          billingHelper.purchaseInFlight = null;

          if (billingHelper.purchaseListener == null) {
            return;
          }
          billingHelper.purchaseListener.onPurchaseResult(null, 4, product);
          return;
        }

        // Subscriptions do not launch a billing flow here
        if (product.getType() == 2) {
          billingHelper.purchaseInFlight = null;
          billingHelper.purchaseListener.onPurchaseResult(null, 0, product);
          return;
        }

          BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(productDetails.skuDetails).build();

          if (billingHelper.activity == null) {
              billingHelper.activity = BCAppActivity.getInstance();
          }

          // After a success code the result arrives through the purchases-updated callback, not
          // from here.
          result = billingHelper.billing.launchBillingFlow(billingHelper.activity, flowParams);

        // Test for success and if so just ignore and let callbacks trigger.
        // Otherwise run the completion function.
        if (result.getResponseCode() == 0) {
          // waiting on callbacks that will relay the information back
          return;
        }

        billingHelper.purchaseInFlight = null;

        if (billingHelper.purchaseListener == null) {
          return;
        }

        billingHelper.purchaseListener.onPurchaseResult(null, billingHelper.mapResponseCode(result.getResponseCode()), product);

      } else {
        billingHelper.purchaseInFlight = null;

        if (billingHelper.purchaseListener == null) {
          return;
        }
        billingHelper.purchaseListener.onPurchaseResult(null, 3, product);
      }
    }
    else
    {
      // When purchaseListener is null, the call after this block still dereferences it.
      if (billingHelper.purchaseListener != null){
        billingHelper.purchaseInFlight = null;
      }
      billingHelper.purchaseListener.onPurchaseResult(null, billingHelper.mapResponseCode(billingResult.getResponseCode()), product);
    }
  }
}
