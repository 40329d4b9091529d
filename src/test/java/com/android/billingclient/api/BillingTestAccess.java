package com.android.billingclient.api;

/** Lets a test make the billing stand-in own subscriptions (paid); the app itself never can. */
public final class BillingTestAccess {
    private BillingTestAccess() {
    }

    public static void setOwnedSkus(String... skus) {
        BillingClient.setOwnedSkus(skus);
    }
}
