/*
 * Stand-in for the AppLovin SDK's display listener (an ad service, not rebuilt here).
 */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
