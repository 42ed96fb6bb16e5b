/*
 * Keeps at most one web view dialog at a time on the activity's context: each show call dismisses
 * and replaces the earlier dialog, and delWebView dismisses it and forgets it. The small variant
 * takes a JSON string holding a URL plus width and height scales. It sizes the dialog's window
 * from those scales and centres it on the display.
 */
package com.jalrilix.webview;

import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import org.cocos2dx.lua.HeRummyActivity;
import org.json.JSONObject;

public class WebViewPlugin {

	private static final String TAG = "WebViewPlugin";
	/**
	 * The dialog now shown, or null; all three methods read and replace it.
	 */
	WebViewDialog dialog = null;
	
	/**
	 * Dismisses an earlier dialog first, as showSmallWebView does.
	 */
	public void showWebView(String url){
		Log.d(TAG, "showWebView");
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new WebViewDialog(HeRummyActivity.getContext(), url);
		dialog.show();
	}
	
	public void showSmallWebView(String param){
		Log.d(TAG, "showSmallWebView");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		double scaleW = 0;
		double scaleH = 0;
		String url = null;
		try {
			// A missing key or bad JSON jumps to the catch and keeps the values read so far; a
			// missing scaleW leaves both scales at 0.
			JSONObject json = new JSONObject(param);
        	url = json.getString("url");
        	scaleW = json.getDouble("scaleW");
        	scaleH = json.getDouble("scaleH");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
		if (url != null && !url.equals("")) {
			// A scale of 0, whether given or left by a parse failure, means the full dimension.
			scaleW = scaleW == 0 ? 1 : scaleW;
			scaleH = scaleH == 0 ? 1 : scaleH;
			Display d = HeRummyActivity.getContext().getWindowManager().getDefaultDisplay();
			int oW = d.getWidth();
			int oH = d.getHeight();
			int sW = (int) (oW * scaleW);
			int sH = (int) (oH * scaleH);
			// On a 1920x1080 display, scales 0.8 and 0.5 give sW 1536, sH 540, x 192 and y 270,
			// which centres the window.
			int x = (int) ((oW - sW) * 0.5);
			int y = (int) ((oH - sH) * 0.5);
			Log.d(TAG, "x:"+x+", y:"+y+", w:"+sW+", h:"+sH);
			dialog = new WebViewDialog(HeRummyActivity.getContext(), url);
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// LEFT|TOP gravity makes lp.x and lp.y offsets from the top-left corner, not from the
			// centre.
			dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
			lp.x = x; // 新位置X坐标   
			lp.y = y; // 新位置Y坐标   
			lp.width = sW; // 宽度   
			lp.height = sH; // 高度   
			dialogWindow.setAttributes(lp);
			
			dialog.show();
		}
	}
	
	public void delWebView(){
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
