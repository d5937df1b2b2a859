package com.zaldalin.puzzle.zaldalin3d.IAP;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

/**
 * Wrapper class for BillingClient's Java SKU
 */
public class BCIAPProduct {

  /**
   * Product type
   */
  public int _type;

  /**
   * Product ID
   */
  public String _productID;

  /**
   * Localized product price
   */
  public String _localizedPrice = null;

  /**
   * Store the details of the product, if any
   */
  public ProductDetailsWrapper _productDetails = null;

  /**
   * Update the details.
   * Stores the provided details and modifies localized price
   * @param productDetails - Details of the product
   */
  public void updateProductDetails(ProductDetailsWrapper productDetails) {
      // A null argument keeps the previous details and price unchanged.
      if (productDetails == null){
        return;
      }

      this._productDetails = productDetails;

      // Type 2 is a subscription
      boolean isSubscription = (_type == 2);

      // Live ProductDetails for a non-subscription take priority. Otherwise the price falls back
      // to the legacy SkuDetails, or null if neither is available.
      ProductDetails.OneTimePurchaseOfferDetails offerDetails;
      if (_productDetails.productDetails != null && !isSubscription && (offerDetails = _productDetails.productDetails.getOneTimePurchaseOfferDetails()) != null)
      {
          _localizedPrice = offerDetails.getFormattedPrice();
      }
      else
      {
          _localizedPrice = _productDetails.skuDetails != null ? _productDetails.skuDetails.getPrice() : null;
      }
  }

  /**
   * Helper constructor to build the product object
   *
   * @param type - Type of the product
   * @param productId - Product's ID
   */
  public BCIAPProduct(int type, @NonNull String productId) {
    this._type = type;
    this._productID = productId;
  }

  /**
   * Only the details are dropped; _localizedPrice keeps its last value.
   */
  public void clearProductDetails()
  {
      this._productDetails = null;
  }

  /**
   * Returns the localized product price
   *
   * @return String localized price, may be null
   */
  public String getLocalizedPrice() {
    return this._localizedPrice;
  }

  /**
   * Returns the stored product details
   *
   * @return ProductDetailsWrapper that may or may not contain live details
   */
  public ProductDetailsWrapper getProductDetails()
  {
      return this._productDetails;
  }

  /**
   * Returns the product ID
   *
   * @return String product's ID, may be null
   */
  public String getProductID()
  {
    return this._productID;
  }

  /**
   * Retrieve the SKU type
   *
   * @return String based on the type of product
   */
  public String getSkuType(){
    // Type 2 means subscription, and every other value is treated as an in-app product.
    return (this._type == 2 ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
  }

  /**
   * Get the type of the product
   *
   * @return int type of the product
   */
  public int getType(){
    return this._type;
  }
}
