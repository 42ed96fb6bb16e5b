/*
 * Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib.Cocos2dxHelper): it only keeps the
 * activity that the engine's activity hands it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static Activity sActivity = null;

    public static void init(Activity activity) {
        // The engine's init also sets up audio.
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
