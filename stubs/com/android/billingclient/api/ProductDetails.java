/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here; see BillingClient for the
 * in-memory store behind it): only the members that the billing bridge calls.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + "}";
    }
}
