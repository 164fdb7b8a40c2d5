/*
 * Robolectric tests of the billing bridge activity, run against the in-memory BillingClient store.
 * Each test starts one activity with the receiver Shop registered, then reads back the
 * UnitySendMessage lines logged under UnityPlayer's tag. The pay helper offers a product, sets how
 * the next purchase screen ends, clears the log, calls pay and idles the main looper so the posted
 * outcome arrives, then returns the first purchaseback entry. Nothing here clears the store, and a
 * product already owned makes a repeat buy answer ITEM_ALREADY_OWNED, so each test buys under
 * product ids of its own.
 */
package com.belvaren.mkhx.googleplaybilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> launcher;
    private MainActivity activity;

    @Before
    public void startLauncher() {
        // current is static, so it is cleared before each launch; an activity left over from an
        // earlier test would otherwise make this launch finish itself, as the first test shows a
        // second instance does.
        MainActivity.current = null;
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launcher.get();
        // Shop is the receiver whose purchaseback line pay looks for, and init runs once before
        // any test pays.
        activity.registerMessageReceiver("Shop");
        activity.init("");
    }

    /**
     * Returns the text of every log entry under UnityPlayer's tag, in order.
     */
    private static List<String> sent() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Builds the logged form of one call, e.g. ("Shop", "purchasebackFail", "USER_CANCELED") gives
     * UnitySendMessage(Shop, purchasebackFail, USER_CANCELED).
     */
    private static String message(String gameObject, String method, String message) {
        return "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
    }

    /** Pays for a new product with the given outcome and returns the Purchase entry sent, if any. */
    private JSONObject pay(String productId, String exu, int responseCode, int purchaseState) throws Exception {
        BillingClient.offerProduct(productId);
        // setNextPurchase lasts for one purchase screen only, so every pay sets it again.
        BillingClient.setNextPurchase(responseCode, purchaseState);
        // Clearing here keeps lines from setup or earlier pays out of both the result and what the
        // caller reads with sent afterwards.
        ShadowLog.clear();
        activity.pay(productId, exu);
        // BillingClient posts the purchase outcome to the main looper, so nothing is sent until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        for (String line : sent()) {
            String prefix = "UnitySendMessage(Shop, purchaseback, ";
            if (line.startsWith(prefix)) {
                // Drops the prefix and the closing parenthesis, leaving the JSON object whose
                // Purchase array holds the returned entry.
                String json = line.substring(prefix.length(), line.length() - 1);
                return new JSONObject(json).getJSONArray("Purchase").getJSONObject(0);
            }
        }
        return null;
    }

    @Test
    public void launcherSetsCurrentAndASecondInstanceFinishesItself() {
        assertSame(activity, MainActivity.current);
        assertFalse(activity.isFinishing());
        // A second launch while current is set is expected to finish itself and leave current on
        // the first.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertSame(activity, MainActivity.current);

        launcher.pause().stop().destroy();
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(relaunched.isFinishing());
        assertSame(relaunched, MainActivity.current);
    }

    @Test
    public void messagesGoToEachRegisteredReceiverOnly() throws Exception {
        // Gone is registered and then removed, so no logged line may name it.
        activity.registerMessageReceiver("Hud");
        activity.registerMessageReceiver("Gone");
        activity.unRegisterMessageReceiver("Gone");
        pay("receivers.gem", "u1", BillingResponseCode.USER_CANCELED, 0);
        List<String> sent = sent();
        assertTrue(sent.contains(message("Shop", "purchasebackFail", "USER_CANCELED")));
        assertTrue(sent.contains(message("Hud", "purchasebackFail", "USER_CANCELED")));
        assertFalse(sent.toString().contains("Gone"));
        activity.unRegisterMessageReceiver("Hud");
    }

    @Test
    public void initResendsOwnedPurchasedItemsButNotPendingOnes() throws Exception {
        JSONObject bought = pay("init.gem", "u7", BillingResponseCode.OK, PurchaseState.PURCHASED);
        // A pending purchase sends no purchaseback line but still joins the owned store.
        assertEquals(null, pay("init.pending", "u7", BillingResponseCode.OK, PurchaseState.PENDING));
        ShadowLog.clear();
        // A second init is expected to resend the purchased token but not the pending product.
        activity.init("");
        String sent = sent().toString();
        assertTrue(sent.contains(bought.getString("token")));
        assertTrue(sent.contains("purchaseback"));
        assertFalse(sent.contains("init.pending"));
    }

    @Test
    public void payReportsEachOutcomeOfThePurchaseScreen() throws Exception {
        JSONObject paid = pay("pay.gem", "player42", BillingResponseCode.OK, PurchaseState.PURCHASED);
        assertEquals("player42", paid.getString("userid"));
        assertEquals("itemType", paid.getString("itemType"));
        JSONObject info = new JSONObject(paid.getString("jsonPurchaseInfo"));
        assertEquals("pay.gem", info.getString("productId"));
        assertEquals(paid.getString("token"), info.getString("purchaseToken"));
        // A null user id gives an entry with no userid field.
        assertFalse(pay("pay.anonymous", null, BillingResponseCode.OK, PurchaseState.PURCHASED).has("userid"));

        // pay.gem is still owned, so the repeat buy sends only the ITEM_ALREADY_OWNED failure.
        pay("pay.gem", "player42", BillingResponseCode.OK, PurchaseState.PURCHASED);
        assertEquals(List.of(message("Shop", "purchasebackFail", "ITEM_ALREADY_OWNED")), sent());
        pay("pay.unpaid", "player42", BillingResponseCode.USER_CANCELED, 0);
        assertEquals(List.of(message("Shop", "purchasebackFail", "USER_CANCELED")), sent());
        pay("pay.broken", "player42", BillingResponseCode.DEVELOPER_ERROR, 0);
        assertEquals(List.of(message("Shop", "purchasebackFail", "DEVELOPER_ERROR")), sent());

        ShadowLog.clear();
        // A product never offered gives no product details, and nothing at all is expected to be
        // sent.
        activity.pay("pay.not-offered", "player42");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent().isEmpty());
    }

    @Test
    public void handlePurchaseConsumesAnOwnedTokenOnly() throws Exception {
        String token = pay("consume.gem", "u3", BillingResponseCode.OK, PurchaseState.PURCHASED).getString("token");
        ShadowLog.clear();
        // consumeback is expected without idling the looper, because the store answers a consume
        // within the call.
        activity.handlePurchase(token);
        assertEquals(List.of(message("Shop", "consumeback", "successful")), sent());
        activity.init("");
        assertFalse(sent().toString().contains(token));

        ShadowLog.clear();
        // The token was consumed above, so the store finds it not owned and nothing is sent.
        activity.handlePurchase(token);
        assertTrue(sent().isEmpty());
    }
}
