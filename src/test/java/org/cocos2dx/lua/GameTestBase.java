package org.cocos2dx.lua;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.function.Supplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts HeRummyActivity as Android would and stands for the game's Lua side: it hands out
 * function handles and waits for what the bridges deliver to them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    /**
     * Static, so handles keep rising across all tests in one run, and a later test never reads
     * strings that an earlier test's handle received.
     */
    private static int nextHandle = 1000;

    protected ActivityController<HeRummyActivity> controller;
    protected HeRummyActivity activity;

    @Before
    public void startGame() {
        // setup() takes the activity through create, start and resume, so each test begins with a
        // resumed game.
        controller = Robolectric.buildActivity(HeRummyActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopGame() {
        // Some tests destroy the activity themselves; it is then left as it is.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** A Lua function handle that no other call has used. */
    protected static int newHandle() {
        return nextHandle++;
    }

    /** Runs the main thread's queue, delayed work included, while background threads work. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs the queue at least once, even when millis is 0.
        do {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            sleep();
        } while (System.currentTimeMillis() < end);
        // One more pass after the deadline, so work posted during the last sleep also runs.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /** Waits until the Lua function behind the handle has received count strings. */
    protected static List<String> awaitLua(final int handle, final int count) {
        return await(() -> {
            List<String> received = Cocos2dxLuaJavaBridge.getReceived(handle);
            // Null means keep waiting; once count is reached, the whole list is given, which may
            // hold more than count.
            return received.size() >= count ? received : null;
        }, () -> "Lua handle " + handle + " received only " + Cocos2dxLuaJavaBridge.getReceived(handle));
    }

    /**
     * Runs the main thread's queue, delayed work included, while background threads work, until
     * the probe gives a value; fails after ten seconds.
     */
    protected static <T> T await(Supplier<T> probe, Supplier<String> failure) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            // The deadline is checked after the probe, so a value that arrives right at ten
            // seconds still counts. fail throws, which ends the loop.
            if (System.currentTimeMillis() > deadline) {
                fail(failure.get());
            }
            sleep();
        }
    }

    /** The one string the Lua function behind the handle received. */
    protected static String awaitLua(int handle) {
        // Waits for at least one string and gives the first; any later strings are ignored.
        return awaitLua(handle, 1).get(0);
    }

    /** Waits until the game has launched the purchase screen, and gives its request. */
    protected ShadowActivity.IntentSenderRequest awaitPurchaseScreen() {
        return await(() -> shadowOf(activity).getLastIntentSenderRequest(), () -> "no purchase screen was launched");
    }

    private static void sleep() {
        try {
            // Short sleeps give background threads time between passes over the main queue.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the caller's loop goes on regardless.
            Thread.currentThread().interrupt();
        }
    }
}
