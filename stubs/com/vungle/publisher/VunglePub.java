/*
 * Stand-in for the Vungle SDK (an ad service, not rebuilt here). Once initialised it has a
 * placeholder ad to play, unless a test's own call takes the fill away. Events reach the listeners
 * set on the main thread, as the SDK delivers them.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {

    private static final String TAG = "VunglePub";
    private static final VunglePub instance = new VunglePub();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private boolean initialized = false;
    private boolean hasFill = true;

    public static VunglePub getInstance() {
        return instance;
    }

    public boolean init(Context context, String appId) {
        Log.d(TAG, "init, appId=" + appId);
        initialized = true;
        return true;
    }

    /** A test's own call: false leaves the network with no ad to give. */
    public void setFill(boolean fill) {
        hasFill = fill;
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
        if (!initialized) {
            return;
        }
        final boolean playable = isAdPlayable();
        for (final EventListener listener : eventListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdPlayableChanged(playable);
                }
            });
        }
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public boolean isAdPlayable() {
        return initialized && hasFill;
    }

    public void playAd(AdConfig adConfig) {
        final boolean playable = isAdPlayable();
        for (final EventListener listener : new ArrayList<EventListener>(listeners)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!playable) {
                        listener.onAdUnavailable("No cached ad");
                        return;
                    }
                    // No video plays, adConfig is ignored and onVideoView never fires: start and a
                    // completed, unclicked end follow at once.
                    listener.onAdStart();
                    listener.onAdEnd(true, false);
                }
            });
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
