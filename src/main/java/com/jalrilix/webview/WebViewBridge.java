/*
 * Static entry points that pass show, small-show and remove requests for the web view to the
 * activity's plugin, each posted to the UI thread through Cocos2dxActivityUtil. A call does
 * nothing when the activity has no plugin. The plugin is fetched again inside each posted
 * Runnable, not captured.
 */
package com.jalrilix.webview;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lua.HeRummyActivity;

public class WebViewBridge {
	private static final String TAG = "WebViewBridge";
	public static void showWebView(final String url) {
		Log.d(TAG, "showWebView");
		if(HeRummyActivity.getWebViewPlugin() != null) {
			Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					HeRummyActivity.getWebViewPlugin().showWebView(url);
				}
			});
		}
	}
	
	
	/**
	 * param is logged in full and passed on unchanged.
	 */
	public static void showSmallWebView(final String param){
		Log.d(TAG, "showSmallWebView, param:"+param);
		if(HeRummyActivity.getWebViewPlugin() != null) {
			Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					HeRummyActivity.getWebViewPlugin().showSmallWebView(param);
				}
			});
		}
	}
	
	public static void delWebView(){
		Log.d(TAG, "delWebView");
		if(HeRummyActivity.getWebViewPlugin() != null) {
			Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					HeRummyActivity.getWebViewPlugin().delWebView();
				}
			});
		}
	}
}
