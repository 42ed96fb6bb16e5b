/*
 * Stand-in for the AppLovin SDK's rewarded interstitial (an ad service, not rebuilt here). A
 * preload gets a placeholder ad while the SDK has fill; showing it starts the stand-in
 * interstitial screen, and each loaded ad is shown once.
 */
package com.applovin.adview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String userIdentifier = null;
    private AppLovinAd loadedAd = null;

    private AppLovinIncentivizedInterstitial(Context context) {
        this.context = context;
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial(context);
    }

    /**
     * The identifier is only stored here and never read, whereas the AppLovin SDK passes it on
     * with reward validation.
     */
    public void setUserIdentifier(String userId) {
        userIdentifier = userId;
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        final boolean filled = AppLovinSdk.getInstance(context).canFill();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!filled) {
                    listener.failedToReceiveAd(AppLovinSdk.NO_FILL);
                    return;
                }
                loadedAd = new AppLovinAd();
                listener.adReceived(loadedAd);
            }
        });
    }

    /** The reward and video playback listeners are not used by the stand-in. */
    public void show(Context showContext, Object rewardListener, Object videoPlaybackListener,
                     AppLovinAdDisplayListener displayListener) {
        if (loadedAd == null) {
            return;
        }
        AppLovinInterstitialActivity.present(loadedAd, displayListener);
        loadedAd = null;
        Intent intent = new Intent(showContext, AppLovinInterstitialActivity.class);
        if (!(showContext instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        showContext.startActivity(intent);
    }
}
