/*
 * Wraps the AppLovin SDK for the b_applovin channel. initApplovin starts the SDK, the native ad
 * plugin and an incentivized interstitial tagged with the user id. Preload outcomes are reported
 * to AdplayersBridge.fullAdpreLoadChanged under _adChannel. The bridge checks isFullAdPlayable
 * before calling playFullAd.
 */
package com.jalrilix.adplayers;

import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import org.cocos2dx.lua.HeRummyActivity;

public class ApplovinPlugin {
    private static final String TAG = "ApplovinPlugin";
    private int inied = 0;
    private String Uid = "";
    private HeRummyActivity _activity = null;
    private AppLovinIncentivizedInterstitial myIncent = null;
    private ApplovinNativePlugin applovinNativeObj = null;
    /**
     * Must equal the bridge's adsMap key, so that the bridge skips this channel when falling back
     * after a failed preload here.
     */
    private String _adChannel = "b_applovin";

    public void initApplovin(String uid) {
        if (HeRummyActivity.getContext() == null) {
            Log.d("initApplovin","no TarneebActivity Context");
            return;
        }

        // Only the first call with an activity context initializes, and repeat calls are ignored,
        // so Uid keeps its first value.
        if (inied > 0) {
            return;
        }
        inied = 1;
        Uid = uid;
        _activity = HeRummyActivity.getContext();

        Log.d(TAG,"initApplovin");

        AppLovinSdk.initializeSdk(_activity);
        applovinNativeObj = new ApplovinNativePlugin(); //原生广告Obj
        applovinNativeObj.initApplovinNative(Uid);    //初始化原生广告

        myIncent = AppLovinIncentivizedInterstitial.create(_activity);//创建全屏广告对象
        myIncent.setUserIdentifier(Uid); //设置用户Uid
    }

    /**
     * A single listener is shared by every preload. A successful load tells the bridge, which
     * notifies Lua, and a failure makes the bridge try the other enabled channels.
     */
    private final AppLovinAdLoadListener appLovinAdLoadListener=new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            Log.d(TAG, "Rewarded video loaded.");
            AdplayersBridge.fullAdpreLoadChanged(_adChannel,true);
        }

        @Override
        public void failedToReceiveAd(int errorCode)
        {
            Log.d(TAG,"Rewarded video failed to load with error code " + errorCode);
            AdplayersBridge.fullAdpreLoadChanged(_adChannel,false);
        }
    };

    public void preLoadFullAd(){
        if(myIncent == null){
            return;
        }
        // An ad that is already loaded is reported as ready immediately, without starting another
        // load.
        boolean isReady = myIncent.isAdReadyToDisplay();
        if(isReady){

            AdplayersBridge.fullAdpreLoadChanged(_adChannel,true);

        }else {

            Log.d(TAG,"preLoadFullAd");
            myIncent.preload(appLovinAdLoadListener);
        }
    }

    public void playFullAd(){
        // Before init, or when no ad is ready, nothing is shown and no result is sent to Lua from
        // this method.
        if (inied == 0 || myIncent == null) {
            return;
        }
        if (myIncent.isAdReadyToDisplay()) {
            // Lua gets "1" once, when the ad is hidden at its end.
            myIncent.show(_activity, null, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd d) { }
                @Override
                public void adHidden(AppLovinAd d) { AdplayersBridge.PlayFullAdEndCallback("1"); }
            });
        }else {
            Log.d(TAG,"no Ad display");
        }
    }

    /**
     * Returns false before initApplovin completes, and afterwards mirrors the interstitial's ready
     * state.
     */
    public boolean isFullAdPlayable(){
        if (inied == 0 || myIncent == null) {
            return false;
        }
        return myIncent.isAdReadyToDisplay();

    }

    public void preLoadNativeAd(int adCount){
        // Before initApplovin the native plugin is null, so native preload and show calls do
        // nothing.
        if(applovinNativeObj == null){
            return;
        }
        applovinNativeObj.preLoadNativeAd(adCount);
    }

    public void showNativeAd(){
        if(applovinNativeObj == null){
            return;
        }

        applovinNativeObj.showNativeAd();
    }

    public void onPause() {
        if (inied == 0) {
            return;
        }

    }

    public void onDestroy() {
        if (inied == 0) {
            return;
        }

    }

    public void onResume() {
    }
}
