/*
 * Stand-in for the Play Store's side of the old in-app billing service (the one bound with the
 * intent "com.android.vending.billing.InAppBillingService.BIND"), which no public registry serves.
 * It answers as a store with no purchases that grants nothing: billing is supported, the asked
 * products are listed with a price, a buy request answers BILLING_UNAVAILABLE (3) with no buy
 * intent, and the user's purchases are empty.
 *
 * A host (a Robolectric test or the start command) hands an instance to bindService for that
 * intent. Test code alone may subclass it and override getPurchases to answer a purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    /**
     * One DETAILS_LIST entry per id in ITEM_ID_LIST: productId, type and price.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                try {
                    details.add(new JSONObject()
                            .put("productId", id)
                            .put("type", type)
                            .put("price", "$2.99")
                            .toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return result;
    }
}
