/*
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt here). The current
 * token is the one the stand-in login made, until logout clears it.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken currentAccessToken = null;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Memory only; the Facebook SDK also persists the token across restarts.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + "}";
    }
}
