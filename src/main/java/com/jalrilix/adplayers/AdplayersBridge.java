/*
 * Static bridge between Lua game code and the full-screen and native ad plugins held by
 * HeRummyActivity. initAdplayers records which channels are enabled in adsMap and schedules each
 * enabled plugin's init. Later calls walk adsMap to preload, check or play a full-screen ad on the
 * first enabled channel that can serve it. Plugins report preload outcomes back through
 * fullAdpreLoadChanged. Results reach Lua only through registered Lua function handles, and each
 * callback method does nothing until its handle is set.
 */
package com.jalrilix.adplayers;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.HeRummyActivity;
import org.json.JSONObject;

public class AdplayersBridge {
    private static final String TAG = "AdplayersBridge";

    private static int callCount = 0;
    /**
     * These are Lua function handles from Cocos2dxLuaJavaBridge, and -1 means no handler is
     * registered.
     */
    private static int playFullAdEndCallbackMethodId = -1;
    private static int onFullAdPlayableCallbackMethodId = -1;
    private static int isFullAdPlayableCallbackMethodId = -1;
    /**
     * The user id passed to each plugin's init. If the JSON lacks a readable uid, the previous
     * value is kept.
     */
    private static String uid = "";

    private static int vunglepubOpen = 0;
    private static int applovinOpen = 0;

    /**
     * Maps a channel key (a_vunglepub or b_applovin) to an enabled flag, where 0 disables the
     * channel. The loops below visit entries in HashMap iteration order.
     */
    private static Map<String, Integer> adsMap = new HashMap<String, Integer>();

    public static void initAdplayers(String json) {
        // Both channels are reset to disabled before parsing, so a parse error leaves every later
        // key at 0. For example, {"uid":"u1","vunglepubOpen":1} enables a_vunglepub, then
        // getInt("applovinOpen") throws and b_applovin stays 0.
        adsMap.put("a_vunglepub", 0);
        adsMap.put("b_applovin", 0);
        try {
            JSONObject jsonObject = new JSONObject(json);
            uid = jsonObject.getString("uid");

            adsMap.put("a_vunglepub", jsonObject.getInt("vunglepubOpen"));
            adsMap.put("b_applovin", jsonObject.getInt("applovinOpen"));

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        callCount += 1;
        Log.d(TAG,String.format("initAdplayers uid %s  vunglepubOpen %d applovinOpen %d",uid,vunglepubOpen,applovinOpen));

        for (Map.Entry<String, Integer> entry : adsMap.entrySet()) {
            if (entry.getKey() == "a_vunglepub") {
                if(entry.getValue() != 0){
                    // Plugin init is deferred by 50 ms for a_vunglepub and 100 ms for b_applovin.
                    // ApplovinPlugin ignores repeat init calls, so calling initAdplayers again
                    // does not re-create its objects.
                    Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
                        @Override
                        public void run() {
                            HeRummyActivity.getVunglepubPlugin().initVunglepub(uid);
                            Log.d(TAG,"initVunglepub");
                        }
                    } , 50);
                }
            }

            if (entry.getKey() == "b_applovin") {
                if(entry.getValue() != 0){
                    Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
                        @Override
                        public void run() {
                            HeRummyActivity.getApplovinPluginObj().initApplovin(uid);
                            Log.d(TAG,"initApplovin");
                        }
                    } , 100);
                }
            }
        }
    }

    /**
     * After 100 ms this reports b_applovin as not ready. That makes fullAdpreLoadChanged ask every
     * other enabled channel to preload, while b_applovin itself is skipped by that call.
     */
    public static void preLoadFullAd(){
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"preLoadFullAd");

                AdplayersBridge.fullAdpreLoadChanged("b_applovin",false);

            }
        } , 100);
    }

    /**
     * Handles preload results from the plugins. On success it notifies Lua through
     * OnFullAdPlayableCallback. On failure it falls back to every enabled channel except the one
     * that reported: for example, a failed b_applovin preload calls the a_vunglepub plugin's
     * preLoadFullAd when a_vunglepub is enabled.
     */
    public static void fullAdpreLoadChanged(String _adChannel,boolean isReady){
        if(isReady){
            Log.d(TAG,_adChannel + "fullAdpreLoadChanged ok");
            OnFullAdPlayableCallback();
        }else {
            Log.d(TAG,_adChannel + "fullAdpreLoadChanged fail");

            for (Map.Entry<String, Integer> entry : adsMap.entrySet()) {
                if(entry.getValue() == 0){
                    continue;
                }

                if(entry.getKey() == _adChannel){
                    continue;
                }

                String adChannel = entry.getKey();

                if (adChannel == "a_vunglepub") {
                    HeRummyActivity.getVunglepubPlugin().preLoadFullAd();
                    continue;
                }
                if (adChannel == "b_applovin") {
                    HeRummyActivity.getApplovinPluginObj().preLoadFullAd();
                    continue;
                }
            }
        }
    }

    /**
     * Plays on the first enabled channel whose plugin exists and reports a playable ad, then
     * returns, and the plugin later sends the end result. If no channel qualifies, Lua gets "0"
     * right away.
     */
    public static void playFullAd() {
        Log.d(TAG,"playFullAd");

        for (Map.Entry<String, Integer> entry : adsMap.entrySet()) {
            if(entry.getValue() == 0){
                continue;
            }

            Log.d(TAG,"playFullAd ----> " +entry.getKey());

            if (entry.getKey() == "a_vunglepub") {
                if (HeRummyActivity.getVunglepubPlugin() != null) {
                        if (HeRummyActivity.getVunglepubPlugin().isFullAdPlayable() ) {
                            HeRummyActivity.getVunglepubPlugin().playFullAd(true,true);
                            return;
                        }
                    continue;
                }
            }

            if (entry.getKey() == "b_applovin") {
                if (HeRummyActivity.getApplovinPluginObj() != null) {
                    if (HeRummyActivity.getApplovinPluginObj().isFullAdPlayable()) {
                        HeRummyActivity.getApplovinPluginObj().playFullAd();
                        return;
                    }
                }
                continue;
            }
        }

        PlayFullAdEndCallback("0");
    }

    /**
     * Releases the previously stored Lua function before keeping the new handle, so only one
     * handle is held at a time.
     */
    public static void setPlayFullAdEndCallback(int handler) {
        if (playFullAdEndCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(playFullAdEndCallbackMethodId);
            playFullAdEndCallbackMethodId = -1;
        }
        if (playFullAdEndCallbackMethodId == -1) {
            playFullAdEndCallbackMethodId = handler;
        }
    }

    /**
     * Sends the play result to Lua: "1" from ApplovinPlugin after the ad is hidden, or "0" when
     * playFullAd finds nothing. The call waits on runOnResumed and then runs through
     * runOnGLThread. The handle is read when the inner runnable runs, so a handler registered in
     * between receives the result.
     */
    public static void PlayFullAdEndCallback(final String state) //state 1: yes , 0: no
    {

        if (playFullAdEndCallbackMethodId != -1)
        {

            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run()
                {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(playFullAdEndCallbackMethodId,state);
                        }
                    });
                }
            });
        }
    }

    public static void setOnFullAdPlayableCallback(int handler) {
        if (onFullAdPlayableCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(onFullAdPlayableCallbackMethodId);
            onFullAdPlayableCallbackMethodId = -1;
        }
        if (onFullAdPlayableCallbackMethodId == -1) {
            onFullAdPlayableCallbackMethodId = handler;
        }
    }

    /**
     * Tells Lua, with an empty string, that a full-screen ad finished preloading, using the same
     * deferral as PlayFullAdEndCallback.
     */
    public static void OnFullAdPlayableCallback()
    {

        if (onFullAdPlayableCallbackMethodId != -1)
        {

            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run()
                {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(onFullAdPlayableCallbackMethodId,"");
                        }
                    });
                }
            });
        }
    }

    public static void setIsFullAdPlayableCallback(int handler) {
        if (isFullAdPlayableCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(isFullAdPlayableCallbackMethodId);
            isFullAdPlayableCallbackMethodId = -1;
        }
        if (isFullAdPlayableCallbackMethodId == -1) {
            isFullAdPlayableCallbackMethodId = handler;
        }
    }

    /**
     * Delivers the "1" or "0" computed by isFullAdPlayable, using the same deferral.
     */
    public static void isFullAdPlayableCallback(final String isAd) //state 1: yes , 0: no
    {

        if (isFullAdPlayableCallbackMethodId != -1)
        {

            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run()
                {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(isFullAdPlayableCallbackMethodId,isAd);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns nothing and answers through the registered callback instead. The answer becomes "1"
     * at the first enabled channel whose plugin exists and has a ready ad. With no enabled
     * channel, or none ready, it stays "0".
     */
    public static void isFullAdPlayable() {
        String isAd = "0";

        for (Map.Entry<String, Integer> entry : adsMap.entrySet()) {
            if(entry.getValue() == 0){
                continue;
            }
            if (entry.getKey() == "a_vunglepub" ) {

                if (HeRummyActivity.getVunglepubPlugin() != null) {
                    if(HeRummyActivity.getVunglepubPlugin().isFullAdPlayable()){
                        isAd = "1";
                        break;
                    }
                }
                continue;
            }

            if (entry.getKey() == "b_applovin" ) {
                if (HeRummyActivity.getApplovinPluginObj() != null) {
                    if(HeRummyActivity.getApplovinPluginObj().isFullAdPlayable()){
                        isAd = "1";
                        break;
                    }
                }
                continue;
            }
        }
        isFullAdPlayableCallback(isAd);
    }

    /**
     * Native ads go only to the AppLovin plugin, one ad per load, regardless of the b_applovin
     * flag in adsMap.
     */
    public static void preLoadNativeAd(){
        if(HeRummyActivity.getApplovinPluginObj() == null){
            return;
        }
        HeRummyActivity.getApplovinPluginObj().preLoadNativeAd(1);

    }

    public static void showNativeAd(){
        if(HeRummyActivity.getApplovinPluginObj() == null){
            return;
        }
        HeRummyActivity.getApplovinPluginObj().showNativeAd();
    }

}
