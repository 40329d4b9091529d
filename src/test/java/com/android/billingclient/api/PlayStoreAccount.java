package com.android.billingclient.api;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

/**
 * Test code's only way to make the billing stand-in paid: from then on the store says the user owns
 * the given SKUs. The stand-in itself has no way to become paid; this fills its owned set from here.
 */
public final class PlayStoreAccount {
    private PlayStoreAccount() {
    }

    @SuppressWarnings("unchecked")
    public static void owns(String... skus) {
        try {
            Field field = BillingClient.class.getDeclaredField("ownedSkus");
            field.setAccessible(true);
            Set<String> owned = (Set<String>) field.get(null);
            owned.clear();
            owned.addAll(Arrays.asList(skus));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
