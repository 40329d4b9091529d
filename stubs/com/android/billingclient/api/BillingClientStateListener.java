// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing Library, not on
// Maven Central): the outcome of the billing connection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
