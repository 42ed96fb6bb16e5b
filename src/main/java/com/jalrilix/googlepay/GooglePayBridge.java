/*
 * Lets Lua drive in-app billing and receive its results. Lua registers up to five function handles
 * through the setters, then calls playStoreInit, loadProductList, makePurchase or consumePurchase.
 * Each of these forwards to the activity's GooglePay object on a background thread and does
 * nothing when that object is null. Results come back through the package-private callLua methods.
 * Each one runs only if its handle is set, and it delivers a string through runOnResumed and then
 * the GL thread.
 */
package com.jalrilix.googlepay;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.HeRummyActivity;

public class GooglePayBridge {
    private static final String TAG = "GooglePayBridge";

    /**
     * Lua function handles, one per result kind; -1 marks an empty slot, and that is the value
     * each callLua method checks before it schedules anything.
     */
    private static int setupCompleteCallbackMethodId = -1;
    private static int loadProductCompleteCallbackMethodId = -1;
    private static int purchaseCompleteCallbackMethodId = -1;
    private static int deliveryMethodId = -1;
    private static int consumeCompleteCallbackMethodId = -1;


    /**
     * Releases the previous handle before storing, so each slot owns at most one Lua reference.
     * Passing -1 just clears the slot, which turns off that callback.
     */
    public static void setSetupCompleteCallback(int nHandler) {
        if (setupCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupCompleteCallbackMethodId);
            setupCompleteCallbackMethodId = -1;
        }
        if (nHandler != -1) {
            setupCompleteCallbackMethodId = nHandler;
        }
    }

    /**
     * Follows the same release-then-store rule, for product-list results.
     */
    public static void setLoadProductCompleteCallback(int nHandler) {
        if (loadProductCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loadProductCompleteCallbackMethodId);
            loadProductCompleteCallbackMethodId = -1;
        }
        if (nHandler != -1) {
            loadProductCompleteCallbackMethodId = nHandler;
        }
    }

    /**
     * Follows the same release-then-store rule, for purchase results.
     */
    public static void setPurchaseCompleteCallback(int nHandler) {
        if (purchaseCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(purchaseCompleteCallbackMethodId);
            purchaseCompleteCallbackMethodId = -1;
        }
        if (nHandler != -1) {
            purchaseCompleteCallbackMethodId = nHandler;
        }
    }

    /**
     * Follows the same release-then-store rule, for the delivery callback.
     */
    public static void setDelivery(int nHandler) {
        if (deliveryMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(deliveryMethodId);
            deliveryMethodId = -1;
        }
        if (nHandler != -1) {
            deliveryMethodId = nHandler;
        }
    }

    /**
     * Follows the same release-then-store rule, for consume results.
     */
    public static void setConsumeCompleteCallback(int nHandler) {
        if (consumeCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(consumeCompleteCallbackMethodId);
            consumeCompleteCallbackMethodId = -1;
        }

        if (nHandler != -1) {
            consumeCompleteCallbackMethodId = nHandler;
        }
    }

    /**
     * Setup runs on a background thread after a 50 ms delay rather than on the caller's thread.
     */
    public static void playStoreInit() {
        Log.d(TAG, "playStoreInit");

        if (HeRummyActivity.getGooglePay() != null) {
            Cocos2dxActivityUtil.runOnBGThreadDelay(new Runnable() {
                @Override
                public void run() {
                    HeRummyActivity.getGooglePay().playStoreInit();
                }
            }, 50);
        }
    }

    /**
     * Splits the comma-separated ids with String.split, so "a,b," yields ["a","b"] because
     * trailing empty strings are dropped, while "" yields one empty id. A null productList throws
     * here on the caller's thread.
     */
    public static void loadProductList(String productList) {
        Log.d(TAG, "loadProductList, productList:" + productList);
        if (HeRummyActivity.getGooglePay() != null) {
            final String[] skus = productList.split(",");
            Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
                @Override
                public void run() {
                    HeRummyActivity.getGooglePay().loadProductList(skus);
                }
            });
        }
    }

    /**
     * As with playStoreInit, the purchase is queued on a background thread with a 50 ms delay,
     * passing the sku and orderId through unchanged.
     */
    public static void makePurchase(final String sku, final String orderId) {
        Log.d(TAG, "makePurchase, sku:" + sku + " , orderId:" + orderId);

        if (HeRummyActivity.getGooglePay() != null) {
            Cocos2dxActivityUtil.runOnBGThreadDelay(new Runnable() {
                @Override
                public void run() {
                    HeRummyActivity.getGooglePay().makePurchase(sku, orderId);
                }
            }, 50);
        }
    }

    /**
     * Consumption is queued on a background thread without delay.
     */
    public static void consumePurchase(final String sku) {
        if (HeRummyActivity.getGooglePay() != null) {
            Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
                @Override
                public void run() {
                    HeRummyActivity.getGooglePay().consumePurchase(sku);
                }
            });
        }
    }

    /**
     * Sends the flag to Lua as the text "true" or "false". The handle is checked on the calling
     * thread but read again when the GL-thread task runs, so a setter call in between decides
     * which function receives it.
     */
    static void callLuaSetupCompleteCallbackMethod(final boolean isSupported) {
        Log.d(TAG, "callLuaSetupCompleteCallbackMethod, isSupported=" + isSupported);
        if (setupCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupCompleteCallbackMethodId, String.valueOf(isSupported));
                        }
                    });
                }
            });
        }
    }

    /**
     * Passes the products string to Lua exactly as received, with no parsing.
     */
    static void callLuaLoadProductCompleteCallbackMethod(final String products) {
        Log.d(TAG, "callLuaLoadProductCompleteCallbackMethod, products=" + products);
        if (loadProductCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loadProductCompleteCallbackMethodId, products);
                        }
                    });
                }
            });
        }
    }

    /**
     * Passes the purchase result string to Lua unchanged, scheduled the same way as the other
     * results.
     */
    static void callLuaPurchaseCompleteCallbackMethod(final String result) {
        Log.d(TAG, "callLuaPurchaseCompleteCallbackMethod, result=" + result);
        if (purchaseCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(purchaseCompleteCallbackMethodId, result);
                        }
                    });

                }
            });
        }
    }

    /**
     * Passes the delivery result to the Lua handle stored through setDelivery.
     */
    static void callLuaDeliveryMethod(final String result) {
        Log.d(TAG, "callLuaDeliveryMethod, result=" + result);
        if (deliveryMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(deliveryMethodId, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Passes the consume result to Lua unchanged, on the GL thread after runOnResumed.
     */
    static void callLuaConsumeCompleteCallbackMethod(final String result) {
        Log.d(TAG, "callLuaConsumeCompleteCallbackMethod, result=" + result);
        if (consumeCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(consumeCompleteCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }
}
