// Stand-in for Google Play Billing, which can't be had here. Only the members that the plug-in calls.
package com.android.billingclient.api;

/** The answer of a billing call: one of BillingClient.BillingResponseCode. */
public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
