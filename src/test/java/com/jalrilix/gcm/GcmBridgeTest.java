/*
 * Checks that starting GCM registration launches the registration service, and that its outcome
 * reaches Lua as JSON with a success flag and a token only on success. A test can make the
 * instance ID service unavailable, and it is switched back on after each test. Because the bridge
 * only starts the service, the test finds the started intent and runs the service itself.
 */
package com.jalrilix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import org.cocos2dx.gcm.RegistrationIntentService;
import org.cocos2dx.lua.GameTestBase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GcmBridgeTest extends GameTestBase {

    @After
    public void serverBack() {
        InstanceID.setServiceAvailable(true);
    }

    @Test
    public void registrationDeliversTheTokenToLua() throws Exception {
        int handle = newHandle();
        GcmBridge.setGcmTokenCallback(handle);
        GcmBridge.startRegisterService();
        runStartedService();
        JSONObject result = new JSONObject(awaitLua(handle));
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getString("token").isEmpty());
    }

    @Test
    public void failedTokenRequestReportsNoSuccess() throws Exception {
        InstanceID.setServiceAvailable(false);
        int handle = newHandle();
        GcmBridge.setGcmTokenCallback(handle);
        GcmBridge.startRegisterService();
        runStartedService();
        JSONObject result = new JSONObject(awaitLua(handle));
        assertFalse(result.getBoolean("success"));
        // On failure the JSON must carry no token key at all, not an empty one.
        assertFalse(result.has("token"));
    }

    /** Runs the service that the plug-in started, as Android would, once the plug-in has sent it. */
    private void runStartedService() {
        // Waits until a service has been started, then checks it is the registration service and
        // runs its create and start command with flags 0 and start id 1.
        Intent intent = await(() -> shadowOf(activity.getApplication()).getNextStartedService(),
                () -> "the plug-in started no service");
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
    }
}
