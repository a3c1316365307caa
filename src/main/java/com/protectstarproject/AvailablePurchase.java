package com.protectstarproject;

/**
 * A product the store offers, as its details answer gives it: title and description to show,
 * the product id (sku) and the formatted price.
 */
public class AvailablePurchase {
    private final String title;
    private final String description;
    private final String sku;
    private final String price;

    public AvailablePurchase(String title, String description, String sku, String price) {
        this.title = title;
        this.description = description;
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }
}
