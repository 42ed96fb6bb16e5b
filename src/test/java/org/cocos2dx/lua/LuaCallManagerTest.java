/*
 * Drives LuaCallManager's static calls against a running HeRummyActivity, acting as Lua. Some
 * tests set device state through Robolectric shadows (build fields, Bluetooth name, Wi-Fi,
 * telephony, launch intent) and check what the call returns. Others register a fresh handle, cause
 * an event (a permission result, a battery broadcast, an accelerometer reading, AppsFlyer data)
 * and wait until it arrives at that handle as a string. Using a new handle in each test keeps one
 * test's deliveries out of another's.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

public class LuaCallManagerTest extends GameTestBase {

    @Test
    public void permissionRequestResultReachesLua() {
        int handle = newHandle();
        LuaCallManager.setPermissionCall(handle);
        // requirePermission(2) answers 0 and asks for READ_PHONE_STATE; the request is read back
        // from the shadow activity so that its code and permissions can be replayed.
        assertEquals(0, LuaCallManager.requirePermission(2));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        // A denial and then a grant for the same request must both reach Lua, in order, as 0 then
        // 1, so each result is passed on, not only the latest.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("0", "1"), awaitLua(handle, 2));
    }

    @Test
    public void batteryChangeReachesLuaOnlyWithACallback() {
        int handle = newHandle();
        LuaCallManager.setBatteryCallbackId(handle);
        // With scale 100, a level of 42 reads as 42 whether it is passed on raw or as a percentage
        // (42 * 100 / 100).
        activity.sendBroadcast(batteryChanged(42));
        assertEquals("42", awaitLua(handle));
        assertEquals(42, LuaCallManager.getBatteryLevel());

        // A callback id of -1 turns delivery off, yet the stored level must still follow the later
        // broadcast to 17.
        LuaCallManager.setBatteryCallbackId(-1);
        activity.sendBroadcast(batteryChanged(17));
        settle(50);
        assertTrue(Cocos2dxLuaJavaBridge.getReceived(handle).isEmpty());
        assertEquals(17, LuaCallManager.getBatteryLevel());
    }

    @Test
    public void shakeReachesLuaOnlyWhileOpen() {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // The accelerometer is added before the pause and resume, so the activity resumes with the
        // sensor already present.
        controller.pause().resume();
        int handle = newHandle();
        LuaCallManager.setShakeCall(handle);

        LuaCallManager.openShake();
        // An x of 1 with gravity on z is a phone at rest and must not count; 30 counts as one
        // shake. Only one string may arrive, which the size check below confirms.
        shake(sensorManager, accelerometer, 1f);
        shake(sensorManager, accelerometer, 30f);
        assertEquals("1", awaitLua(handle));
        LuaCallManager.closeShake();
        // After closeShake the same strong reading must add nothing.
        shake(sensorManager, accelerometer, 30f);
        settle(50);
        assertEquals(1, Cocos2dxLuaJavaBridge.getReceived(handle).size());
    }

    @Test
    public void checkSimulatorFollowsBluetoothAndBuild() {
        // A release fingerprint together with a non-empty Bluetooth name counts as a real device,
        // giving 0.
        ShadowBuild.setFingerprint("google/raven/raven:14/UQ1A/1:user/release-keys");
        ShadowBuild.setModel("Pixel 6 Pro");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        ShadowBuild.setDevice("raven");
        ShadowBuild.setProduct("raven");
        BluetoothAdapter.getDefaultAdapter().setName("Pixel 6 Pro");
        assertEquals(0, LuaCallManager.checkSimulator());

        // A generic emulator fingerprint alone changes the answer to 1.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64a:14/UE1A/1:userdebug/dev-keys");
        assertEquals(1, LuaCallManager.checkSimulator());

        ShadowBuild.setFingerprint("google/raven/raven:14/UQ1A/1:user/release-keys");
        // With the release fingerprint back, an empty Bluetooth adapter name alone also gives 1.
        BluetoothAdapter.getDefaultAdapter().setName("");
        assertEquals(1, LuaCallManager.checkSimulator());
    }

    @Test
    public void deviceInfo() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("3C:5A:B4:01:02:03");
        // The Wi-Fi manager is taken from the application context, the one whose connection info
        // getMacAddress is expected to read.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        assertEquals("3C:5A:B4:01:02:03", LuaCallManager.getMacAddress());

        ShadowBuild.setModel("SM-G991B");
        ShadowBuild.setBrand("samsung");
        assertEquals("SM-G991B", LuaCallManager.getDeviceModel());
        assertEquals("samsung", LuaCallManager.getDeviceBrand());
        // Must equal the external storage directory's path as a string.
        assertEquals(Environment.getExternalStorageDirectory().toString(), LuaCallManager.getStoreageDirectory());
    }

    @Test
    public void deviceIdNeedsThePhonePermission() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setDeviceId("356938035643809");
        // With READ_PHONE_STATE denied, getDeviceId answers unOpen and asks for the permission
        // instead of reading the ID.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("unOpen", LuaCallManager.getDeviceId());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, the ID set on the telephony shadow comes back.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("356938035643809", LuaCallManager.getDeviceId());
    }

    @Test
    public void versionComesFromTheManifest() throws Exception {
        // The version code comes back as a string, like the version name.
        assertEquals("1.0", LuaCallManager.getVersion());
        assertEquals("1", LuaCallManager.getVersionCode());
    }

    @Test
    public void gcmPushIdFromTheLaunchIntent() throws Exception {
        // With no gcm_pushId extra in the activity's intent the answer is 0; cleanGcmPushId
        // returns it to 0 after one has been set.
        assertEquals("0", LuaCallManager.getGcmPushId());
        activity.setIntent(new Intent().putExtra("gcm_pushId", "push-77"));
        assertEquals("push-77", LuaCallManager.getGcmPushId());
        LuaCallManager.cleanGcmPushId();
        assertEquals("0", LuaCallManager.getGcmPushId());
    }

    @Test
    public void appsFlyerFlagIsStoredAndDataReachesLuaInEitherOrder() {
        LuaCallManager.initAppFlyer(1);
        // The default of -1 shows the appsFlyer key was really written to the activity's shared
        // preferences.
        assertEquals(1, HeRummyActivity.getSharedPreferences().getInt("appsFlyer", -1));

        int first = newHandle();
        // Data set before any callback exists is delivered as soon as a callback is registered.
        LuaCallManager.setAppFlyerData("Non-organic", "facebook");
        LuaCallManager.setAppFlyerCall(first);
        assertEquals("{\"af_status\":\"Non-organic\",\"media_source\":\"facebook\"}", awaitLua(first));

        int second = newHandle();
        // The new handle is expected to receive two strings, the second being the data set after
        // it was registered. An empty media_source stays an empty string in the JSON.
        LuaCallManager.setAppFlyerCall(second);
        LuaCallManager.setAppFlyerData("Organic", "");
        List<String> received = awaitLua(second, 2);
        assertEquals("{\"af_status\":\"Organic\",\"media_source\":\"\"}", received.get(1));
    }

    /**
     * Scale 100 makes the level extra read directly as a percentage.
     */
    private static Intent batteryChanged(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    /**
     * Sends one accelerometer event, with the given x and 9.8 on z, to every listener registered
     * with the shadow sensor manager.
     */
    private static void shake(SensorManager sensorManager, Sensor accelerometer, float x) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 0f, 9.8f}).build());
    }
}
