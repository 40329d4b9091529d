// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing Library, not on Maven
// Central): a product the stand-in store knows.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku;
    }
}
