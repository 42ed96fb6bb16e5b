/*
 * Stand-in for the AppLovin SDK's interstitial screen (an ad service, not rebuilt here). It shows
 * the placeholder ad in D and a skip button in F, fades both in through AdViewFadeInRunnable and
 * SkipButtonFadeInRunnable, dispatches their clicks through ViewActionRunnable, and tells the
 * display listener when the ad is shown and when Skip or Back closes it. D has a layer of its own,
 * so that raising it keeps it below the skip button.
 */
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.impl.adview.u;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialActivity extends Activity {

    private static final String TAG = "AppLovinInterstitialActivity";
    private static final long SKIP_DELAY_MILLIS = 1000;

    private static AppLovinAd pendingAd = null;
    private static AppLovinAdDisplayListener pendingListener = null;

    /** Fade settings: e() is the fade duration in milliseconds. */
    static class FadeSettings {
        long e() {
            return 300;
        }
    }

    /** Logger: w() writes a warning. */
    static class SdkLogger {
        void w(String tag, String message) {
            Log.w(tag, message);
        }
    }

    final FadeSettings e = new FadeSettings();
    final SdkLogger d = new SdkLogger();
    u D = null;
    u F = null;
    View E = null;
    View G = null;
    boolean n_2 = false;
    boolean o = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppLovinAd ad = null;
    private AppLovinAdDisplayListener displayListener = null;
    private boolean dismissed = false;

    static void present(AppLovinAd ad, AppLovinAdDisplayListener listener) {
        pendingAd = ad;
        pendingListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = pendingAd;
        displayListener = pendingListener;
        pendingAd = null;
        pendingListener = null;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        D = new u(this);
        D.setText("Ad");
        D.setTextColor(Color.BLACK);
        D.setGravity(Gravity.CENTER);
        D.setBackgroundColor(Color.rgb(255, 160, 0));
        D.setVisibility(View.INVISIBLE);
        FrameLayout adLayer = new FrameLayout(this);
        adLayer.addView(D, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(adLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        F = new u(this);
        F.setText("Skip");
        F.setTextColor(Color.WHITE);
        F.setBackgroundColor(Color.DKGRAY);
        F.setVisibility(View.INVISIBLE);
        root.addView(F, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        setContentView(root);

        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.post(new ViewActionRunnable(AppLovinInterstitialActivity.this, (u) view));
            }
        };
        D.setOnClickListener(clicks);
        F.setOnClickListener(clicks);

        handler.post(new AdViewFadeInRunnable(this));
        handler.postDelayed(new SkipButtonFadeInRunnable(this), SKIP_DELAY_MILLIS);
        if (displayListener != null) {
            displayListener.adDisplayed(ad);
        }
    }

    /** Whether the overlays E and G are shown with the ad; the placeholder ad has none. */
    boolean o() {
        return false;
    }

    /** A click on the ad. */
    void n() {
        Log.d(TAG, "ad clicked");
    }

    /** The skip button closes the ad. */
    void p() {
        dismiss();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (displayListener != null) {
            displayListener.adHidden(ad);
        }
        finish();
    }
}
