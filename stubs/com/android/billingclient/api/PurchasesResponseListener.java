// Stand-in for com.android.billingclient.api.PurchasesResponseListener (Google Play Billing Library, not on
// Maven Central): the outcome of querying owned purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
