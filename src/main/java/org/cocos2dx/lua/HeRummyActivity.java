/*
 * Creates the plug-ins in onCreate and publishes them, along with itself, through static fields
 * read by the static getters, so those getters return null until the first onCreate. Life-cycle
 * calls are forwarded to the plug-ins, and onResume and onPause also set Cocos2dxActivityUtil's
 * resumed flag, which runs or holds work queued for a resumed activity. Battery changes,
 * accelerometer shakes and permission results are pushed to Lua through LuaCallManager.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrilix.adplayers.ApplovinPlugin;
import com.jalrilix.adplayers.VunglepubPlugin;
import com.jalrilix.apk.OperatingApkPlugin;
import com.jalrilix.common.Cocos2dxActivityUtil;
import com.jalrilix.facebook.FacebookPlugin;
import com.jalrilix.gcm.GcmPlugin;
import com.jalrilix.googlepay.GooglePayPlugin;
import com.jalrilix.webview.WebViewPlugin;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's main activity: it makes the plug-ins that the Lua bridges reach through the static
 * getters and hands the activity's life on to them.
 */
public class HeRummyActivity extends Cocos2dxActivity {

    private static final String TAG = "HeRummyActivity";

    /** Permission request type that getDeviceId asks for. */
    static final int PERMISSION_READ_PHONE_STATE = 2;
    /** A shake is an acceleration above this many times gravity. */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;

    /**
     * Set in onCreate and never cleared in this class, so it refers to the most recently created
     * activity.
     */
    private static HeRummyActivity instance = null;
    /**
     * The last battery level as a percentage of the system's scale, written by batteryReceiver and
     * readable by other code.
     */
    public static int bLevel = 0;

    private static VunglepubPlugin vunglepubPlugin = null;
    private static ApplovinPlugin applovinPlugin = null;
    private static OperatingApkPlugin operatingApkPlugin = null;
    private static FacebookPlugin facebookPlugin = null;
    private static GcmPlugin gcmPlugin = null;
    private static GooglePayPlugin googlePayPlugin = null;
    private static WebViewPlugin webViewPlugin = null;

    private SensorManager sensorManager = null;

    /**
     * Registered for the sticky ACTION_BATTERY_CHANGED broadcast, so it fires once with the
     * current state on registration and again on each change.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scales the raw level to a percentage; for example, level 45 on scale 50 gives
            // 45*100/50 = 90, and a non-positive scale passes the raw level through.
            bLevel = scale > 0 ? level * 100 / scale : level;
            LuaCallManager.callBatteryResult(bLevel);
        }
    };

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each axis is divided by standard gravity, so a phone at rest reads about 1 g
            // overall; only a magnitude above 2.5 g is reported to Lua as a shake.
            float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
            float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
            float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
            if (Math.sqrt(gX * gX + gY * gY + gZ * gZ) > SHAKE_THRESHOLD_GRAVITY) {
                LuaCallManager.callshakeResult("1");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static HeRummyActivity getContext() {
        return instance;
    }

    /**
     * Needs onCreate to have run, since it uses instance as the context.
     */
    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static VunglepubPlugin getVunglepubPlugin() {
        return vunglepubPlugin;
    }

    public static ApplovinPlugin getApplovinPluginObj() {
        return applovinPlugin;
    }

    public static OperatingApkPlugin getOperatingApkPlugin() {
        return operatingApkPlugin;
    }

    public static FacebookPlugin getFacebook() {
        return facebookPlugin;
    }

    public static GcmPlugin getGcmPlugin() {
        return gcmPlugin;
    }

    public static GooglePayPlugin getGooglePay() {
        return googlePayPlugin;
    }

    public static WebViewPlugin getWebViewPlugin() {
        return webViewPlugin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Log.d(TAG, "onCreate");

        // All plug-ins are created before any is given the activity, and only facebookPlugin and
        // googlePayPlugin get an onCreate call.
        vunglepubPlugin = new VunglepubPlugin();
        applovinPlugin = new ApplovinPlugin();
        operatingApkPlugin = new OperatingApkPlugin();
        facebookPlugin = new FacebookPlugin();
        gcmPlugin = new GcmPlugin();
        googlePayPlugin = new GooglePayPlugin();
        webViewPlugin = new WebViewPlugin();

        facebookPlugin.onCreate(savedInstanceState, this);
        googlePayPlugin.onCreate(this, savedInstanceState);

        // Paired with unregisterReceiver in onDestroy, so battery updates flow for the whole life
        // of the activity, paused or not.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Asks the system for the permission of this type. Returns 1 when it is already granted, 0
     * when the request was made (its result reaches Lua through onRequestPermissionsResult) and
     * -1 for an unknown type.
     */
    public int onRequirePermiss(int type) {
        Log.d(TAG, "onRequirePermiss, type=" + type);
        // Only READ_PHONE_STATE (type 2) is handled, and the type doubles as the request code
        // passed to requestPermissions.
        if (type != PERMISSION_READ_PHONE_STATE) {
            return -1;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, type);
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as denied; the result
        // goes to Lua whatever the request code.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        LuaCallManager.callPermissionResult(granted ? 1 : 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs any work held by runOnResumed right here, before the plug-ins' onResume calls.
        Cocos2dxActivityUtil.setResumed(true);
        facebookPlugin.onResume();
        vunglepubPlugin.onResume();
        applovinPlugin.onResume();
        // The listener is registered on each resume and dropped on each pause, so shakes are
        // reported only while the activity is resumed; a device without an accelerometer never
        // reports one.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, runOnResumed holds its work until the next onResume.
        Cocos2dxActivityUtil.setResumed(false);
        sensorManager.unregisterListener(shakeListener);
        facebookPlugin.onPause();
        vunglepubPlugin.onPause();
        applovinPlugin.onPause();
    }

    @Override
    protected void onDestroy() {
        // The plug-ins are torn down and the receiver is unregistered before super.onDestroy runs.
        vunglepubPlugin.onDestroy();
        applovinPlugin.onDestroy();
        facebookPlugin.onDestroy();
        googlePayPlugin.dispose();
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to both plug-ins in turn, whatever its request code.
        super.onActivityResult(requestCode, resultCode, data);
        facebookPlugin.onActivityResult(requestCode, resultCode, data);
        googlePayPlugin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only facebookPlugin saves state; onCreate hands savedInstanceState to it and to
        // googlePayPlugin.
        super.onSaveInstanceState(outState);
        facebookPlugin.onSaveInstanceState(outState);
    }
}
