/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which no public
 * registry serves. Only the members this app calls.
 *
 * How it answers: startConnection reports OK; queryPurchasesAsync reports OK with the one-time
 * purchases held in TEST_PURCHASES (none by default, so the user is unpaid); acknowledgePurchase
 * marks the held purchase with that token acknowledged and reports OK. Every callback is
 * delivered synchronously, on the calling thread, before the call returns.
 *
 * TEST_PURCHASES is a test-only hook: test code alone may add purchases to it (and clear it
 * afterwards) to act as a paying user; main code never touches it.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /**
     * Test-only: the purchases the store stand-in holds for the user. Empty means unpaid.
     */
    public static final List<Purchase> TEST_PURCHASES = new ArrayList<>();

    public @interface BillingResponseCode {
        int OK = 0;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) {
            purchases.addAll(TEST_PURCHASES);
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : TEST_PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public static class Builder {
        private Builder() {
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
