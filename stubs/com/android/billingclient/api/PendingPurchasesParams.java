/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which no public
 * registry serves. Only the members this app calls. See BillingClient for how it answers.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
