/*
 * Parses the purchase JSON once in the constructor into final fields while keeping the exact
 * string and its signature as the store sent them. Keys missing from the JSON become empty strings
 * or zero rather than errors, since optString, optLong and optInt supply defaults; only text that
 * is not a JSON object makes the constructor throw.
 */
package org.cocos2dx.googlepayutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the signature made over that JSON.
 */
public class Purchase {
    private final String itemType;
    /**
     * This is the exact string the signature covers; re-serialising the parsed object need not
     * give the same bytes.
     */
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject object = new JSONObject(jsonPurchaseInfo);
        orderId = object.optString("orderId");
        packageName = object.optString("packageName");
        sku = object.optString("productId");
        purchaseTime = object.optLong("purchaseTime");
        purchaseState = object.optInt("purchaseState");
        developerPayload = object.optString("developerPayload");
        // The token is read from token, falling back to purchaseToken, and is empty when both keys
        // are missing.
        token = object.optString("token", object.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
