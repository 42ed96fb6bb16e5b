/*
 * Stand-in for the Facebook SDK's Graph request task (a sign-in service, not rebuilt here): it
 * answers the request off the calling thread and runs its callback on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphRequestAsyncTask {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final GraphRequest request;

    GraphRequestAsyncTask(GraphRequest request) {
        this.request = request;
    }

    GraphRequestAsyncTask execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = request.answer();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.complete(response);
                    }
                });
            }
        });
        return this;
    }
}
