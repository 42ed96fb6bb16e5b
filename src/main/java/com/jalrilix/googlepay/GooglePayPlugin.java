/*
 * Connects a Lua game layer to Google Play in-app billing, using IabHelper for store calls and
 * GooglePayBridge to send each outcome back to Lua. A host calls onCreate or playStoreInit to
 * build and set up the helper, then loadProductList, makePurchase and consumePurchase, and
 * forwards activity results through onActivityResult. Store calls are asynchronous: every listener
 * checks that the helper still exists, then reports either a JSON string or a plain status word to
 * Lua. The listeners share one retry counter, the requested SKU list, the last queried inventory
 * and the SKU being bought.
 */
package com.jalrilix.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.googlepayutil.IabHelper;
import org.cocos2dx.googlepayutil.IabResult;
import org.cocos2dx.googlepayutil.Inventory;
import org.cocos2dx.googlepayutil.Purchase;
import org.cocos2dx.googlepayutil.SkuDetails;
import org.cocos2dx.lua.HeRummyActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayPlugin {

    /**
     * Request code passed to launchPurchaseFlow; the purchase result returns through
     * onActivityResult, which hands it to the helper.
     */
    static final int PAY_REQUEST = 987653214;
    
    private static final String TAG = "GooglePayPlugin";

    /**
     * onPurchase compares Purchase.getPurchaseState() with this value, and only this value counts
     * as a completed purchase.
     */
    private static final int PURCHASE_STATE_SUCCESS = 0;
    private final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
    private IabHelper helper;
    /**
     * One counter is shared by the setup, inventory and consume listeners, and each public entry
     * point resets it to 2. Each failure tests it with a postfix decrement: 2>0 retries and leaves
     * 1, 1>0 retries and leaves 0, 0>0 reports. That gives at most three attempts.
     */
    private int retryLimit = 2;
    /**
     * Set by loadProductList and stays null until then. Inventory retries and the fresh query in
     * consumePurchase reuse it.
     */
    private List<String> skusList = null;
    /**
     * The inventory from the last successful query. onPurchase and consumePurchase read it, and a
     * successful consume removes the consumed purchase from it.
     */
    private Inventory inventory = null;
    /**
     * Stored by makePurchase so that onPurchase can look up an existing purchase when the store
     * returns a failure with no Purchase.
     */
    private String purchasingSku = null;
    
    public GooglePayPlugin(){
        
    }    

    /**
     * Any previous helper is disposed before a new one is bound to this activity. Setup is not
     * started here: playStoreInit does that.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {        
        this.dispose();        
        helper = new IabHelper(activity, this.base64EncodedPublicKey);
        helper.enableDebugLogging(true, TAG);
    }    
    
    private IabHelper.OnIabSetupFinishedListener setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        
        @Override
        public void onIabSetupFinished(IabResult result) {
            
            Log.d(TAG, "setup finished, isSuccess:" + result.isSuccess() + " ,response:" + result.getResponse() + " , message:" + result.getMessage());
            // Lua receives the setup result only once, after success or after the shared retries
            // run out.
            if (result.isSuccess() == false && retryLimit-- > 0){
                helper.startSetup(setupFinishedListener);
            }
            else{
                GooglePayBridge.callLuaSetupCompleteCallbackMethod(result.isSuccess());
            }
        }
    };

    /**
     * When no helper exists, because it was never created or was disposed, one is built from the
     * HeRummyActivity context first. Both paths then reset the retry counter and start setup.
     */
    public void playStoreInit() {
        Log.d(TAG, "playStoreInit");
        if (helper != null) {
            retryLimit = 2;
            helper.startSetup(setupFinishedListener);          
        }
        else{
            this.dispose();
            helper = new IabHelper(HeRummyActivity.getContext(), this.base64EncodedPublicKey);
            helper.enableDebugLogging(true, TAG);
            retryLimit = 2;
            helper.startSetup(setupFinishedListener);
        }
    }
    
    IabHelper.QueryInventoryFinishedListener onLoadProductList = new IabHelper.QueryInventoryFinishedListener() {
        
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory tmpInventory) {
            
            Log.d(TAG, "onLoadProductList, helper == null:" + (helper == null) + " ,isFailure:" + result.isFailure() + " ,response:" + result.getResponse() + " ,message:" + result.getMessage());
            
            // A null helper means dispose ran while this query was pending, so the result is
            // dropped and Lua is not called.
            if (helper == null){
                return;
            }
            
            if (result.isFailure()){
                // Retries with the same SKU list until the shared counter runs out, then reports
                // "failed".
                if (retryLimit-- > 0){
                    helper.queryInventoryAsync(true, skusList, onLoadProductList);
                }
                else{
                    Log.e(TAG, "Failed to query inventory: " + result);
                    GooglePayBridge.callLuaLoadProductCompleteCallbackMethod("failed");                    
                }
            }
            else{
                Log.i(TAG, "Query inventory was successful.");
                // Cached so that later purchase fallbacks and consumes can find owned items
                // without another query.
                inventory = tmpInventory;
                
                JSONArray jsonArray = new JSONArray();
                if (skusList != null){
                    // For each requested SKU, its product details are added to the array, and SKUs
                    // without details are skipped. Any owned purchase for that SKU is sent to Lua
                    // at once through the purchase callback. Lua therefore gets these purchase
                    // callbacks before the product list arrives.
                    for (String sku: skusList){
                        SkuDetails skuDetail = inventory.getSkuDetails(sku);
                        if (skuDetail != null){
                            JSONObject object = new JSONObject();
                            try {
                                object.put("description", skuDetail.getDescription());
                                object.put("price", skuDetail.getPrice());
                                object.put("sku", skuDetail.getSku());
                                object.put("title", skuDetail.getTitle());
                                object.put("type", skuDetail.getType());
                                jsonArray.put(object);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                        else{
                            Log.d(TAG, "sku detail not found -> " + sku);
                        }
                        
                        Purchase purchaseInfo = inventory.getPurchase(sku);
                        if (purchaseInfo != null){
                            Log.d(TAG, "found purchased item -> " + purchaseInfo.toString());
                            JSONObject object = new JSONObject();
                            try {
                                object.put("purchaseTime", purchaseInfo.getPurchaseTime());
                                object.put("developerPayload", purchaseInfo.getDeveloperPayload());
                                object.put("itemType", purchaseInfo.getItemType());
                                object.put("orderId", purchaseInfo.getOrderId());
                                object.put("originalJson", purchaseInfo.getOriginalJson());
                                object.put("packageName", purchaseInfo.getPackageName());
                                object.put("signature", purchaseInfo.getSignature());
                                object.put("sku", purchaseInfo.getSku());
                                object.put("token", purchaseInfo.getToken());
                                object.put("purchaseState", purchaseInfo.getPurchaseState());
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }    
                            GooglePayBridge.callLuaPurchaseCompleteCallbackMethod(object.toString());
                        }
                    }
                }
                
                // If skusList is null or no SKU has details, Lua receives "[]".
                String resultValue = jsonArray.toString();
                Log.d(TAG, "query products return -> " + resultValue);
                GooglePayBridge.callLuaLoadProductCompleteCallbackMethod(resultValue);
            }
        }
        
    };

    /**
     * Does nothing while no helper exists. Arrays.asList gives a fixed-size list backed by the
     * passed array.
     */
    public void loadProductList(String[] skuList) {
        if (helper != null) {            
            retryLimit = 2;
            this.skusList = Arrays.asList(skuList);
            helper.queryInventoryAsync(true, this.skusList, onLoadProductList);
        }
    }
    
    private IabHelper.OnIabPurchaseFinishedListener onPurchase = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.i(TAG, "onPurchase finish, result:" + result + " , purchase:" + info);
            
            if (helper == null){
                return;
            }
            
            if (result.isFailure()) {
                // The store can report failure without a Purchase, so the cached inventory is
                // checked for the SKU that was being bought.
                if (info == null && inventory != null){
                    info = inventory.getPurchase(purchasingSku);
                }
                
                // In this case the owned purchase is reported to Lua as purchase JSON rather than
                // as a failure. Lua tells outcomes apart by the payload: a JSON object string,
                // "canceled" or "failed".
                if (result.getResponse() == 7 && info != null){
                    // sku already purchased                    
                    JSONObject object = new JSONObject();
                    try {
                        object.put("purchaseTime", info.getPurchaseTime());
                        object.put("developerPayload", info.getDeveloperPayload());
                        object.put("itemType", info.getItemType());
                        object.put("orderId", info.getOrderId());
                        object.put("originalJson", info.getOriginalJson());
                        object.put("packageName", info.getPackageName());
                        object.put("signature", info.getSignature());
                        object.put("sku", info.getSku());
                        object.put("token", info.getToken());
                        object.put("purchaseState", info.getPurchaseState());
                        GooglePayBridge.callLuaPurchaseCompleteCallbackMethod(object.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }    
                    return;
                }   
                
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED){
                    // purchase flow cancelled
                    GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("canceled");
                }                         
                else {
                    GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("failed");
                }
            }
            else if (info.getPurchaseState() == PURCHASE_STATE_SUCCESS) {
                Log.i(TAG,"Purchase is success");                
                
                JSONObject object = new JSONObject();
                try {
                    object.put("purchaseTime", info.getPurchaseTime());
                    object.put("developerPayload", info.getDeveloperPayload());
                    object.put("itemType", info.getItemType());
                    object.put("orderId", info.getOrderId());
                    object.put("originalJson", info.getOriginalJson());
                    object.put("packageName", info.getPackageName());
                    object.put("signature", info.getSignature());
                    object.put("sku", info.getSku());
                    object.put("token", info.getToken());
                    object.put("purchaseState", info.getPurchaseState());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                GooglePayBridge.callLuaPurchaseCompleteCallbackMethod(object.toString());
            }
            else{
                Log.i(TAG, "purchase status is " + info.getPurchaseState());
                GooglePayBridge.callLuaPurchaseCompleteCallbackMethod("failed");
            }
        }
        
    };
    
    /**
     * Does not reset the retry counter, because purchases are never retried. The SKU is remembered
     * for the fallback lookup in onPurchase.
     */
    public void makePurchase(String sku, String extraData) {
        if (helper != null) {
            helper.launchPurchaseFlow(HeRummyActivity.getContext(), sku, PAY_REQUEST, onPurchase, extraData);
            purchasingSku = sku;
        }
    }
    
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i(TAG, "onConsumeFinished, helper:" + (helper == null) + " ,Purchase:" + purchase + " ,result:" + result);
            
            if (helper == null) {
                return;
            }
            
            // Erasing the purchase from the cache means a later consumePurchase for the same SKU
            // will not find it cached and will query the store again.
            if (result.isSuccess()) {
                Log.i(TAG, "onConsumeFinished success");                
                inventory.erasePurchase(purchase.getSku());
                GooglePayBridge.callLuaConsumeCompleteCallbackMethod("success, sku=" + purchase.getSku());
            } else {
                Log.e(TAG, "onConsumeFinished error, retryLimit=" + retryLimit);
                // Consumes the same Purchase again until the shared counter is used up, then
                // reports "failed" with the SKU.
                if (retryLimit-- > 0) {
                    helper.consumeAsync(purchase, consumeFinishedListener);
                } else {
                    GooglePayBridge.callLuaConsumeCompleteCallbackMethod("failed, sku=" + purchase.getSku());
                }
            }
        }
        
    };

    /**
     * Uses the cached purchase when there is one. Otherwise it re-queries the store, and a SKU
     * with no purchase is reported as a successful consume because nothing is left to consume. If
     * the query throws, purchase stays null and "failed" is reported. If consumeAsync throws
     * IllegalStateException, the error is only logged and Lua gets no callback.
     */
    public void consumePurchase(String sku) {
        if (helper != null) {
            retryLimit = 2;
            Purchase purchase = null;

            if (inventory != null && inventory.hasPurchase(sku)) {
                purchase = inventory.getPurchase(sku);
            } else {
                try {
                    // Called without a listener, so the returned inventory is used directly on
                    // this thread and replaces the cache.
                    inventory = helper.queryInventory(true, skusList);
                    purchase = inventory.getPurchase(sku);
                    // nothing left to consume for this sku
                    if (purchase == null) {                        
                        GooglePayBridge.callLuaConsumeCompleteCallbackMethod("success, sku=" + sku);
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            
            if (purchase != null){
                try{
                    helper.consumeAsync(purchase, consumeFinishedListener);
                }catch(IllegalStateException e){
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            else{
                GooglePayBridge.callLuaConsumeCompleteCallbackMethod("failed, sku=" + sku);
            }
        }
    }

    /**
     * The helper needs this result to finish a launched purchase flow and reach onPurchase. With
     * no helper, the result is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode:" + requestCode + " , resultCode:" + resultCode + " , data:" + data);
        if (helper != null){
            helper.handleActivityResult(requestCode, resultCode, data);
        }
        else{
            Log.d(TAG, "onActivityResult, helper is null");
        }
    }
    
    /**
     * After this call every listener returns early and every public method except playStoreInit
     * does nothing, until onCreate or playStoreInit builds a new helper.
     */
    public void dispose(){
        if (helper != null){
            helper.dispose();
        }
        helper = null;
    }

}
