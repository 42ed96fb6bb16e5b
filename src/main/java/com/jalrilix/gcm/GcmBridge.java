/*
 * Relays push-registration work between Lua and Java. Lua stores a callback handle with
 * setGcmTokenCallback, then triggers startRegisterService, which passes registration to the
 * activity's GCM plugin on a background thread. The outcome comes back through callGcmTokenResult
 * as a JSON string sent to the stored Lua function.
 */
package com.jalrilix.gcm;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.HeRummyActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmBridge {
    private static final String TAG = "GcmBridge";

    /**
     * Lua function handle for the token result; -1 means none is held.
     */
    private static int gcmTokenCallbackId = -1;

    /**
     * Any handle already held is released first, so replacing it frees the old Lua reference; the
     * new value is stored as given, even -1.
     */
    public static void setGcmTokenCallback(int nHandler) {
        if (gcmTokenCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(gcmTokenCallbackId);
            gcmTokenCallbackId = -1;
        }
        gcmTokenCallbackId = nHandler;
    }

    public static void startRegisterService() {
        Log.d(TAG, "startRegisterService");
        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                HeRummyActivity.getGcmPlugin().startRegisterService();
            }
        });
    }

    /**
     * The result goes through runOnResumed, then onto the GL thread, where Lua may be called. For
     * example, isSuccess false with a null regToken gives {"success":false}, since org.json drops
     * a key put with null.
     */
    public static void callGcmTokenResult(final boolean isSuccess, final String regToken) {

        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("success", isSuccess);
                            jsonObject.put("token", regToken);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(gcmTokenCallbackId, jsonObject.toString());
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                });
            }
        });
    }
}
