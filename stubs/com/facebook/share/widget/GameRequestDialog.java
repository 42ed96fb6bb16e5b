/*
 * Stand-in for the Facebook SDK's game request dialog (a sign-in service, not rebuilt here): the
 * request is recorded in the stand-in graph with the content's data and recipients, and the
 * recipients are reported on the main thread.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {

    /**
     * Unlike the SDK's result, this has no request id.
     */
    public static final class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FacebookCallback<Result> callback = null;

    public GameRequestDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        final FacebookCallback<Result> target = callback;
        final List<String> recipients = content.getRecipients();
        GraphRequest.addAppRequest(content.getData(), recipients);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onSuccess(new Result(recipients));
                }
            }
        });
    }
}
