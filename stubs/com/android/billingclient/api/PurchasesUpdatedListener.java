/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which no public
 * registry serves. Only the members this app calls. See BillingClient for how it answers.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
