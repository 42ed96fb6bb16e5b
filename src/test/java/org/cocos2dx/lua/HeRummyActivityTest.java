/*
 * Tests how HeRummyActivity's lifecycle steers what reaches Lua. A permission result that arrives
 * while the activity is paused must be held until it resumes. An activity result must reach the
 * Google Play purchase flow. Destroying the activity must stop all later deliveries to the
 * Facebook bridge's handles.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.login.LoginManager;
import com.jalrilix.facebook.FacebookBridge;
import com.jalrilix.googlepay.GooglePayBridge;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;

public class HeRummyActivityTest extends GameTestBase {

    @Test
    public void resultsWhilePausedWaitForResume() {
        int handle = newHandle();
        LuaCallManager.setPermissionCall(handle);
        controller.pause();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // settle runs queued and delayed main-thread work for 50 ms, so an empty list here means
        // the result is being held, not just running late.
        settle(50);
        assertTrue(Cocos2dxLuaJavaBridge.getReceived(handle).isEmpty());

        controller.resume();
        assertEquals("1", awaitLua(handle));
    }

    @Test
    public void activityResultReachesThePurchaseFlow() {
        // The billing store is one shared instance, so it is emptied before the single product
        // this test buys is listed.
        IInAppBillingService.Store.INSTANCE.reset();
        IInAppBillingService.Store.INSTANCE.putProduct("gems", "inapp", "$0.99", "Gems", "A bag of gems");
        int setup = newHandle();
        int purchase = newHandle();
        GooglePayBridge.setSetupCompleteCallback(setup);
        GooglePayBridge.setPurchaseCompleteCallback(purchase);
        GooglePayBridge.playStoreInit();
        assertEquals("true", awaitLua(setup));

        GooglePayBridge.makePurchase("gems", "order-1");
        // Waiting for the launched purchase screen makes sure the purchase is under way before its
        // result is delivered.
        awaitPurchaseScreen();
        // A canceled result with no data intent is expected to reach the purchase callback as the
        // string canceled.
        controller.get().onActivityResult(987653214, Activity.RESULT_CANCELED, null);
        assertEquals("canceled", awaitLua(purchase));
    }

    @Test
    public void destroyReleasesTheFacebookHandles() {
        int[] handles = {newHandle(), newHandle(), newHandle(), newHandle(), newHandle()};
        FacebookBridge.setLoginCallback(handles[0]);
        FacebookBridge.setInviteFriendCallback(handles[1]);
        FacebookBridge.setSendInviteCallback(handles[2]);
        FacebookBridge.setShareFeedCallback(handles[3]);
        FacebookBridge.setGetRequestIdCallback(handles[4]);
        // Logging out first starts each run from the same logged-out state before the login call.
        LoginManager.getInstance().logOut();
        FacebookBridge.loginFacebook();
        awaitLua(handles[0]);
        FacebookBridge.shareFeed("https://example.com/game");
        awaitLua(handles[3]);
        // Each handle is sent a string directly first, so the empty lists checked after destroy
        // can only mean the handles were released, not that nothing ever arrived.
        for (int handle : handles) {
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handle, "seen");
        }

        controller.pause().stop().destroy();
        settle(50);
        for (int handle : handles) {
            assertTrue(Cocos2dxLuaJavaBridge.getReceived(handle).isEmpty());
        }
    }
}
