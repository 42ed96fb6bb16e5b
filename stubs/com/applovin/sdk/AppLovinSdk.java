/*
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt here). Once initialised it has
 * placeholder ads to give, unless a test's own call takes the fill away. Results reach the
 * listeners on the main thread, as the SDK delivers them; the error code for no fill is 204.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdPrecacheListener;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdk {

    private static final String TAG = "AppLovinSdk";
    public static final int NO_FILL = 204;

    private static AppLovinSdk instance = null;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NativeAdService nativeAdService = new NativeAdService();
    private final PostbackService postbackService = new PostbackService();
    private boolean initialized = false;
    private boolean hasFill = true;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
        Log.d(TAG, "initializeSdk");
        getInstance(context).initialized = true;
    }

    /** A test's own call: false leaves the network with no ad to give. */
    public void setFill(boolean fill) {
        hasFill = fill;
    }

    /** Whether a load made now gets an ad. */
    public boolean canFill() {
        return initialized && hasFill;
    }

    public NativeAdService getNativeAdService() {
        return nativeAdService;
    }

    public PostbackService getPostbackService() {
        return postbackService;
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public class NativeAdService {
        public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
            final boolean filled = canFill();
            post(new Runnable() {
                @Override
                public void run() {
                    if (!filled) {
                        listener.onNativeAdsFailedToLoad(NO_FILL);
                        return;
                    }
                    List<AppLovinNativeAd> ads = new ArrayList<AppLovinNativeAd>();
                    for (int i = 0; i < count; i++) {
                        ads.add(new AppLovinNativeAd(context));
                    }
                    listener.onNativeAdsLoaded(ads);
                }
            });
        }

        /** The placeholder images are local files of the app, so they are always at hand. */
        public void precacheResources(final AppLovinNativeAd ad, final AppLovinNativeAdPrecacheListener listener) {
            // Always reports the images precached and never calls the video callbacks; the SDK
            // downloads an ad's media and can report failures.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onNativeAdImagesPrecached(ad);
                }
            });
        }
    }

    public class PostbackService {
        /** No tracking server is reached here: the postback is logged and reported sent. */
        public void dispatchPostbackAsync(final String url, final AppLovinPostbackListener listener) {
            Log.d(TAG, "postback " + url);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPostbackSuccess(url);
                }
            });
        }
    }
}
