/*
 * Wraps the Play Store's billing service: startSetup binds it and stores the binder in service,
 * which every later call reads and fails without. Inventory queries and consumes run on one
 * background executor and post their listeners to the main looper. launchPurchaseFlow starts the
 * store's buy screen and keeps its request code and listener until handleActivityResult matches
 * the returning result. Each purchase is checked by verifyPurchase before it reaches a caller.
 * dispose unbinds and shuts the executor down, after which the asynchronous queries can no longer
 * be submitted.
 */
package org.cocos2dx.googlepayutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for one-time products. Every purchase
 * the store reports is verified against the app's public key, and one that fails is refused.
 * Asynchronous results come back on the main thread.
 */
public class IabHelper {

    /**
     * These are codes the store itself returns; IabResult treats only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * These are negative codes this helper makes up for failures on its own side, kept apart from
     * the store's codes above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The billing API version passed to each service call; setup asks isBillingSupported about
     * this version.
     */
    private static final int API_VERSION = 3;
    /**
     * Together, the bind action and the package make the bind intent explicit, so bindService
     * resolves only within the Play Store package.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, taken in the constructor; binding and unbinding both go through it,
     * and no activity is kept.
     */
    private final Context context;
    /**
     * The app's public key as Base64 of an X.509 key, decoded again on each verifyPurchase.
     */
    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queries and consumes run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    /**
     * Set only when setup succeeds and cleared on disconnect or dispose; it is volatile because
     * the executor thread reads it while the main thread writes it.
     */
    private volatile IInAppBillingService service = null;
    private ServiceConnection serviceConnection = null;
    /**
     * The request code and listener of the purchase flow in progress; handleActivityResult takes
     * the listener and clears it, so each flow is answered once.
     */
    private int requestCode = 0;
    private OnIabPurchaseFinishedListener purchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }

    /** Binds to the billing service and checks that it supports billing of one-time products. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Already set up: this reports success without binding again, still posting, so the
        // listener runs on the main thread after this call returns.
        if (service != null) {
            post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            });
            return;
        }
        logDebug("Starting in-app billing setup.");
        // The connection keeps the binder only if the service supports one-time products for API
        // version 3; otherwise it unbinds at once so no connection is left bound.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // isBillingSupported returns a store response code; 0 means supported, and any
                    // other code becomes a failed result carrying that code.
                    int response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (result.isSuccess()) {
                    service = billing;
                } else {
                    // serviceConnection is cleared as well, so a later dispose does not try to
                    // unbind this connection a second time.
                    context.unbindService(this);
                    serviceConnection = null;
                }
                // Called directly because ServiceConnection callbacks already run on the main
                // thread.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then report not set up; serviceConnection stays, so dispose still
                // unbinds.
                service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        // bindService returns false when nothing handles the intent, for example on a device
        // without the Play Store; the listener then gets billing unavailable (3).
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only if a connection is still held; clearing service below makes every later
        // call fail as not set up.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
        // Work already queued still runs, but new submissions to the executor are refused.
        executor.shutdown();
    }

    /**
     * Queries the owned purchases and, with querySkuDetails, the details of moreSkus and of the
     * owned items; a null list means the owned items alone.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // This reads the volatile field once so that all the calls below use the same binder. The
        // method blocks on service calls; queryInventoryAsync runs it on the executor.
        IInAppBillingService billing = service;
        if (billing == null) {
            throw new IabException(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        }
        // Owned purchases are queried first because querySkuDetails adds their skus to the details
        // query.
        Inventory inventory = new Inventory();
        try {
            queryPurchases(billing, inventory);
            if (querySkuDetails) {
                querySkuDetails(billing, inventory, moreSkus);
            }
        } catch (RemoteException e) {
            // Service and JSON errors become IabExceptions with the helper's own codes, so callers
            // catch one type.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        executor.execute(new Runnable() {
            public void run() {
                // The result starts as success and is replaced by the exception's result; on any
                // failure the inventory stays null, so listeners must check the result before
                // using it.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        });
    }

    /**
     * Asks the store for the purchase screen of this sku and starts it for a result with this
     * request code; the outcome arrives through handleActivityResult.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int reqCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        // Everything runs in a task posted to the main thread, so the listener is called later
        // even for immediate failures, and the buy screen is started from the main thread.
        post(new Runnable() {
            public void run() {
                IabResult failure;
                IInAppBillingService billing = service;
                if (billing == null) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
                    return;
                }
                try {
                    Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                            ITEM_TYPE_INAPP, extraData);
                    // getResponseCode treats a missing code as OK, so only an explicit non-zero
                    // code stops the flow here.
                    int response = getResponseCode(buyIntentBundle);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                        return;
                    }
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // These are stored before launching so that handleActivityResult can recognise
                    // the result, which arrives after this task has ended.
                    requestCode = reqCode;
                    purchaseListener = listener;
                    logDebug("Launching buy intent for " + sku + ". Request code: " + reqCode);
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), reqCode, new Intent(), 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
                } catch (RemoteException e) {
                    failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
                }
                // On a launch failure the listener is released, so a later result with the same
                // request code is not routed to it.
                purchaseListener = null;
                listener.onIabPurchaseFinished(failure, null);
            }
        });
    }

    /**
     * Handles the purchase screen's result. Returns false when the result does not belong to the
     * purchase flow that this helper launched.
     */
    public boolean handleActivityResult(int reqCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no flow is pending, return false so
        // the caller can hand them elsewhere.
        if (reqCode != requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before any callback, so each launched flow is answered once,
        // whatever branch follows.
        purchaseListener = null;

        // The checks run in this order: cancel (1), missing data, a result code other than OK, the
        // store's own response code, JSON parse, then signature.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
            return true;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase;
        try {
            // The data is parsed first so the sku can appear in the verification failure message;
            // a parse failure reports bad response (-1002).
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // Only a purchase whose signature checks out against the app's key reaches the listener as
        // a success.
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Unlike the other calls, a missing setup throws here at once instead of reaching the
        // listener.
        final IInAppBillingService billing = service;
        if (billing == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: consume");
        }
        executor.execute(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase is identified by its token; the response code alone decides
                    // success, and the message names the sku.
                    int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    private void queryPurchases(IInAppBillingService billing, Inventory inventory)
            throws RemoteException, JSONException, IabException {
        // Asks for the owned one-time purchases, passing null as the continuation token.
        Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are read in parallel, with entry i of one signing entry i of the other, so
        // a missing list or a length mismatch rejects the whole reply.
        if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        for (int i = 0; i < dataList.size(); i++) {
            // A single bad signature fails the whole query, so no partly verified inventory is
            // returned.
            if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
            }
            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
        }
    }

    private void querySkuDetails(IInAppBillingService billing, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // The skus to look up are the owned ones, then each of moreSkus not already present; for
        // example, owned [a] with moreSkus [a, b] queries [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask for, no service call is made and the inventory keeps no details.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error querying sku details.");
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with no details list.");
        }
        // Each entry is one product's JSON; a later entry with the same productId replaces an
        // earlier one in the inventory map.
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /** Checks the store's signature of the purchase data with the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // Missing purchase data, signature or key counts as unverified rather than throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
            Log.e(debugTag, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
            // The key is decoded from Base64 as an X.509 public key, and the signature is checked
            // as SHA-1 with RSA over the purchase JSON's bytes.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(debugTag, "Signature verification failed.");
        } catch (Exception e) {
            // Any decoding or crypto error, such as a malformed key or signature, yields false, so
            // an exception never lets a purchase through.
            Log.e(debugTag, "Purchase verification failed: " + e);
        }
        return false;
    }

    /**
     * Reads RESPONSE_CODE from the bundle. A null bundle or a missing code reads as OK (0), any
     * Number is narrowed to int, and any other type is a bad response (-1002).
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Every listener callback goes through here, so it runs on the main looper whichever thread
     * finished the work.
     */
    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
