/*
 * Parses one entry of the store's details list into final strings; any key absent from the JSON
 * becomes an empty string, and only text that is not a JSON object throws.
 */
package org.cocos2dx.googlepayutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.optString("productId");
        type = object.optString("type");
        // The price is kept as the text the store sends; it is not parsed into a number.
        price = object.optString("price");
        title = object.optString("title");
        description = object.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
