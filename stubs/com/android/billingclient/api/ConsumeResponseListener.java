// Stand-in for Google Play Billing, which can't be had here. Only the members that the plug-in calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
