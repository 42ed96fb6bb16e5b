/*
 * Stand-in for the Facebook SDK's share dialog (a sign-in service, not rebuilt here): sharing a
 * link with a signed-in account succeeds, and the callback runs on the main thread.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<Sharer.Result> callback = null;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    /**
     * Unlike the SDK's dialog, which opens a share screen the user may cancel, this stub shows
     * nothing and always reports success with a random post id.
     */
    public void show(final ShareLinkContent content) {
        final FacebookCallback<Sharer.Result> target = callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (content.getContentUrl() == null) {
                    target.onError(new FacebookException("Link content has no URL"));
                } else {
                    target.onSuccess(new Sharer.Result(UUID.randomUUID().toString()));
                }
            }
        });
    }
}
