/*
 * Holds what one inventory query found in two maps keyed by sku, product details and owned
 * purchases, so each sku has at most one of each and a later add replaces an earlier one.
 * IabHelper fills it through the package-private adders.
 */
package org.cocos2dx.googlepayutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The product details and the owned purchases that one inventory query found.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    /**
     * Returns a fresh list, so callers can change it without touching the map.
     */
    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(purchaseMap.keySet());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
