/*
 * Starts the push-registration service only when Google Play services report as available on the
 * device. startRegisterService asks checkPlayServices first and, if it passes, launches
 * RegistrationIntentService with an explicit Intent built on the activity's context.
 */
package com.jalrilix.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.cocos2dx.gcm.RegistrationIntentService;
import org.cocos2dx.lua.HeRummyActivity;

public class GcmPlugin {

    private static final String TAG = "GcmPlugin";

    public void startRegisterService() {
        Log.d(TAG, "start registerService");

        if (checkPlayServices()) {
            Intent intent = new Intent(HeRummyActivity.getContext(), RegistrationIntentService.class);
            HeRummyActivity.getContext().startService(intent);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code is logged as either
     * user-resolvable or unsupported and yields false, so no registration service is started.
     */
    private static boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(HeRummyActivity.getContext());
        Log.d(TAG, "checkPlayServices, resultCode=" + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.i(TAG, "this device is must upgrade");
            } else {
                Log.i(TAG, "This device is not supported");
            }
            return false;
        }
        return true;
    }
}
