/*
 * Bridges a Unity game to Google Play Billing for one-time (INAPP) products: the activity builds
 * one BillingClient on creation, and Unity then calls registerMessageReceiver, init, pay and
 * handlePurchase on the static current instance. Results come back through sendMessageToU3d, which
 * calls UnityPlayer.UnitySendMessage once for each registered game object name, with method names
 * purchaseback, purchasebackFail and consumeback. init connects and re-sends every owned PURCHASED
 * item. pay looks up the product and launches the purchase screen, and the purchases listener
 * forwards the outcome. handlePurchase consumes a token so the item stops being reported as owned.
 */
package com.belvaren.mkhx.googleplaybilling;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
    public static final String tag = "MysticalCard:PBLPlugin";
    //消息接受者列表
    private final static HashSet<String> gameObjects = new HashSet<>();
    /**
     * Unity reaches the plugin through this reference. pay also passes it to launchBillingFlow as
     * the activity that shows the purchase screen.
     */
    public static MainActivity current;
    private BillingClient billingClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call UnityPlayerActivity.onCreate()
        super.onCreate(savedInstanceState);
        // A second instance closes itself before building its own client, which keeps a single
        // BillingClient and a single purchases listener per process.
        if (null != current && current != this) {
            finish();
            return;
        }
        current = this;
        // Must run before init, pay or handlePurchase, because each of them dereferences
        // billingClient.
        createBillingClient();
        Log.v("MainActivity", "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The next launch then becomes current and builds its own client.
        if (current == this) {
            billingClient.endConnection();
            current = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The str argument is ignored. Call this after registering receivers, since owned purchases
     * are sent to Unity as soon as setup succeeds.
     */
    public void init(String str) {
        Log.d(tag, "init : call BillingClient.startConnection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a failed setup only a log line is written. No retry is made and Unity is not
                // told, so a later pay call runs against a client that is not connected.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i(tag, "BillingClient.startConnection: onBillingSetupFinished invoked but result is " + billingResult.getResponseCode());
                    return;
                }
                Log.i(tag, "BillingClient.startConnection: onBillingSetupFinished OK");
                //补发
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                // Google Play returns only items that are still owned, so a purchase that was
                // never consumed through handlePurchase is sent again on every connection. Unity
                // therefore has to treat a repeated token as the same order.
                billingClient.queryPurchasesAsync(queryPurchasesParams, (queryResult, list) -> {
                    Log.i(tag, "queryPurchasesAsync result=" + queryResult.getResponseCode());
                    Log.i(tag, "list count=" + list.size());
                    if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : list) {
                            Log.i(tag, "getPurchaseState" + purchase.getPurchaseState());
                            // A purchase made with neither id has no account identifiers.
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                            Log.i(tag, "userid" + (accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId()));
                            Log.i(tag, "userid" + (accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedProfileId()));

                            // Pending and other non-completed purchases are skipped here and are
                            // not reported until a later query finds them PURCHASED.
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            Log.e(tag, "queryPurchasesAsync success: " + ", purchase: " + purchase + "__purchaseToJson(purchase)__" + purchaseToJson(purchase));
                            sendMessageToU3d("purchaseback", purchaseToJson(purchase));
                        }

                    }
                });

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects by starting init again. Because of that, a successful reconnect also
                // repeats the owned-purchase re-send.
                init("");
            }
        });
    }

    /**公开购买接口，并参数包含用户ID*/
    public void pay(String productId, String exu) {
        // 讯息
        Log.i(tag, "pay ProductId=" + productId + " exu=" + exu);

        // 创建商品列表
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // One INAPP product is queried per call. The productId must match a product ID configured
        // for the app on Google Play.
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        // 创建QueryProductDetailsParams对象
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();          // 查询商品详情
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            // 检查 billingResult
            // 处理 productDetailsList
            Log.i(tag, "queryProductDetailsAsync result(BillingResponseCode)=" + billingResult.getResponseCode());
            // On a failed query, or (below) when the product is missing, the method only logs, and
            // Unity receives no purchasebackFail message.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            ProductDetails productDetails = null;
            Log.i(tag, "ProductDetails size:" + productDetailsList.size());
            // The returned list is searched for an exact ID match, and null entries are skipped.
            // An empty list leaves productDetails null.
            for (ProductDetails candidate : productDetailsList) {
                if (null == candidate) continue;
                if (candidate.getProductId().equals(productId)) {
                    productDetails = candidate;
                    break;
                }
            }

            if (null == productDetails) {
                Log.e(tag, "Product not found for: " + productId);
                return;
            }
            Log.i(tag, "ProductDetails" + productDetails);
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );
            // exu fills both identifier fields. The purchases listener and the re-send in init
            // read the account field back into the "userid" entry built by purchaseToJson, which
            // lets Unity match a purchase to a player.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(exu)
                    .setObfuscatedProfileId(exu)
                    .build();

            // A result of OK here only means the purchase screen opened. The actual outcome
            // arrives later in the PurchasesUpdatedListener built in createBillingClient.
            BillingResult launchResult = billingClient.launchBillingFlow(current, billingFlowParams);
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Handle the error
                Log.e(tag,"launchBillingFlow failed: " + launchResult.getResponseCode() + "\n" + launchResult.getDebugMessage());
            } else {
                // Handle the success
                Log.i(tag, "launchBillingFlow success");
            }
        });
    }

    /**奇怪回调，TODO：待确认*/
    public void handlePurchase(String purchaseToken) {
        // The token is expected to be the "token" value from a purchaseback message. After a
        // consume succeeds, queryPurchasesAsync in init no longer returns that purchase.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // Only success is reported to Unity, as consumeback with "successful". A failed consume is
        // just logged, so the purchase stays owned and init will send it again.
        ConsumeResponseListener listener = (billingResult, consumedToken) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(tag,"consume fail purchaseToken=" + consumedToken);
                return;
            }
            Log.i(tag,"consume success purchaseToken=" + consumedToken);
            sendMessageToU3d("consumeback","successful");
        };

        billingClient.consumeAsync(consumeParams, listener);

    }

    /**
     * Builds one purchase wrapped in an array, for example
     * {"Purchase":[{"itemType":"itemType","jsonPurchaseInfo":…,"signature":…,"token":…,"userid":…}]}.
     * The signed original JSON and the signature are passed through so they can be checked later.
     */
    private String purchaseToJson(Purchase purchase) {
        //只发送有效信息
        JSONObject jsonobj = new JSONObject();
        JSONArray itemPurchaseDatas = new JSONArray();
        try {
            JSONObject purchaseData = new JSONObject();
            purchaseData.put("itemType", "itemType");
            purchaseData.put("jsonPurchaseInfo", purchase.getOriginalJson());
            purchaseData.put("signature", purchase.getSignature());
            purchaseData.put("token", purchase.getPurchaseToken());
            // Without account identifiers the entry has no "userid".
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            purchaseData.put("userid", accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId());
            itemPurchaseDatas.put(purchaseData);
            // The array is added to the object last. If any put throws, the method returns "{}"
            // with no purchase data at all.
            jsonobj.put("Purchase", itemPurchaseDatas);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobj.toString();
    }
    /**发送消息给Unity*/
    private void sendMessageToU3d(String method, String message) {
        // Each receiver gets the same method name and message. The game object must have a method
        // with that name to receive it.
        for (String object : gameObjects) {
            UnityPlayer.UnitySendMessage(object, method, message);
        }
    }
    public void registerMessageReceiver(String name){
        gameObjects.add(name);
    }
    public void unRegisterMessageReceiver(String name){
        gameObjects.remove(name);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void createBillingClient() {
        Log.i(tag, "PaymentStatus");
        // Google Play calls this listener with the result of every launchBillingFlow. Its switch
        // turns each response code into a Unity message.
        PurchasesUpdatedListener purchasesUpdatedListener =
                (billingResult, purchases) -> {
                    Log.i(tag, "onPurchasesUpdated");

                    int responseCode = billingResult.getResponseCode();
                    // For example, a cancelled purchase arrives as USER_CANCELED and becomes
                    // purchasebackFail with "USER_CANCELED". Codes without a case reach default,
                    // are only logged, and produce no Unity message.
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                            Log.i(tag, "BillingResponseCode success");
                            if (purchases == null) {
                                Log.d(tag, "Null Purchase List Returned from OK response!");
                                sendMessageToU3d( "purchasebackFail", null);
                                return;
                            }
                            Log.i(tag, "Purchase list count=" + purchases.size());
                            for (Purchase purchase : purchases) {
                                // With pending purchases enabled, a purchase still waiting for
                                // payment arrives here as PENDING and is skipped. It is delivered
                                // only once init's query later finds it PURCHASED.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    Log.i(tag, "Purchase not completed, state=" + purchase.getPurchaseState());
                                    continue;
                                }
                                Log.e(tag, "Purchase success: , purchase: " + purchase + "__purchaseToJson(purchase)__" + purchaseToJson(purchase));
                                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                                Log.i(tag, "AccountId" + (accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId()));
                                Log.i(tag, "ProfileId" + (accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedProfileId()));
                                sendMessageToU3d( "purchaseback", purchaseToJson(purchase));//发送给Unity处理订单逻辑
                            }
                            break;
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            Log.i(tag, "onPurchasesUpdated: User canceled the purchase");
                            sendMessageToU3d( "purchasebackFail", "USER_CANCELED");
                            break;
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            Log.i(tag, "onPurchasesUpdated: The user already owns this item");
                            sendMessageToU3d( "purchasebackFail", "ITEM_ALREADY_OWNED");
                            break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            Log.e(tag, "onPurchasesUpdated: Developer error means that Google Play " +
                                    "does not recognize the configuration. If you are just getting started, " +
                                    "make sure you have configured the application correctly in the " +
                                    "Google Play Console. The SKU product ID must match and the APK you " +
                                    "are using must be signed with release keys."
                            );
                            sendMessageToU3d( "purchasebackFail", "DEVELOPER_ERROR");
                            break;
                        default:
                            Log.d(tag, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                            break;
                    }

                };

        // enablePendingPurchases with one-time products is required when building the client for
        // INAPP sales. The listener above is the single receiver for all purchase results from
        // this client.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

}
