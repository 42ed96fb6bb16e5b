/*
 * Routes a click to the activity by equality: a view equal to D runs activity.n(), a view equal to
 * F runs activity.p(), and any other view does nothing.
 */
package com.applovin.adview;

/**
 * Dispatches the action of a clicked view to the interstitial activity.
 */
class ViewActionRunnable implements Runnable
{
    final AppLovinInterstitialActivity activity;
    final com.applovin.impl.adview.u view;

    ViewActionRunnable(final AppLovinInterstitialActivity activity, final com.applovin.impl.adview.u view)
    {
        this.activity = activity;
        this.view = view;
    }

    public void run()
    {
        if ( view.equals( activity.D ) )
        {
            activity.n();
        }
        else if ( view.equals( activity.F ) )
        {
            activity.p();
        }
    }
}
