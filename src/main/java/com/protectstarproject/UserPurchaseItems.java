package com.protectstarproject;

/**
 * One purchase the store reports for the user: the product id (sku), the purchase data JSON and
 * its signature.
 */
public class UserPurchaseItems {
    private final String sku;
    private final String purchaseData;
    private final String signature;

    public UserPurchaseItems(String sku, String purchaseData, String signature) {
        this.sku = sku;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }
}
