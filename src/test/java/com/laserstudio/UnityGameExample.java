package com.laserstudio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.belvaren.mkhx.googleplaybilling.MainActivity;
import com.example.u3d.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches the app and this plays the game's scripts, calling the plug-ins as
 * Unity does. Run it with `mvn -B test -Dtest=UnityGameExample`; the log, with each
 * UnitySendMessage line, goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void playTheGame() {
        ShadowLog.stream = System.out;
        BillingClient.offerProduct("gems_100");
        Robolectric.buildActivity(MainActivity.class).setup();

        MainActivity shop = MainActivity.current;
        shop.registerMessageReceiver("ShopManager");
        shop.init("");
        shop.pay("gems_100", "player-1001");
        shadowOf(Looper.getMainLooper()).idle();
        shop.handlePurchase("token-from-an-earlier-purchaseback");

        AndroidUtils utils = new AndroidUtils();
        utils.initAppUpdateData(shop, "Update Downloading Installing OK Cancel");
        System.out.println("asset bundles: " + AndroidUtils.getAssetBundleList(shop));
        System.out.println("process: " + AndroidUtils.getAppProcessName(shop));

        com.example.u3d.MainActivity game = Robolectric.buildActivity(com.example.u3d.MainActivity.class).setup().get();
        System.out.println("mac: " + game.getMacAddress());
        System.out.println("device id: " + game.getDeviceId_2());
        System.out.println("phone: " + game.getPhoneNumber());
    }
}
