/*
 * Checks the web view dialogs that the Lua side opens: a full dialog for a URL, and a small one
 * sized from a JSON string with url, scaleW and scaleH. Each test reads the latest dialog
 * Robolectric recorded. It then checks the loaded URL or the window's size and offset, and that
 * close, back and delWebView dismiss the dialog.
 */
package com.jalrilix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jalrilix.herummy.R;

import org.cocos2dx.lua.GameTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebViewBridgeTest extends GameTestBase {

    @Test
    public void showWebViewOpensTheUrlAndCloseDismissesIt() {
        WebViewBridge.showWebView("https://example.com/rules");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebViewDialog);
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.jWebView);
        assertEquals("https://example.com/rules", shadowOf(webView).getLastLoadedUrl());

        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheWebView() {
        WebViewBridge.showWebView("https://example.com/help");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back is sent straight to the dialog's key handler, which must dismiss it.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void smallWebViewIsCentredAtTheScaledSize() {
        WebViewBridge.showSmallWebView("{\"url\":\"https://example.com/news\",\"scaleW\":0.5,\"scaleH\":0.8}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Size is each display side times its scale, cut to an int, and the offset centres it; a
        // 480 by 800 display gives width 240, height 640, x 120 and y 80.
        int width = (int) (display.getWidth() * 0.5);
        int height = (int) (display.getHeight() * 0.8);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals(width, lp.width);
        assertEquals(height, lp.height);
        assertEquals((int) ((display.getWidth() - width) * 0.5), lp.x);
        assertEquals((int) ((display.getHeight() - height) * 0.5), lp.y);

        WebViewBridge.delWebView();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void smallWebViewWithoutScalesIsFullSize() {
        // Without scaleW and scaleH the window takes the full display size, as if both scales were
        // 1.
        WebViewBridge.showSmallWebView("{\"url\":\"https://example.com/news\"}");
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals(display.getWidth(), lp.width);
        assertEquals(display.getHeight(), lp.height);
    }

    @Test
    public void smallWebViewWithEmptyUrlOpensNothing() {
        WebViewBridge.showSmallWebView("{\"url\":\"https://example.com/a\",\"scaleW\":0.5,\"scaleH\":0.5}");
        Dialog previous = ShadowDialog.getLatestDialog();
        // An empty url opens no new dialog, yet the earlier small dialog must be closed.
        WebViewBridge.showSmallWebView("{\"url\":\"\",\"scaleW\":0.5,\"scaleH\":0.5}");
        assertSame(previous, ShadowDialog.getLatestDialog());
        assertFalse(previous.isShowing());
    }
}
