/*
 * Fades in the interstitial's F view once, guarded by the activity's o flag. When activity.o() is
 * true it also shows G and brings it to the front. A failure here is only reported and leaves the
 * interstitial open, unlike the ad fade-in, which dismisses it.
 */
package com.applovin.adview;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Runnable for fading in our 'skip' button.
 */
class SkipButtonFadeInRunnable implements Runnable
{
    final AppLovinInterstitialActivity activity;

    SkipButtonFadeInRunnable(final AppLovinInterstitialActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        try
        {
            // If F is still null, the flag stays false, so a later run can still perform the fade.
            if ( !activity.o && activity.F != null )
            {
                activity.o = true;

                activity.F.setVisibility( View.VISIBLE );

                final AlphaAnimation fadeAnim = new AlphaAnimation( 0, 1 );

                fadeAnim.setDuration( activity.e.e() );
                fadeAnim.setRepeatCount( 0 );

                activity.F.startAnimation( fadeAnim );

                if ( activity.o() && activity.G != null )
                {
                    activity.G.setVisibility( View.VISIBLE );
                    activity.G.bringToFront();
                }
            }
        }
        catch ( Throwable t )
        {
            activity.d.w( "AppLovinInterstitialActivity", "Unable to show skip button: " + t );
        }
    }
}
