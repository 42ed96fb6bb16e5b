/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): initialising it needs
 * nothing kept.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
