/*
 * Runs on the IntentService worker thread: it asks InstanceID for a GCM-scoped registration token
 * for the sender id in the app's string resources, then hands Lua the outcome through GcmBridge,
 * which is the token on success or a failure flag with null.
 */
package org.cocos2dx.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jalrilix.gcm.GcmBridge;
import com.jalrilix.herummy.R;

/**
 * Gets this app instance's GCM registration token for the app's sender id and hands it to Lua.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // This call blocks until the token arrives, and onHandleIntent runs off the main
            // thread; any exception it throws lands in the catch below.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.d(TAG, "GCM Registration Token: " + token);
            GcmBridge.callGcmTokenResult(true, token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            GcmBridge.callGcmTokenResult(false, null);
        }
    }
}
