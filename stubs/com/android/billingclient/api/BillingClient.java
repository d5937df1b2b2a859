// Stand-in for Google Play Billing, which can't be had here. Only the members that the plug-in calls.
// It sells from StandInStore; results come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A connection to the store. */
public final class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without any check, unlike Play Billing, whose build throws when no
         * purchases-updated listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            // The setup result comes from StandInStore's availability flag instead of a connection
            // to Google Play.
            ready = StandInStore.isBillingAvailable();
            listener.onBillingSetupFinished(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Starts the buyer's answer, which comes to the purchases-updated listener; an owned product can't be bought again. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        if (StandInStore.isOwned(params.skuDetails.getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        // No purchase screen is shown, unlike Play Billing: the answer queued in StandInStore goes
        // to the purchases-updated listener on the main looper.
        mainHandler.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            BillingResult result = StandInStore.takeAnswer(purchases);
            purchasesUpdatedListener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(connectionResult(),
                ready ? StandInStore.details(params.skus, params.type) : null));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : ready ? params.products : Collections.<QueryProductDetailsParams.Product>emptyList()) {
                SkuDetails listed = StandInStore.listed(product.productId, product.productType);
                if (listed != null) found.add(new ProductDetails(listed));
            }
            listener.onProductDetailsResponse(connectionResult(), found);
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        mainHandler.post(() -> listener.onQueryPurchasesResponse(connectionResult(),
                ready ? StandInStore.owned(skuType) : Collections.<Purchase>emptyList()));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(() -> listener.onConsumeResponse(ownedResult(ready && StandInStore.consume(params.purchaseToken)),
                params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> {
            Purchase purchase = ready ? StandInStore.find(params.purchaseToken) : null;
            if (purchase != null) purchase.acknowledged = true;
            listener.onAcknowledgePurchaseResponse(ownedResult(purchase != null));
        });
    }

    private BillingResult connectionResult() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private BillingResult ownedResult(boolean owned) {
        return new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }
}
