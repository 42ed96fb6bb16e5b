/*
 * Loads, precaches and shows one AppLovin native ad at a time in an ApplovinNativeDialog. The
 * order is initApplovinNative, then preLoadNativeAd, whose load callback starts preCacheNativeAd.
 * A successful precache sets isAdReady, which showNativeAd requires. Showing clears isAdReady and
 * sends an impression postback, so the next preload fetches a new ad. SDK results are only logged
 * or stored in fields, and nothing is reported back to the bridge.
 */
package com.jalrilix.adplayers;

import android.util.Log;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdPrecacheListener;
import com.applovin.sdk.AppLovinPostbackListener;
import com.applovin.sdk.AppLovinSdk;
import com.jalrilix.common.Cocos2dxActivityUtil;

import java.util.List;

import org.cocos2dx.lua.HeRummyActivity;

public class ApplovinNativePlugin {
    private static final String TAG = "ApplovinNativePlugin";

    private AppLovinNativeAd nativeAd = null;
    /**
     * Becomes non-zero once initApplovinNative has run, and the load and precache paths do nothing
     * while it is 0.
     */
    private int inied = 0;
    private String Uid = "";
    private HeRummyActivity _activity = null;
    private ApplovinNativeDialog nativeAdDialogObj = null;
    /**
     * True only after images or video finished precaching for the current nativeAd, and cleared
     * when that ad is shown.
     */
    private boolean isAdReady = false;

    public void initApplovinNative(String uid) {
        if (HeRummyActivity.getContext() == null) {
            Log.d("initApplovin","no TarneebActivity Context");
            return;
        }

        // Later calls are ignored, so the uid and dialog from the first successful call are kept.
        // A call without an activity context returns before setting inied and can be retried.
        if (inied > 0) {
            return;
        }
        inied = 1;

        Uid = uid;
        _activity = HeRummyActivity.getContext();
        nativeAdDialogObj = new ApplovinNativeDialog(_activity);

        Log.d(TAG,"initApplovinNative");
    }

    public void preLoadNativeAd(int adCount){
        if (inied == 0 || _activity == null) {
            return;
        }
        // An ad that is precached and not yet shown is kept instead of loading another.
        if (isAdReady && nativeAd != null) {
            Log.d(TAG,"preLoadNativeAd ok");
            return;
        }

        Log.d(TAG,"preLoadNativeAd...");

        AppLovinSdk.getInstance(_activity).getNativeAdService().loadNativeAds(adCount, new AppLovinNativeAdLoadListener() {
            @Override
            public void onNativeAdsLoaded(List appLovinNativeAds) {

                // Only the first ad of the list is used, and with the bridge's adCount of 1 that
                // is the whole list.
                nativeAd = (AppLovinNativeAd) appLovinNativeAds.get(0);
                Log.d(TAG,"onNativeAdsLoaded");
                preCacheNativeAd();
            }

            @Override
            public void onNativeAdsFailedToLoad(int i) {
                Log.d(TAG,"Native ad failed to load with error code " + i);

                // This listener treats 204 as no ad being available. Any load failure leaves
                // isAdReady false, so showNativeAd refuses.
                if ( i == 204 )
                {
                    Log.d(TAG,"No ad was available for this placement");

                }
            }
        });
    }

    public void preCacheNativeAd() {
        if (inied != 0 && _activity != null && nativeAd != null) {
            AppLovinSdk.getInstance(_activity).getNativeAdService().precacheResources(nativeAd, new AppLovinNativeAdPrecacheListener() {
                @Override
                public void onNativeAdImagesPrecached(AppLovinNativeAd appLovinNativeAd) {
                    Log.d(TAG,"Native ad precached images");
                    // Either precache success, images or video, marks the ad ready, while the
                    // failure callbacks below leave the flag unchanged.
                    nativeAd = appLovinNativeAd;
                    isAdReady = true;
                }

                @Override
                public void onNativeAdVideoPreceached(AppLovinNativeAd appLovinNativeAd) {
                    Log.d(TAG,"Native ad done precaching");
                    nativeAd = appLovinNativeAd;
                    isAdReady = true;
                }

                @Override
                public void onNativeAdImagePrecachingFailed(AppLovinNativeAd appLovinNativeAd, int errorCode) {
                    Log.d(TAG,"Native ad failed to precache images with error code " + errorCode);
                }

                @Override
                public void onNativeAdVideoPrecachingFailed(AppLovinNativeAd appLovinNativeAd, int errorCode) {
                    Log.d(TAG,"Native ad failed to precache videos with error code " + errorCode);
                }
            });
        }

    }

    public void showNativeAd() {
        if(!isAdReady || nativeAd == null){
            Log.d(TAG,"showNativeAd no NativeAd show");
            return;
        }

        Log.d(TAG,"showNativeAd");

        // The dialog work is posted with a 50 ms delay, and isAdReady is cleared inside the
        // runnable rather than at call time.
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {

                isAdReady = false;
                nativeAdDialogObj.initNativeAdContent(nativeAd);
                nativeAdDialogObj.show();
                trackImpression(nativeAd);
            }
        }, 50);
    }

    //打点
    private void trackImpression(AppLovinNativeAd ad)
    {
        // Posts the ad's impression tracking URL asynchronously, and its success or failure is
        // only logged.
        final AppLovinSdk sdk = AppLovinSdk.getInstance(_activity);
        final String url = ad.getImpressionTrackingUrl();

        sdk.getPostbackService().dispatchPostbackAsync(url, new AppLovinPostbackListener()
        {
            @Override
            public void onPostbackSuccess(final String url)
            {
                Log.d(TAG,"Impression Tracked!");
            }

            @Override
            public void onPostbackFailure(final String url, final int errorCode)
            {
                Log.d(TAG,"Impression Failed to Track!");
            }
        });

    }

}
