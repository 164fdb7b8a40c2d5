/*
 * Stand-in for Google Play Billing's client (a billing service, not rebuilt here), with the members
 * that the billing bridge calls. It keeps one in-memory store for the process: the products on
 * offer, the owned purchases, and how the next purchase screen ends. It answers unpaid: the
 * purchase screen ends USER_CANCELED unless a test calls setNextPurchase. offerProduct puts a
 * product on offer.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final List<String> offered = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextResponseCode = BillingResponseCode.USER_CANCELED;
    private static int nextPurchaseState;

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts an INAPP product on offer. */
    public static synchronized void offerProduct(String productId) {
        offered.add(productId);
    }

    /**
     * Sets how the next purchase screen ends: OK with a purchase in purchaseState, or another
     * response code with no purchase. After that screen it is unpaid (USER_CANCELED) again.
     */
    public static synchronized void setNextPurchase(int responseCode, int purchaseState) {
        nextResponseCode = responseCode;
        nextPurchaseState = purchaseState;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup finishes inside this call, always with OK, and onBillingServiceDisconnected is never
     * called; the library reports setup asynchronously after connecting to Google Play.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        if (connected && ProductType.INAPP.equals(params.productType)) {
            synchronized (BillingClient.class) {
                list.addAll(owned);
            }
        }
        responseListener.onQueryPurchasesResponse(connectionResult(), list);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (connected && ProductType.INAPP.equals(product.productType) && offered.contains(product.productId)) {
                    list.add(new ProductDetails(product.productId));
                }
            }
        }
        responseListener.onProductDetailsResponse(connectionResult(), list);
    }

    /** Opens the purchase screen; its outcome reaches the PurchasesUpdatedListener afterwards. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is ignored; the outcome comes from
        // setNextPurchase and the in-memory store, posted to the main looper, whereas the library
        // shows Google Play's purchase screen.
        if (!connected) return connectionResult();
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            int code = purchase(params, purchases);
            listener.onPurchasesUpdated(result(code), code == BillingResponseCode.OK ? purchases : null);
        });
        return result(BillingResponseCode.OK);
    }

    private static synchronized int purchase(BillingFlowParams params, List<Purchase> purchases) {
        int code = nextResponseCode;
        nextResponseCode = BillingResponseCode.USER_CANCELED;
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            String productId = item.productDetails.getProductId();
            for (Purchase purchase : owned) {
                if (purchase.productId.equals(productId)) return BillingResponseCode.ITEM_ALREADY_OWNED;
            }
            if (code != BillingResponseCode.OK) continue;
            JSONObject json = new JSONObject();
            try {
                json.put("productId", productId);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("purchaseState", nextPurchaseState);
                json.put("obfuscatedAccountId", params.obfuscatedAccountId);
                json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            purchases.add(new Purchase(json));
        }
        owned.addAll(purchases);
        return code;
    }

    /**
     * The token is matched only against the in-memory store, and the listener is called before
     * this method returns.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            synchronized (BillingClient.class) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        owned.remove(purchase);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        responseListener.onConsumeResponse(result(code), params.purchaseToken);
    }

    /** OK while connected, else SERVICE_DISCONNECTED. */
    private BillingResult connectionResult() {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "stand-in billing: " + responseCode);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored in this stub.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
