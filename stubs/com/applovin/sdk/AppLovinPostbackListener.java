/*
 * Stand-in for the AppLovin SDK's postback listener (an ad service, not rebuilt here).
 */
package com.applovin.sdk;

public interface AppLovinPostbackListener {
    void onPostbackSuccess(String url);

    void onPostbackFailure(String url, int errorCode);
}
