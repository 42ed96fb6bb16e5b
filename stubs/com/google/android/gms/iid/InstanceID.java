/*
 * Stand-in for Google's instance-ID service, which push registration asks for a token. No Google
 * server is reached: a token is made for this app instance, sender and scope, kept in the app's
 * private preferences, and handed out again on each call while that storage lasts.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String STORE = "com.google.android.gms.iid.store";

    /** Cleared by a test's own call to stand for Google's server being out of reach. */
    private static boolean serviceAvailable = true;

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    private String getId() {
        String id = store.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        if (!serviceAvailable) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            // Made and kept locally, unlike the real service, which obtains tokens from Google's
            // server; extras are ignored.
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, token).commit();
        }
        return token;
    }
}
