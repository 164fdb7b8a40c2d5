/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here; see BillingClient for the
 * in-memory store behind it): only the members that the billing bridge calls.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

/** A purchase read from its original JSON (productId, purchaseToken, purchaseState and the ids). */
public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject json;
    final String productId;

    Purchase(JSONObject json) {
        this.json = json;
        productId = json.optString("productId");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /** Null when the purchase was made with neither obfuscated id. */
    public AccountIdentifiers getAccountIdentifiers() {
        if (!json.has("obfuscatedAccountId") && !json.has("obfuscatedProfileId")) return null;
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null),
                json.optString("obfuscatedProfileId", null));
    }

    public String getOriginalJson() {
        return json.toString();
    }

    /** The stand-in signs nothing. */
    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }
}
