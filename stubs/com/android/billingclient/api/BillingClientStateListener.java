// Stand-in for Google Play Billing, which can't be had here. Only the members that the plug-in calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
