/*
 * Shows the interstitial activity's D view. The first run does a one-time alpha fade-in, and later
 * runs only make D visible again. The flag activity.n_2 carries that state between runs.
 */
package com.applovin.adview;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Runnable for fading in the Ad container.
 */
class AdViewFadeInRunnable implements Runnable
{
    final AppLovinInterstitialActivity activity;

    AdViewFadeInRunnable(final AppLovinInterstitialActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        try
        {
            if ( activity.n_2 )
            {
                activity.D.setVisibility( View.VISIBLE );
            }
            else
            {
                // The flag is set before animating so that a repeated run takes the
                // plain-visibility branch and does not restart the fade.
                activity.n_2 = true;

                if ( activity.o() && activity.E != null )
                {
                    activity.E.setVisibility( View.VISIBLE );
                    activity.E.bringToFront();
                }

                activity.D.setVisibility( View.VISIBLE );
                activity.D.bringToFront();

                final AlphaAnimation fadeAnim = new AlphaAnimation( 0, 1 );

                // The duration in milliseconds comes from activity.e.e(). A repeat count of 0
                // plays the 0-to-1 fade once.
                fadeAnim.setDuration( activity.e.e() );
                fadeAnim.setRepeatCount( 0 );

                activity.D.startAnimation( fadeAnim );
            }
        }
        catch ( Throwable t )
        {
            // If something bad happened, dismiss the interstitial
            activity.dismiss();
        }
    }
}
