/*
 * Drives the ad bridge the way the Lua side would, by registering callback handles for full-screen
 * ads and checking which values reach each handle. Each test sets up the networks through a JSON
 * init string whose vunglepubOpen and applovinOpen flags choose which ones are on. It then
 * preloads and plays an ad and waits for the playable and end reports. Some tests switch fill off
 * for both networks, and it is restored after each test. The AppLovin tests follow the started
 * interstitial activity by hand, pausing and resuming the game around it.
 */
package com.jalrilix.adplayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.applovin.adview.AppLovinInterstitialActivity;
import com.applovin.sdk.AppLovinSdk;
import com.jalrilix.herummy.R;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.GameTestBase;
import org.cocos2dx.lua.HeRummyActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AdplayersBridgeTest extends GameTestBase {

    /**
     * Callback handles registered before each test; the assertions read what was delivered to each
     * of them.
     */
    private int playableHandle;
    private int isPlayableHandle;
    private int endHandle;

    @Before
    public void callbacks() {
        playableHandle = newHandle();
        isPlayableHandle = newHandle();
        endHandle = newHandle();
        // Registered in @Before so every test can assert on exactly what each handle received,
        // including a handle that must stay empty.
        AdplayersBridge.setOnFullAdPlayableCallback(playableHandle);
        AdplayersBridge.setIsFullAdPlayableCallback(isPlayableHandle);
        AdplayersBridge.setPlayFullAdEndCallback(endHandle);
    }

    @After
    public void fillBack() {
        // Restores fill that some tests switch off; the SDK instances outlive one test, so without
        // this a later test could find no ad.
        VunglePub.getInstance().setFill(true);
        AppLovinSdk.getInstance(activity).setFill(true);
    }

    @Test
    public void initTurnsOnTheEnabledNetworks() {
        init(1, 0);
        AdplayersBridge.isFullAdPlayable();
        assertEquals("1", awaitLua(isPlayableHandle));

        // A truncated JSON string; after it the playable query must report 0, read as the second
        // value because the first came from the earlier query.
        AdplayersBridge.initAdplayers("{\"uid\":\"player-1\",\"vunglepubOpen\":");
        AdplayersBridge.isFullAdPlayable();
        assertEquals("0", awaitLua(isPlayableHandle, 2).get(1));
    }

    @Test
    public void playVungleAd() {
        init(1, 0);
        AdplayersBridge.preLoadFullAd();
        awaitLua(playableHandle);
        AdplayersBridge.playFullAd();
        assertEquals("1", awaitLua(endHandle));

        // Clearing the plug-in's listeners before a second round checks that a fresh preload still
        // reaches the playable and end callbacks, leaving two values of 1 on the end handle.
        HeRummyActivity.getVunglepubPlugin().clearEventListeners();
        AdplayersBridge.preLoadFullAd();
        awaitLua(playableHandle, 2);
        AdplayersBridge.playFullAd();
        assertEquals(List.of("1", "1"), awaitLua(endHandle, 2));
    }

    @Test
    public void playAppLovinAdOnTheInterstitialScreen() {
        AppLovinInterstitialActivity screen = showAppLovinAdWhileTheGameIsPaused();
        View ad = labelled(screen, "Ad");
        View skip = labelled(screen, "Skip");
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Taps one pixel inside the ad's bottom-left corner so the touch lands on the ad and not
        // on Skip; a click is logged and the screen must stay open.
        tap(screen, ad, 1, ad.getHeight() - 1);
        assertTrue(ShadowLog.getLogsForTag("AppLovinInterstitialActivity").stream()
                .anyMatch(log -> log.msg.equals("ad clicked")));
        assertFalse(screen.isFinishing());
        tap(screen, skip, skip.getWidth() / 2, skip.getHeight() / 2);
        assertTrue(screen.isFinishing());
        // The game was paused when the interstitial came up, and the end report of 1 is awaited
        // only after it resumes.
        controller.resume();
        assertEquals("1", awaitLua(endHandle));
        // The extra wait proves the end is reported once and not again later.
        settle(50);
        assertEquals(List.of("1"), Cocos2dxLuaJavaBridge.getReceived(endHandle));
    }

    @Test
    public void backClosesTheAppLovinScreen() {
        AppLovinInterstitialActivity screen = showAppLovinAdWhileTheGameIsPaused();
        // Both down and up are sent because a back press is a full key stroke.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        controller.resume();
        assertEquals("1", awaitLua(endHandle));
        settle(50);
        assertEquals(List.of("1"), Cocos2dxLuaJavaBridge.getReceived(endHandle));
    }

    @Test
    public void playWithoutAnyAdTellsLuaNo() {
        // With neither network able to fill, preload never reports playable, so play must answer 0
        // and the playable handle stays empty.
        VunglePub.getInstance().setFill(false);
        AppLovinSdk.getInstance(activity).setFill(false);
        init(1, 1);
        AdplayersBridge.preLoadFullAd();
        settle(300);
        AdplayersBridge.playFullAd();
        assertEquals("0", awaitLua(endHandle));
        assertTrue(Cocos2dxLuaJavaBridge.getReceived(playableHandle).isEmpty());
    }

    @Test
    public void nativeAdIsShownClosedAndTracked() {
        init(0, 1);
        settle(200);
        AdplayersBridge.showNativeAd();
        settle(100);
        Dialog before = ShadowDialog.getLatestDialog();
        // Showing before any preload must not put up a visible native dialog; the latest dialog
        // may be null or another kind.
        assertFalse(before instanceof ApplovinNativeDialog && before.isShowing());

        AdplayersBridge.preLoadNativeAd();
        settle(100);
        AdplayersBridge.showNativeAd();
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new dialog instance must appear, with its media image loaded as a bitmap and an
        // impression logged.
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.applovin_media_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertTrue(ShadowLog.getLogsForTag("ApplovinNativePlugin").stream()
                .anyMatch(log -> log.msg.equals("Impression Tracked!")));

        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Builds the init JSON from the two flags; e.g. init(1, 0) sends
     * {"uid":"player-1","vunglepubOpen":1,"applovinOpen":0}, then settles so the networks can
     * start.
     */
    private static void init(int vunglepubOpen, int applovinOpen) {
        AdplayersBridge.initAdplayers("{\"uid\":\"player-1\",\"vunglepubOpen\":" + vunglepubOpen
                + ",\"applovinOpen\":" + applovinOpen + "}");
        settle(200);
    }

    /** Plays an AppLovin ad with Vungle out of fill; the game pauses as the screen comes up. */
    private AppLovinInterstitialActivity showAppLovinAdWhileTheGameIsPaused() {
        // Vungle is emptied so AppLovin is the network that plays, and the started intent must
        // name the interstitial activity.
        VunglePub.getInstance().setFill(false);
        init(1, 1);
        AdplayersBridge.preLoadFullAd();
        awaitLua(playableHandle);
        AdplayersBridge.playFullAd();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppLovinInterstitialActivity.class.getName(), started.getComponent().getClassName());
        // Pauses the game before building the ad activity, as Android would when a new activity
        // covers it.
        controller.pause();
        AppLovinInterstitialActivity screen = Robolectric.buildActivity(AppLovinInterstitialActivity.class, started)
                .setup().get();
        settle(50);
        return screen;
    }

    /**
     * Finds the view whose text matches the label; none or more than one fails the test, so labels
     * must stay unique on the screen.
     */
    private static View labelled(AppLovinInterstitialActivity screen, String label) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** A finger down and up at a point of the view, dispatched to the screen's window. */
    private static void tap(AppLovinInterstitialActivity screen, View view, int x, int y) {
        // Window coordinates are the view's window position plus the offset; a view at (100, 200)
        // tapped at (1, 49) gets events at (101, 249).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
        settle(10);
    }
}
