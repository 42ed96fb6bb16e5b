/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): it keeps the application
 * context that the SDK is initialised with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext = null;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
