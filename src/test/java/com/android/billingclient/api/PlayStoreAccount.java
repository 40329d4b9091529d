package com.android.billingclient.api;

/**
 * Test code's only way to make the billing stand-in paid: from then on the store says the user owns
 * the given SKUs.
 */
public final class PlayStoreAccount {
    private PlayStoreAccount() {
    }

    public static void owns(String... skus) {
        BillingClient.setOwnedSkus(skus);
    }
}
