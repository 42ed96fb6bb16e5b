/*
 * Billing stand-in for Google Play's in-app billing service (version 3 of its interface). No Play
 * Store runs here: Stub.asInterface hands back the stand-in store, whatever binder it gets. The
 * store supports billing, knows the products that the caller standing for the Play console put in
 * its catalogue, and answers unpaid: its purchase screen never completes a payment, nothing is
 * owned unless a test's own call sets it, and consuming removes what is owned.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            return Store.INSTANCE;
        }
    }

    final class Store implements IInAppBillingService {

        public static final Store INSTANCE = new Store();

        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_UNAVAILABLE = 4;
        private static final int RESULT_DEVELOPER_ERROR = 5;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /** sku to its details JSON, as the Play console lists them. */
        private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
        /** sku to {purchase JSON, signature} for what the user owns. */
        private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

        private Store() {
        }

        /** The caller standing for the Play console: empties the catalogue and what is owned. */
        public synchronized void reset() {
            catalogue.clear();
            owned.clear();
        }

        /** The caller standing for the Play console: lists a product in the catalogue. */
        public synchronized void putProduct(String sku, String type, String price, String title, String description) {
            try {
                catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type)
                        .put("price", price).put("title", title).put("description", description));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /** A test's own call: the user owns this sku, with Play's purchase JSON and its signature. */
        public synchronized void setOwned(String sku, String purchaseData, String signature) {
            owned.put(sku, new String[]{purchaseData, signature});
        }

        @Override
        public IBinder asBinder() {
            // Returns null, where a service proxy from Play returns its binder.
            return null;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            boolean known = "inapp".equals(type) || "subs".equals(type);
            return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                JSONObject product = catalogue.get(sku);
                if (product != null && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (!catalogue.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            if (owned.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0,
                    purchaseScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (Map.Entry<String, String[]> entry : owned.entrySet()) {
                JSONObject product = catalogue.get(entry.getKey());
                if (product == null || type.equals(product.optString("type"))) {
                    skus.add(entry.getKey());
                    data.add(entry.getValue()[0]);
                    signatures.add(entry.getValue()[1]);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String[]> entry : owned.entrySet()) {
                String token;
                try {
                    JSONObject purchase = new JSONObject(entry.getValue()[0]);
                    // Play matches the purchaseToken field; this stub tries a token field first,
                    // falls back to purchaseToken, and skips purchase JSON that does not parse.
                    token = purchase.optString("token", purchase.optString("purchaseToken"));
                } catch (JSONException e) {
                    continue;
                }
                if (token.equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
