/*
 * Decides whether a deletion may go ahead and keeps the premium flag under cb_is_premium in TinyDB
 * up to date from Play Billing. checkProfessional opens a billing connection and, once it is
 * ready, hands the client to checkSubs. checkSubs queries owned one-time products, acknowledges
 * any that need it and writes the flag. The caller's callback then runs with a null view and the
 * connection is closed. canDelete reads that same flag when asked about a deletion, and the
 * activity itself only applies the saved language when it is created.
 */
package com.lanrorex.androideraser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.utils.Language;
import com.lanrorex.androideraser.utils.TinyDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubCheckActivity extends AppCompatActivity {

    /**
     * Product ids of the two one-time purchases; owning either one sets the premium flag in
     * checkSubs.
     */
    public static final String ITEM_SKU_LIFETIME = "com.lanrorex.androideraser.premium";
    public static final String ITEM_PREMIUM_DEV_SUPPORT = "com.lanrorex.androideraser.premium.support";
    /**
     * Byte cap that canDelete's limit branches compare stored and requested amounts against.
     */
    public static final long NON_PREMIUM_BYTES = 104587600L;

    /**
     * Shared no-op listener for acknowledgement results: a failed acknowledgement is neither
     * retried nor reported, and the purchase shows up unacknowledged again on the next check.
     */
    private final static AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
            billingResult -> {
            };

    /**
     * Returns how many bytes count as already used and whether deleting bytesToDelete is allowed;
     * it reads the premium flag, then returns current 0 and canDelete true for any size without
     * touching the stored limit object.
     */
    public static Limit.Pair canDelete(@NonNull final Context context, final long bytesToDelete) {
        final TinyDB tinyDB = new TinyDB(context);
        final Limit.Pair pair = new Limit.Pair();
        final boolean isPremium = tinyDB.getBoolean("cb_is_premium", false);
        // The daily limit is currently disabled: every user is treated as premium
        if (isPremium || true) {
            pair.current = 0;
            pair.canDelete = true;
            return pair;
        } else {
            try {
                final Limit limit = (Limit) tinyDB.getObject("cb_limit_object", Limit.class);
                final String date_string = Limit.dateFormat().format(new Date());
                if (limit.getDate().equals(date_string)) {
                    if (limit.getAmount() > NON_PREMIUM_BYTES) {
                        pair.current = limit.getAmount();
                        pair.canDelete = false;
                        return pair;
                    } else if (limit.getAmount() + bytesToDelete > NON_PREMIUM_BYTES) {
                        pair.current = limit.getAmount();
                        pair.canDelete = false;
                        System.out.println(Storage.humanReadableByteCount(limit.getAmount() + bytesToDelete) + " to much");
                        return pair;
                    } else {
                        pair.current = limit.getAmount();
                        pair.canDelete = true;
                        limit.increase(bytesToDelete);
                        tinyDB.putObject("cb_limit_object", limit);
                        System.out.println("New Amount " + Storage.humanReadableByteCount(limit.getAmount()));
                        return pair;
                    }
                } else {
                    if (bytesToDelete > NON_PREMIUM_BYTES) {
                        pair.current = 0;
                        pair.canDelete = false;
                        System.out.println(Storage.humanReadableByteCount(bytesToDelete) + " to much");
                        return pair;
                    } else {
                        pair.current = 0;
                        pair.canDelete = true;
                        System.out.println("Created with " + Storage.humanReadableByteCount(bytesToDelete));
                        tinyDB.putObject("cb_limit_object", new Limit(new Date(), bytesToDelete));
                        return pair;
                    }
                }
            } catch (NullPointerException e) {
                if (bytesToDelete > NON_PREMIUM_BYTES) {
                    pair.current = 0;
                    pair.canDelete = false;
                    System.out.println(Storage.humanReadableByteCount(bytesToDelete) + " to much");
                    return pair;
                } else {
                    pair.current = 0;
                    pair.canDelete = true;
                    System.out.println("Created with " + Storage.humanReadableByteCount(bytesToDelete));
                    tinyDB.putObject("cb_limit_object", new Limit(new Date(), bytesToDelete));
                    return pair;
                }
            }
        }
    }

    /**
     * Connects to Play Billing, refreshes the stored premium flag through checkSubs, then invokes
     * callback with a null view; the callback is the only completion signal, so every branch
     * below, failures included, calls it and ends the connection.
     */
    public static void checkProfessional(@NonNull final Context context,
                                         @Nullable final View.OnClickListener callback) {
        // A new client is built on each call; the builder needs a purchases-updated listener even
        // though this flow only queries existing purchases, and the library requires pending
        // one-time purchases to be enabled.
        final BillingClient mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .setListener((billingResult, list) -> {
                    // Nothing here we're not asking for purchases
                })
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                // On OK the callback waits until the purchase query answers; any other code skips
                // the query and leaves cb_is_premium at its previous value.
                if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK) {
                    try {
                        checkSubs(context, mBillingClient, view -> {
                            if (callback != null) {
                                callback.onClick(null);
                            }
                            mBillingClient.endConnection();
                        });
                    } catch (Throwable ignored) {
                        if (callback != null) {
                            callback.onClick(null);
                        }
                        mBillingClient.endConnection();
                    }
                } else {
                    if (callback != null) {
                        callback.onClick(null);
                    }
                    mBillingClient.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (callback != null) {
                    callback.onClick(null);
                }
                mBillingClient.endConnection();
            }
        });
    }

    /**
     * Queries owned one-time products, acknowledges purchased but unacknowledged ones, and writes
     * cb_is_premium before calling callback.
     */
    private static void checkSubs(@NonNull final Context context,
                                  @NonNull BillingClient billingClient,
                                  @NonNull final View.OnClickListener callback) {
        final TinyDB tinyDB = new TinyDB(context);
        final List<String> purchasedProducts = new ArrayList<>();
        // Collects product ids only from purchases in the PURCHASED state, so pending purchases
        // grant no premium; Play refunds purchases left unacknowledged, hence the acknowledgement
        // here.
        final PurchasesResponseListener purchaseListener = (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchasedProducts.addAll(purchase.getProducts());
                        if (!purchase.isAcknowledged()) {
                            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    acknowledgePurchaseResponseListener);
                        }
                    }
                }
            }
        };

        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The collector runs first inside this callback, so purchasedProducts is complete before
        // it is read. Example: one purchased purchase listing ITEM_PREMIUM_DEV_SUPPORT gives true;
        // an OK result with no purchases writes false and removes premium; a non-OK result writes
        // nothing.
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            purchaseListener.onQueryPurchasesResponse(billingResult, list);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                final boolean isPremium = purchasedProducts.contains(ITEM_SKU_LIFETIME) || purchasedProducts.contains(ITEM_PREMIUM_DEV_SUPPORT);
                tinyDB.putBoolean("cb_is_premium", isPremium);
            }
            // Called whatever the result code, which lets checkProfessional close the connection.
            callback.onClick(null);
        });
    }


    public TinyDB tinyDB;

    /**
     * Applies the language stored under cb_language, or en when none is saved, and keeps the
     * TinyDB instance in the public field for later use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinyDB = new TinyDB(this);
        Language.load(this, tinyDB.getString("cb_language", "en"));
    }
}
