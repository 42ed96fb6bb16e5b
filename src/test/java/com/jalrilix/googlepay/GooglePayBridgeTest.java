/*
 * Drives the Play billing bridge against the billing service's Store singleton, which holds two
 * products before each test. Setup must report true before any other call, so most tests begin
 * with setUp(). Purchases use a fixed record whose signature fails verification. Each path that
 * meets it, the purchase result, buying an owned item, consuming and listing, must answer failed.
 */
package com.jalrilix.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;

import org.cocos2dx.lua.GameTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class GooglePayBridgeTest extends GameTestBase {

    /**
     * Purchase record for gems with developer payload order-1, the order id one test passes to
     * makePurchase.
     */
    private static final String GEMS_PURCHASE = "{\"orderId\":\"GPA.1234\",\"packageName\":\"com.jalrilix.herummy\","
            + "\"productId\":\"gems\",\"purchaseTime\":1765500000000,\"purchaseState\":0,"
            + "\"developerPayload\":\"order-1\",\"purchaseToken\":\"token-gems-1\"}";
    /**
     * A signature the verification step does not accept.
     */
    private static final String UNVERIFIED_SIGNATURE = "c2lnbmVkIGJ5IG5vYm9keQ==";

    private final IInAppBillingService.Store store = IInAppBillingService.Store.INSTANCE;
    private int setupHandle;

    @Before
    public void catalogue() {
        // The store is a shared singleton, so it is reset each time to keep owned items from one
        // test out of the next.
        store.reset();
        store.putProduct("gems", "inapp", "$0.99", "Gems", "A bag of gems");
        store.putProduct("chips", "inapp", "$4.99", "Chips", "A stack of chips");
        setupHandle = newHandle();
        GooglePayBridge.setSetupCompleteCallback(setupHandle);
    }

    @Test
    public void failedSetupIsRetriedThenReported() {
        // Binding to the billing service is refused, so setup fails; three setup-finished log
        // lines must appear before false reaches Lua.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        ShadowLog.clear();
        GooglePayBridge.playStoreInit();
        assertEquals("false", awaitLua(setupHandle));
        assertEquals(3, ShadowLog.getLogsForTag("GooglePayPlugin").stream()
                .filter(log -> log.msg.startsWith("setup finished")).count());
    }

    @Test
    public void loadProductListGivesTheCatalogueDetails() throws Exception {
        setUp();
        int handle = newHandle();
        GooglePayBridge.setLoadProductCompleteCallback(handle);
        // Unknown skus are dropped and the rest come back in the requested order, chips before
        // gems; a list of only unknown skus gives [].
        GooglePayBridge.loadProductList("chips,unknown,gems");
        JSONArray products = new JSONArray(awaitLua(handle));
        assertEquals(2, products.length());
        JSONObject chips = products.getJSONObject(0);
        assertEquals("chips", chips.getString("sku"));
        assertEquals("$4.99", chips.getString("price"));
        assertEquals("Chips", chips.getString("title"));
        assertEquals("A stack of chips", chips.getString("description"));
        assertEquals("inapp", chips.getString("type"));
        assertEquals("gems", products.getJSONObject(1).getString("sku"));

        GooglePayBridge.loadProductList("unknown");
        assertEquals("[]", awaitLua(handle, 2).get(1));
    }

    @Test
    public void purchaseScreenIsLaunchedAndAnUnverifiedPurchaseIsRefused() {
        setUp();
        int handle = newHandle();
        GooglePayBridge.setPurchaseCompleteCallback(handle);
        GooglePayBridge.makePurchase("gems", "order-1");
        ShadowActivity.IntentSenderRequest request = awaitPurchaseScreen();
        assertEquals(GooglePayPlugin.PAY_REQUEST, request.requestCode);

        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", GEMS_PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", UNVERIFIED_SIGNATURE);
        ShadowLog.clear();
        // Response code 0 with the unverified record is delivered as the result of the purchase
        // request, which must log one verification failure and report failed.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        assertEquals("failed", awaitLua(handle));
        assertEquals(1, ShadowLog.getLogsForTag("GooglePayPlugin").stream()
                .filter(log -> log.msg.startsWith("Purchase verification failed")).count());
    }

    @Test
    public void buyingAnOwnedItemFailsWithoutAVerifiedPurchase() {
        store.setOwned("gems", GEMS_PURCHASE, UNVERIFIED_SIGNATURE);
        setUp();
        int handle = newHandle();
        GooglePayBridge.setPurchaseCompleteCallback(handle);
        GooglePayBridge.makePurchase("gems", "order-2");
        assertEquals("failed", awaitLua(handle));
        // With the item already owned, no purchase screen may be launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void consumeWithNothingOwnedSucceeds() {
        setUp();
        int handle = newHandle();
        GooglePayBridge.setConsumeCompleteCallback(handle);
        GooglePayBridge.consumePurchase("gems");
        // Consuming an item that isn't owned still reports success with its sku.
        assertEquals("success, sku=gems", awaitLua(handle));
    }

    @Test
    public void unverifiedOwnedItemIsNeitherConsumedNorListed() {
        store.setOwned("gems", GEMS_PURCHASE, UNVERIFIED_SIGNATURE);
        setUp();
        int consume = newHandle();
        GooglePayBridge.setConsumeCompleteCallback(consume);
        GooglePayBridge.consumePurchase("gems");
        // The owned but unverified item must make both consume and the product list fail.
        assertEquals("failed, sku=gems", awaitLua(consume));

        int products = newHandle();
        GooglePayBridge.setLoadProductCompleteCallback(products);
        GooglePayBridge.loadProductList("gems");
        assertEquals("failed", awaitLua(products));
    }

    private void setUp() {
        GooglePayBridge.playStoreInit();
        assertEquals("true", awaitLua(setupHandle));
    }
}
