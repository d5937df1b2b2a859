// Stand-in for the Google Play store behind Play Billing, which can't be had here. Not a member of
// Play Billing: the store's listing and the buyer's answer, set by static calls. It answers unpaid:
// a billing flow ends USER_CANCELED unless a test's own call sets the next answer.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The products on sale, the purchases owned, and the answer of the next billing flow. */
public final class StandInStore {

    private static final Map<String, SkuDetails> listed = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase nextPurchase = null;
    private static int nextResponseCode = BillingClient.BillingResponseCode.USER_CANCELED;
    private static boolean billingAvailable = true;

    private StandInStore() {
    }

    /** Lists a product; type is a BillingClient.SkuType, price the formatted price. */
    public static synchronized void listProduct(String productId, String type, String formattedPrice) {
        listed.put(productId, new SkuDetails(productId, type, formattedPrice));
    }

    /** A purchase made before, owned until consumed. */
    public static synchronized void own(String jsonPurchaseInfo, String signature) throws JSONException {
        Purchase purchase = new Purchase(jsonPurchaseInfo, signature);
        owned.put(purchase.getProducts().get(0), purchase);
    }

    /** The next flow ends with this purchase: paid, or pending when its state says so. */
    public static synchronized void answerNextFlow(String jsonPurchaseInfo, String signature) throws JSONException {
        nextPurchase = new Purchase(jsonPurchaseInfo, signature);
        nextResponseCode = BillingClient.BillingResponseCode.OK;
    }

    /** The next flow ends with this BillingClient.BillingResponseCode and no purchase. */
    public static synchronized void answerNextFlowWithError(int responseCode) {
        nextPurchase = null;
        nextResponseCode = responseCode;
    }

    /** False for a device whose store can't bill: connections then fail with BILLING_UNAVAILABLE. */
    public static synchronized void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    /** Empties the store: nothing listed, nothing owned, billing available, unpaid answers. */
    public static synchronized void clear() {
        listed.clear();
        owned.clear();
        billingAvailable = true;
        answerNextFlowWithError(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    static synchronized boolean isBillingAvailable() {
        return billingAvailable;
    }

    /** The product as listed with this type, or null. */
    static synchronized SkuDetails listed(String productId, String type) {
        SkuDetails details = listed.get(productId);
        return details != null && details.type.equals(type) ? details : null;
    }

    static synchronized List<SkuDetails> details(List<String> productIds, String type) {
        List<SkuDetails> found = new ArrayList<>();
        for (String productId : productIds) {
            SkuDetails details = listed(productId, type);
            if (details != null) found.add(details);
        }
        return found;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            SkuDetails details = listed.get(purchase.getProducts().get(0));
            if (type.equals(details != null ? details.type : BillingClient.SkuType.INAPP)) found.add(purchase);
        }
        return found;
    }

    static synchronized boolean isOwned(String productId) {
        return owned.containsKey(productId);
    }

    /** Takes the answer of a flow into purchases and restores the unpaid one; a paid purchase is then owned. */
    static synchronized BillingResult takeAnswer(List<Purchase> purchases) {
        BillingResult result = new BillingResult(nextResponseCode);
        if (nextPurchase != null) {
            purchases.add(nextPurchase);
            if (nextPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                owned.put(nextPurchase.getProducts().get(0), nextPurchase);
            }
        }
        answerNextFlowWithError(BillingClient.BillingResponseCode.USER_CANCELED);
        return result;
    }

    static synchronized boolean consume(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        return purchase != null && owned.remove(purchase.getProducts().get(0)) != null;
    }

    static synchronized Purchase find(String purchaseToken) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }
}
