/*
 * Stand-in for the AppLovin SDK's interstitial view type (an ad service, not rebuilt here): a
 * labelled view for the ad container and the skip button.
 */
package com.applovin.impl.adview;

import android.content.Context;
import android.widget.TextView;

public class u extends TextView {
    public u(Context context) {
        super(context);
    }
}
