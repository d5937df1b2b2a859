package com.zaldalin.puzzle.zaldalin3d.IAP;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

/**
 * Details of a product, either live ProductDetails or the legacy SkuDetails that the purchase flow
 * uses.
 */
public class ProductDetailsWrapper {
    /**
     * Exactly one of the two fields is set and the other is null; check before use.
     */
    public final ProductDetails productDetails;
    public final SkuDetails skuDetails;

    public ProductDetailsWrapper(ProductDetails productDetails) {
        this.productDetails = productDetails;
        this.skuDetails = null;
    }

    public ProductDetailsWrapper(SkuDetails skuDetails) {
        this.productDetails = null;
        this.skuDetails = skuDetails;
    }
}
