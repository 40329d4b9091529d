// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library, not on Maven Central):
// an owned subscription as the stand-in store reports it (state 1 = purchased).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final List<String> skus;
    private final String purchaseToken;

    Purchase(List<String> skus, String purchaseToken) {
        this.skus = new ArrayList<>(skus);
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return 1;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public boolean isAcknowledged() {
        return true;
    }

    @Override
    public String toString() {
        return "Purchase. Skus: " + skus + " state: purchased";
    }
}
