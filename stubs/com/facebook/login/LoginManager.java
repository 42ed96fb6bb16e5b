/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt here). Login signs
 * in one local account: a new token for that account's user id, valid for sixty days, becomes the
 * current token and the registered callback gets the result on the main thread. A test's own call
 * may make the next login cancel or fail.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {

    public static final String ACCOUNT_USER_ID = "100000000000001";
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager instance = new LoginManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback = null;
    private FacebookException nextError = null;
    private boolean cancelNext = false;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** A test's own call: the next login is cancelled by the user, or fails with this error. */
    public void setNextLoginOutcome(boolean cancel, FacebookException error) {
        cancelNext = cancel;
        nextError = error;
    }

    /**
     * The activity and permissions are ignored; the SDK shows a login screen and the token lists
     * the granted permissions.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final boolean cancel = cancelNext;
        final FacebookException error = nextError;
        cancelNext = false;
        nextError = null;
        final FacebookCallback<LoginResult> target = callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (cancel) {
                    target.onCancel();
                } else if (error != null) {
                    target.onError(error);
                } else {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                            ACCOUNT_USER_ID, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
                    AccessToken.setCurrentAccessToken(token);
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * The SDK also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
