/*
 * Stand-in for the AppLovin SDK's native ad (an ad service, not rebuilt here): a placeholder ad
 * whose image is the app's plain placeholder drawable.
 */
package com.applovin.nativeAds;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

public class AppLovinNativeAd {

    private static final String TAG = "AppLovinNativeAd";
    private static int lastId = 0;

    private final long adId;
    private final String imageUrl;

    public AppLovinNativeAd(Context context) {
        adId = ++lastId;
        imageUrl = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
                + "/drawable/native_ad_placeholder";
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** Placeholder impressions are only logged, so the URL names this ad and no server. */
    public String getImpressionTrackingUrl() {
        return "applovin-placeholder://impression/" + adId;
    }

    public void launchClickTarget(Context context) {
        // Only logs; the SDK opens the ad's click destination.
        Log.d(TAG, "click on placeholder ad " + adId);
    }
}
