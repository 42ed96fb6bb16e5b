/*
 * A full-screen dialog with no title bar that hosts a WebView, a close button and a loading
 * progress bar on top of the given activity. The constructor inflates the layout, looks up the
 * views, then configures the WebView and starts loading the URL. This order matters because the
 * settings step uses the views found before it. The inner client shows the bar while a page loads
 * and hides it when loading ends; both the close button and the back key dismiss the dialog.
 */
package com.jalrilix.webview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.jalrilix.herummy.R;

public class WebViewDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = "WebViewDialog";
	private WebView jWebView;
    private ProgressBar bar;
	private Button close;
	private String showUrl;
	public WebViewDialog(Activity activity, String url){
		super(activity,android.R.style.Theme_Black_NoTitleBar);

		// Must run before findViews, or every findViewById call would return null.
		setContentView(R.layout.web_view);
		showUrl = url;
		findViews();
		setValues();
	}
	
	private void findViews() {
		close = (Button) findViewById(R.id.btn_close);
		jWebView = (WebView) findViewById(R.id.jWebView);
		bar = (ProgressBar) findViewById(R.id.progressBar1);
		close.setOnClickListener(this);
	}
	
	private void setValues() {
		jWebView.setVerticalScrollBarEnabled(true);
		WebSettings settings = jWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		jWebView.setWebViewClient(new MyWebViewClient());
		
		// Loading starts only after the client is set, so the first page's start and finish
		// callbacks reach it and drive the progress bar.
		jWebView.loadUrl(showUrl);
	}

	public class MyWebViewClient extends WebViewClient {
		/**
		 * Loads the URL in this same view and reports it as handled.
		 */
		public boolean shouldOverviewUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverviewUrlLoading, url=" + url);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished, url=" + url);
			// Pairs with onPageStarted, which shows the bar again for each new page.
			bar.setVisibility(View.GONE);  
	        view.requestFocus(View.FOCUS_DOWN);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted, url=" + url);
			super.onPageStarted(view, url, favicon);
			bar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			Log.d(TAG, "onReceivedSslError");
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.btn_close) {
			dismiss();
		}
	}
	
	/**
	 * The back key closes the dialog and consumes the event; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if (keyCode == KeyEvent.KEYCODE_BACK) {  
	    	dismiss();
	        return true;  
	    }  
	    return super.onKeyDown(keyCode, event);  
	}
	
}
