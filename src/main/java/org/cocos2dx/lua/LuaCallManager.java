/*
 * Static entry points that Lua code calls through the Cocos2d-x Lua bridge, and which push results
 * back to Lua. For permission requests, shake, battery and install-attribution data, Lua registers
 * a function id, and Java later delivers a string to that function on the GL thread once the
 * activity is resumed. Each id field uses -1 for "no function", and replacing an id releases the
 * old Lua function. The rest of the file gives direct answers to Lua: emulator checks, device and
 * app identifiers, the push id carried in the launch intent, the storage path and exiting the
 * process.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCallManager {

    private static final String TAG = LuaCallManager.class.getSimpleName();

    // 请求权限往大厅界面回调
    private static int permissionCallbackId = -1;
    /**
     * Returns whatever the activity's permission request reports for the given type; the granted
     * or denied outcome arrives later through callPermissionResult.
     */
    public static int requirePermission(int type) {
        return HeRummyActivity.getContext().onRequirePermiss(type);
    }
    /**
     * Releases the previously registered Lua function before storing the new id, so only one
     * function is held at a time.
     */
    public static void setPermissionCall(final int callId) {
        if (permissionCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(permissionCallbackId);
            permissionCallbackId = -1;
        }
        permissionCallbackId = callId;
    }
    /**
     * Does nothing when no function is registered; the int result reaches Lua as its decimal
     * string, for example 1 becomes "1".
     */
    public static void  callPermissionResult(final int result){
       if (permissionCallbackId == -1) {
           return;
       }
       // Delivery is deferred twice: first until the activity is resumed, then onto the GL thread
       // where Lua runs.
       Cocos2dxActivityUtil.runOnResumed(new Runnable() {
           @Override
           public void run() {
               Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                   @Override
                   public void run() {
                       // The id is read when this task runs, not when the result was posted, so a
                       // function registered in between receives the result.
                       Cocos2dxLuaJavaBridge.callLuaFunctionWithString(permissionCallbackId,String.valueOf(result));
                   }
               });
           }
       });

    }


    // 监听摇晃
    private static int shakeCallbackId = -1;
    /**
     * Gate for shake events: 1 after openShake, 0 after closeShake, and results are dropped while
     * it is 0.
     */
    private static int isOpenShake = 0;
    public static void setShakeCall(int callId) {
        if (shakeCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(shakeCallbackId);
            shakeCallbackId = -1;
        }
        shakeCallbackId = callId;
    }
    public static void openShake() {
        isOpenShake = 1;
    }
    public static void closeShake() {
        isOpenShake = 0;
    }
    /**
     * Forwards only when a function is registered and shake listening is open; both checks happen
     * before anything is posted.
     */
    public static void callshakeResult(final String result){
        if (shakeCallbackId == -1) {
            return;
        }
        if (isOpenShake == 0) {
            return;
        }
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(shakeCallbackId,result);
                    }
                });
            }
        });

    }
    // 获取电池信息
    private static int batteryCallbackId = -1;
    /**
     * Same replace-and-release rule as the permission callback.
     */
    public static void setBatteryCallbackId(int callId) {
        if (batteryCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(batteryCallbackId);
            batteryCallbackId = -1;
        }
        batteryCallbackId = callId;
    }
    /**
     * Pushes a battery level to Lua as a decimal string, for example 57 becomes "57".
     */
    public static void callBatteryResult(final int bLevel){
        if (batteryCallbackId == -1) {
            return;
        }
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(batteryCallbackId, String.valueOf(bLevel));
                    }
                });
            }
        });

    }
    /**
     * Polling alternative to the callback: returns the level last stored on the activity.
     */
    public static int getBatteryLevel() {
        return HeRummyActivity.bLevel;
    }

    //模拟器检测
    public static int checkSimulator(){
        // Returns 1 on the first check that matches and 0 when none match; the light sensor check
        // always returns false, so only the first two checks can produce 1.
        if (notHasBlueTooth()) {
            Log.d(TAG, "notHasBlueTooth");
            return 1;
        }
        if (isFeatures()) {
            Log.d(TAG, "isFeatures");
            return 1;
        }
        if(notHasLightSensorManager())
        {
            Log.d(TAG, "notHasLightSensorManager");
            return 1;
        }
        return 0;
    }
    public static Boolean notHasBlueTooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {// 设备不具有蓝牙功能
            return true;
        }
        // An adapter that reports an empty or null name is treated the same as having no
        // Bluetooth.
        if (TextUtils.isEmpty(bluetoothAdapter.getName())) {
            return true;
        }
        return false;
    }
    /**
     * True if any build property matches a known emulator or test-build pattern; the first two
     * fingerprint checks differ, one is case sensitive and the others lowercase the fingerprint
     * first.
     */
    public static Boolean isFeatures() {
        return  Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                ;
    }
    public static Boolean notHasLightSensorManager() {
        return false;
    }

    // APP-DEVICE
    public static String getMacAddress() {
        // Returns "" on any failure, including a null address from getConnectionInfo, which makes
        // the equals call throw into the outer catch.
        Log.d(TAG, "getMacAddress");
        String macStr = "";
        try{
            WifiManager wifiManager = (WifiManager)HeRummyActivity.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            macStr = wInfo.getMacAddress();
            // When the Wi-Fi service reports this fixed placeholder, the address is rebuilt from
            // the network interface list instead.
            if (macStr.equals("02:00:00:00:00:00")) {
                // placeholder address: read the hardware address of wlan0 instead
                try {
                    List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface nif : all) {
                        // The loop does not stop at the first match, so the last interface named
                        // wlan0, compared ignoring case, supplies the address.
                        if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            return "";
                        }

                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits plus a colon; a byte of
                            // -85 prints as "AB", since Formatter treats a negative Byte as
                            // unsigned.
                            res1.append(String.format("%02X:", b));
                        }

                        // Drops the trailing colon, so six bytes give the 17-character form
                        // "AA:BB:CC:DD:EE:FF".
                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        macStr = res1.toString();
                    }
                } catch (Exception ex) {
                }
            };

            // If the interface lookup throws, the empty catch above leaves the placeholder address
            // in macStr and it is returned as is.
            return macStr;
        }
        catch(Exception e){
            return "";
        }
    }
    public static String getDeviceId() {
        Log.d(TAG, "getDeviceId");
        try{
            TelephonyManager telephonyManager = (TelephonyManager) Cocos2dxHelper.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE, this starts a permission request and returns the marker
            // "unOpen", which Lua can tell apart from "" (no id or an error).
            if (ActivityCompat.checkSelfPermission(HeRummyActivity.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                HeRummyActivity.getContext().onRequirePermiss(HeRummyActivity.PERMISSION_READ_PHONE_STATE);
                return "unOpen";
            }
            String deviceid = telephonyManager.getDeviceId();
            if(deviceid == null)
                return "";
            Log.d("getDeviceId", deviceid);
            return deviceid;
        }
        catch(Exception e){
            return "";
        }
    }
    public static String getDeviceModel() {
        return Build.MODEL;
    }
    public static String getDeviceBrand() {
        return Build.BRAND;
    }
    /**
     * Throws if the package manager cannot find this app's own package; callers must handle the
     * exception.
     */
    public static String getVersion()
            throws Exception {
        PackageManager manager = HeRummyActivity.getContext().getPackageManager();

        PackageInfo info = manager.getPackageInfo(
                HeRummyActivity.getContext().getPackageName(), 0);

        return info.versionName;
    }
    public static String getVersionCode()
            throws Exception {
        PackageManager manager = HeRummyActivity.getContext().getPackageManager();

        PackageInfo info = manager.getPackageInfo(
                HeRummyActivity.getContext().getPackageName(), 0);

        return String.valueOf(info.versionCode);
    }
    /**
     * Reads the push id extra from the intent that launched the activity, or "0" when the activity
     * or the extra is absent.
     */
    public static String getGcmPushId()
            throws Exception {
        String pushId = null;
        HeRummyActivity activity = HeRummyActivity.getContext();
        if (activity != null) {
            pushId = activity.getIntent().getStringExtra("gcm_pushId");
        }

        Log.d(TAG, "getGcmPushId, pushId:" + pushId);
        return pushId == null ? "0" : pushId;
    }
    public static void cleanGcmPushId() {
        Log.d(TAG, "cleanGcmPushId");
        HeRummyActivity activity = HeRummyActivity.getContext();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }

        // Overwrites the extra with an int; getStringExtra then finds a non-String value and
        // returns null, so getGcmPushId reports "0" afterwards.
        intent.putExtra("gcm_pushId", 0);
    }
    public static String getStoreageDirectory() {
        return Environment.getExternalStorageDirectory().toString();
    }
    /**
     * Ends the whole process immediately with status 0, skipping the normal activity lifecycle.
     */
    public static void exitApp() {
        System.exit(0);
    }

    // AppFlyer
    private static int appFlyerCallbackId = -1;
    /**
     * Attribution values cached by setAppFlyerData so they can be replayed when Lua registers its
     * function later.
     */
    private static String af_status = "";
    private static String media_source = "";
    /**
     * Releases any registered attribution function and stores the flag under "appsFlyer"; commit
     * writes synchronously on the calling thread.
     */
    public static void initAppFlyer(int isOk) {
        Log.d(TAG, "initAppFlyer, isOk = " + isOk);
        if (appFlyerCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(appFlyerCallbackId);
            appFlyerCallbackId = -1;
        }
        SharedPreferences.Editor editor = HeRummyActivity.getSharedPreferences().edit();
        editor.putInt("appsFlyer",isOk);
        editor.commit();
    }
    public static void setAppFlyerCall(int callId) {
        if (appFlyerCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(appFlyerCallbackId);
            appFlyerCallbackId = -1;
        }
        appFlyerCallbackId = callId;
        Log.d(TAG, "setAppFlyerCall, status = " + af_status + ", media = " + media_source);
        // An empty status means no attribution data has arrived yet; setAppFlyerData will deliver
        // it once it does.
        if (af_status == null || af_status.isEmpty()) {
            return;
        }
        // Maps a null source to "", because JSONObject.put with a null value removes the key
        // instead of writing it.
        if (media_source == null) {
            media_source = "";
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("af_status", af_status);
            obj.put("media_source", media_source);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Whichever runs second, this method or setAppFlyerData, sends the JSON, so Lua gets the
        // data regardless of call order.
        callAppFlyerResult(obj.toString());
    }
    public static void callAppFlyerResult(final String objStr) {
        if (appFlyerCallbackId == -1) {
            return;
        }
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(appFlyerCallbackId, objStr);
                    }
                });
            }
        });

    }
    /**
     * Caches both values first so a later setAppFlyerCall can replay them, then sends at once only
     * if a function is already registered.
     */
    public static void setAppFlyerData(final String status, final String source) {
        af_status = status;
        media_source = source;
        Log.d(TAG, "setAppFlyerData, appFlyerCallbackId = " + appFlyerCallbackId);
        // Unlike setAppFlyerCall, a null source is not replaced here, so the JSON sent below lacks
        // the media_source key in that case.
        if (appFlyerCallbackId == -1) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("af_status", af_status);
            obj.put("media_source", media_source);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        callAppFlyerResult(obj.toString());
    }

}
