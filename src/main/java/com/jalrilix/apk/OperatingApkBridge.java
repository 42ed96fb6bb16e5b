/*
 * Holds static entry points called from Lua through the Cocos2dx Lua-Java bridge for APK install,
 * APK patch merging and unzip, each paired with a stored Lua callback handle. A set*Result method
 * registers the handle, a start method passes the work to the plugin obtained from
 * HeRummyActivity, and the plugin reports back through the matching *Result method, which posts
 * the Lua call onto the GL thread. The handles are static, so only one callback per operation is
 * held at a time.
 */
package com.jalrilix.apk;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.HeRummyActivity;

public class OperatingApkBridge {
	private final static String TAG = "OperatingApkBridge";
	
	
	/**
	 * -1 means no Lua function is held for install results.
	 */
	private static int installCallback = -1;
	/**
	 * Releases any previous handle before storing the new one. Passing -1 only releases, which
	 * leaves no callback registered.
	 */
	public static void setInstallResult(int callback) {
        if (installCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(installCallback);
            installCallback = -1;
        }

        if (callback != -1) {
        	installCallback = callback;
        }		
	}
    
	public static void startInstallApk(String apkPath) {
		HeRummyActivity.getOperatingApkPlugin().startInstallApk(apkPath);
	}
	
	public static void installApkResult(final int result) {
		// The Lua call is posted to the GL thread instead of running on the thread that finished
		// the work. The handle is read when the runnable executes, not when it is posted.
		HeRummyActivity.getContext().runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(installCallback, String.valueOf(result));
			}
		});
	} 
	
	
	private static int mergeApkCallback = -1;
	public static void setMergeApkResult(int callback) {
        if (mergeApkCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mergeApkCallback);
            mergeApkCallback = -1;
        }

        if (callback != -1) {
        	mergeApkCallback = callback;
        }		
	}
    
	public static void startMergeApk(String patchPath, String newApkPath, String patchMd5, String newApkMd5) {
		Log.d(TAG, "startMergeApk, patchPath=" + patchPath + ", newApkPath:" + newApkPath + ", patchMd5:" + patchMd5 + ", newApkMd5:" + newApkMd5);
		HeRummyActivity.getOperatingApkPlugin().startMergeApk(patchPath, newApkPath, 
				patchMd5, newApkMd5);
	}
	
	/**
	 * json is either a JSON object string or the plain word failed, as sent by the plugin.
	 */
	public static void mergeApkResult(final String json) {
		HeRummyActivity.getContext().runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mergeApkCallback, json);
			}
		});
	}
	 
	private static int unZipCallback = -1;
	public static void setUnZipResult(final int callback) {
        if (unZipCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(unZipCallback);
            unZipCallback = -1;
        }
        if (callback != -1) {
        	unZipCallback = callback;
        }		
	}
	
	public static void unZipFile(String zipPath, String zipName) {
		Log.d(TAG, "unZipFile, zipPath = " + zipPath + ", zipName = " + zipName);
		HeRummyActivity.getOperatingApkPlugin().unZip(zipPath, zipName);
	}
	
	public static void unZipResult(final int value) {
		HeRummyActivity.getContext().runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(unZipCallback, String.valueOf(value));
			}
		});
	}

}
