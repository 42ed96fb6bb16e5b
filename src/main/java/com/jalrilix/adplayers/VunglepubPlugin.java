/*
 * Wraps the VunglePub SDK singleton for full-screen video ads: initVunglepub reads the app id and
 * optional cancel-dialog texts from resources and starts the SDK, preLoadFullAd attaches the
 * shared listener, and playFullAd builds a per-play AdConfig. The listener forwards playability
 * changes and ad completion to AdplayersBridge under the channel name in _adChannel. The inied
 * flag gates playback, the playability check and listener clearing, so initVunglepub must succeed
 * before those do anything. onPause and onResume forward to the SDK without that check.
 */
package com.jalrilix.adplayers;

import android.util.Log;

import com.jalrilix.herummy.R;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import org.cocos2dx.lua.HeRummyActivity;

public class VunglepubPlugin {
	private final static String TAG = "VunglepubPlugin";

	/**
	 * Set to 1 by the first initVunglepub call that finds an activity context and never reset, so
	 * later calls only refresh the activity, uid and app id.
	 */
	private int inied = 0 ;
	final VunglePub vunglePub = VunglePub.getInstance();
	private String vunglePub_app_id = "";
	private HeRummyActivity _activity = null;
	/**
	 * Each cancel-dialog text stays null when its resource string is empty, and playFullAd then
	 * leaves that text at the SDK default.
	 */
	private String CancelDialogTitle = null;
	private String CancelDialogBodyText = null;
	private String CancelDialogCloseButtonText = null;
	private String CancelDialogKeepWatchingButtonText = null;
	
	private String Uid = "";
	
	private String _adChannel = "a_vunglepub";
	
	/**
	 * Lets preLoadFullAd register the listener only once; clearEventListeners and onDestroy reset
	 * it so registration can happen again.
	 */
	private boolean isListening = false;
	

	// Global event listeners
	private final EventListener vungleListener = new EventListener() {
		@Override public void onAdUnavailable(String reason) {
			Log.d(TAG,"onAdUnavailable");
			}
		
		@Override
		public void onAdStart() {
		}
		
		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			// Both branches pass on the SDK's current playability for this channel.
			if (isAdPlayable){
				AdplayersBridge.fullAdpreLoadChanged(_adChannel,true);
			}else{
				AdplayersBridge.fullAdpreLoadChanged(_adChannel,false);
			}
			Log.d(TAG,"onAdPlayableChanged");
		}

		@Override @Deprecated
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) { }

		// Reports "1" whatever the values of wasSuccessfulView and wasCallToActionClicked.
		@Override public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
			AdplayersBridge.PlayFullAdEndCallback("1");
		}

	};
	
	public void initVunglepub(String uid){
		// Returns before inied is touched, so a call made with no activity context leaves the
		// plugin uninitialized and can be repeated later.
		if(HeRummyActivity.getContext() == null){
			Log.d("initVunglepub", "no TarneebActivity Context");
			return;
		}
		_activity = HeRummyActivity.getContext();
		
		Uid = uid ;
		vunglePub_app_id =  _activity.getString(R.string.vunglePub_app_id);
		// Only the first successful call reads the dialog strings and calls vunglePub.init. A
		// later call with a different uid still replaces Uid, which playFullAd uses.
		if( this.inied == 0 ){
			this.inied = 1 ;
			
			String CancelDialogTitle_ = _activity.getString(R.string.CancelDialogTitle);
			if( !CancelDialogTitle_.isEmpty()){
				CancelDialogTitle = CancelDialogTitle_ ;
			}
			
			String CancelDialogBodyText_ = _activity.getString(R.string.CancelDialogBodyText);
			if( !CancelDialogBodyText_.isEmpty()){
				CancelDialogBodyText = CancelDialogBodyText_ ;
			}
			
			String CancelDialogCloseButtonText_ = _activity.getString(R.string.CancelDialogCloseButtonText);
			if( !CancelDialogCloseButtonText_.isEmpty()){
				CancelDialogCloseButtonText = CancelDialogCloseButtonText_;
			}
			
			String CancelDialogKeepWatchingButtonText_ = _activity.getString(R.string.CancelDialogKeepWatchingButtonText);
			if( !CancelDialogKeepWatchingButtonText_.isEmpty()){
				CancelDialogKeepWatchingButtonText = CancelDialogKeepWatchingButtonText_ ;
			}
			
			Log.d(TAG,"initVunglepub");
			vunglePub.init(_activity, vunglePub_app_id);
		}
	}
	
	/**
	 * Requests no ad itself. It registers vungleListener so the SDK's playability callbacks reach
	 * the bridge, and calls made while already listening are ignored.
	 */
	public void preLoadFullAd(){
		if( isListening ){
			return ;
		}
		Log.d(TAG,"preLoadFullAd");
		isListening = true ;
		vunglePub.setEventListeners(vungleListener);
	}
	
	public boolean isFullAdPlayable(){
		if(inied == 0 ){
			return false;
		}
		return vunglePub.isAdPlayable();
	}
	
	public void playFullAd(  boolean backButtonImmediatelyEnabled, boolean incentivized){
		if(inied == 0 ){
			return ;
		}
		// When no ad is ready the call only logs and returns, and no end callback reaches the
		// bridge.
		if(!vunglePub.isAdPlayable()){
			Log.d(TAG,"no Ad play");
			return ;
		}
		
		// Override global playback behaviors for a single ad play
    	AdConfig adConfig = new AdConfig();
    	adConfig.setBackButtonImmediatelyEnabled(backButtonImmediatelyEnabled);
    	adConfig.setIncentivized(incentivized);
    	// Uid comes from the most recent initVunglepub call, or stays empty if none has run.
    	adConfig.setIncentivizedUserId(Uid);
    	adConfig.setOrientation(Orientation.matchVideo);
    	if(CancelDialogTitle != null){
    		adConfig.setIncentivizedCancelDialogTitle(CancelDialogTitle);
    	}
    	if(CancelDialogBodyText != null){
    		adConfig.setIncentivizedCancelDialogBodyText(CancelDialogBodyText);
    	}
    	if(CancelDialogCloseButtonText != null){
    		adConfig.setIncentivizedCancelDialogCloseButtonText(CancelDialogCloseButtonText);			
    	}
    	if(CancelDialogKeepWatchingButtonText != null){
    		adConfig.setIncentivizedCancelDialogKeepWatchingButtonText(CancelDialogKeepWatchingButtonText);
    	}
    	
    	vunglePub.playAd(adConfig);
	}
	
	public void onPause(){
		vunglePub.onPause();
	}

	public void onResume() {
		vunglePub.onResume();
	}
	
	/**
	 * Needs inied. Resetting isListening lets the next preLoadFullAd register the listener again.
	 */
	public void clearEventListeners(){
		if(inied == 0 ){
			return ;
		}
		vunglePub.clearEventListeners();
		isListening = false;
	}

	public void onDestroy() {
		if(inied == 0 ){
			return ;
		}
		vunglePub.clearEventListeners();
		isListening = false;
	}

	public native static void onAdStartCppFunction() ;
	public native static void onAdEndCppFunction() ;
	public native static void onAdUnavailableCppFunction();
	public native static void onAdPlayableChangedCppFunction(boolean isAdPlayable);
}
