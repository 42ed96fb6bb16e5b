package org.cocos2dx.lua;

import com.android.vending.billing.IInAppBillingService;
import com.jalrilix.adplayers.AdplayersBridge;
import com.jalrilix.facebook.FacebookBridge;
import com.jalrilix.googlepay.GooglePayBridge;

import org.junit.Test;

/**
 * Starts the game's Android side as Android would and, standing for the game's Lua scripts, makes
 * a few bridge calls, printing what each Lua function handle receives. Not a test: the README's
 * start command runs it alone.
 */
public class Start extends GameTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("HeRummyActivity started, version " + LuaCallManager.getVersion()
                + " (" + LuaCallManager.getVersionCode() + ") on " + LuaCallManager.getDeviceBrand()
                + " " + LuaCallManager.getDeviceModel());

        int setup = newHandle();
        int products = newHandle();
        // No reset here; putProduct replaces an entry by sku, so repeated runs do not add
        // duplicates.
        IInAppBillingService.Store.INSTANCE.putProduct("gems_100", "inapp", "$0.99", "100 gems", "A bag of gems");
        GooglePayBridge.setSetupCompleteCallback(setup);
        GooglePayBridge.setLoadProductCompleteCallback(products);
        GooglePayBridge.playStoreInit();
        System.out.println("Lua playStoreInit -> " + awaitLua(setup));
        // unknown_sku is not in the catalogue, so the billing store leaves it out of the details.
        GooglePayBridge.loadProductList("gems_100,unknown_sku");
        System.out.println("Lua loadProductList -> " + awaitLua(products));

        int adReady = newHandle();
        AdplayersBridge.setOnFullAdPlayableCallback(adReady);
        AdplayersBridge.initAdplayers("{\"uid\":\"player-1\",\"vunglepubOpen\":1,\"applovinOpen\":1}");
        AdplayersBridge.preLoadFullAd();
        // The quotes make an empty answer visible in the printout.
        System.out.println("Lua preLoadFullAd -> \"" + awaitLua(adReady) + "\"");

        int login = newHandle();
        FacebookBridge.setLoginCallback(login);
        // No logOut first, unlike the Facebook test, so the result depends on any stored session.
        FacebookBridge.loginFacebook();
        System.out.println("Lua loginFacebook -> " + awaitLua(login));
    }
}
