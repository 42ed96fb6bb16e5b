/*
 * Stand-in for the AppLovin SDK's ad (an ad service, not rebuilt here): a placeholder ad.
 */
package com.applovin.sdk;

public class AppLovinAd {
}
