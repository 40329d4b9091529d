// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library, not on
// Maven Central): a local store that answers unpaid. It owns no purchases, so queries return none
// and a purchase flow ends as canceled by the user. It has no way to become paid: only test code
// may fill its owned SKUs (PlayStoreAccount under src/test).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_ALREADY_OWNED = 7;

    /** SKUs the store says the user owns; empty (unpaid) unless a test sets them. */
    private static final Set<String> ownedSkus = Collections.synchronizedSet(new LinkedHashSet<>());

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingSetupFinished(new BillingResult(OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    /** Answers at once, on the calling thread, with the owned purchases (none unless a test set some). */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!connected) {
            listener.onQueryPurchasesResponse(new BillingResult(SERVICE_DISCONNECTED, "Not connected"), new ArrayList<>());
            return;
        }
        listener.onQueryPurchasesResponse(new BillingResult(OK, ""), ownedPurchases());
    }

    /** Answers at once, on the calling thread: the store knows every SKU asked for. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!connected) {
            listener.onSkuDetailsResponse(new BillingResult(SERVICE_DISCONNECTED, "Not connected"), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(new BillingResult(OK, ""), details);
    }

    /** No payment can be made: an owned SKU reports "already owned", any other ends as canceled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(SERVICE_DISCONNECTED, "Not connected");
        }
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (purchasesUpdatedListener == null) {
                return;
            }
            if (sku != null && ownedSkus.contains(sku)) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(ITEM_ALREADY_OWNED, "Item already owned"), ownedPurchases());
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(USER_CANCELED, "User canceled"), null);
            }
        });
        return new BillingResult(OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(OK, "")));
    }

    private static List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (ownedSkus) {
            for (String sku : ownedSkus) {
                purchases.add(new Purchase(Collections.singletonList(sku), "token-" + sku));
            }
        }
        return purchases;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
