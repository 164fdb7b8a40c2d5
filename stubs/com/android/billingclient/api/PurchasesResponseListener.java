/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here; see BillingClient for the
 * in-memory store behind it): only the members that the billing bridge calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
