/*
 * Turns the BCIAPProduct list into one product-details query, then gives each returned detail to
 * every product with the same ID and reports the whole list as completed. A non-OK response
 * reports failure and stores nothing. It reads billingHelper.billing, so it needs a built client.
 */
package com.zaldalin.puzzle.zaldalin3d.IAP;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the details of the products and reports them with their localized prices; a product
 * the store does not list keeps no price.
 */
public class QueryProductDetailsTask implements Runnable {

  public final BillingHelper billingHelper;
  public final List<BCIAPProduct> products;

  public QueryProductDetailsTask(BillingHelper billingHelper, List<BCIAPProduct> products) {
    this.billingHelper = billingHelper;
    this.products = products;
  }

  @Override
  public void run() {
    // Adds one query entry per product, with its ID and SKU type; an ID that appears twice in the
    // list yields two entries.
    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (BCIAPProduct product : products) {
      productList.add(QueryProductDetailsParams.Product.newBuilder()
              .setProductId(product.getProductID())
              .setProductType(product.getSkuType())
              .build());
    }

    billingHelper.billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
            new ProductDetailsResponseListener() {
      @Override
      public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          BCIAPManager.getInstance().onCallbackRequestPricesFailed();
          return;
        }

        // Any product without a matching detail keeps what it had and is still in the completed
        // list. For example, querying gems and an unlisted ID where only gems comes back leaves
        // the unlisted product unpriced.
        for (ProductDetails productDetails : productDetailsList) {
          for (BCIAPProduct product : products) {
            if (productDetails.getProductId().equals(product.getProductID())) {
              product.updateProductDetails(new ProductDetailsWrapper(productDetails));
            }
          }
        }

        BCIAPManager.getInstance().onCallbackRequestPricesCompleted(products);
      }
    });
  }
}
