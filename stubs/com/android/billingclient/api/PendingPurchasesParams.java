/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here; see BillingClient for the
 * in-memory store behind it): only the members that the billing bridge calls.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
