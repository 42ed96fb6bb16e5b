package com.jalrilix.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.HeRummyActivity;

/**
 * Moves work between the UI thread, the engine's GL thread and a background thread. Work for Lua
 * that arrives while the activity is paused is held until it resumes.
 */
public class Cocos2dxActivityUtil {

    /**
     * Posts to the main looper, so delayed UI work does not need the activity to exist yet.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so background tasks never overlap; tasks passed to execute run in the order
     * given.
     */
    private static final ScheduledExecutorService bgExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guarded by its own monitor, which also guards resumed.
     */
    private static final List<Runnable> pendingOnResumed = new ArrayList<Runnable>();
    private static boolean resumed = false;

    /**
     * Needs the activity from getContext, so it must not be called before onCreate.
     */
    public static void runOnUIThread(Runnable runnable) {
        HeRummyActivity.getContext().runOnUiThread(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public static void runOnGLThread(Runnable runnable) {
        HeRummyActivity.getContext().runOnGLThread(runnable);
    }

    /**
     * Waits on the UI handler, then hands the runnable to the GL thread; the delay is not measured
     * on the GL thread.
     */
    public static void runOnGLThreadDelay(final Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(runnable);
            }
        }, delayMillis);
    }

    public static void runOnBGThread(Runnable runnable) {
        bgExecutor.execute(runnable);
    }

    public static void runOnBGThreadDelay(Runnable runnable, long delayMillis) {
        bgExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs at once while the activity is resumed; otherwise the runnable waits for the next resume.
     */
    public static void runOnResumed(Runnable runnable) {
        synchronized (pendingOnResumed) {
            if (!resumed) {
                pendingOnResumed.add(runnable);
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        runnable.run();
    }

    /**
     * Called by the activity from onResume and onPause; a resume runs what was held meanwhile.
     */
    public static void setResumed(boolean isResumed) {
        List<Runnable> held;
        synchronized (pendingOnResumed) {
            resumed = isResumed;
            if (!isResumed) {
                return;
            }
            // Copied and cleared under the lock, then run outside it, so a held runnable that
            // calls runOnResumed runs at once instead of changing the list being walked.
            held = new ArrayList<Runnable>(pendingOnResumed);
            pendingOnResumed.clear();
        }
        for (Runnable runnable : held) {
            runnable.run();
        }
    }
}
