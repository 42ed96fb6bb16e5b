/*
 * A dialog that shows a single native ad image. initNativeAdContent supplies the ad before show().
 * Tapping the image opens the ad's click target, and the close button dismisses the dialog.
 */
package com.jalrilix.adplayers;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;
import com.jalrilix.herummy.R;

public class ApplovinNativeDialog extends Dialog implements View.OnClickListener {

    private ImageView fallbackImageView;
    private Button close;
    private AppLovinNativeAd nativeAd = null;

    public ApplovinNativeDialog(Activity activity){
        // Uses the black platform theme without a title bar, with the layout inflated once and
        // reused for every ad.
        super(activity, android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout.applovin_native_view);

        fallbackImageView = (ImageView) findViewById(R.id.applovin_media_image);
        fallbackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                // Taps before initNativeAdContent are ignored because nativeAd starts as null.
                if ( nativeAd != null )
                {
                    nativeAd.launchClickTarget( findViewById( android.R.id.content ).getContext() );
                }
            }
        } );

        close = (Button) findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                if( view.getId() == R.id.btn_close) {
                    ApplovinNativeDialog.this.dismiss();
                }

            }
        } );

    }

    public void initNativeAdContent(AppLovinNativeAd nativeAd) {
        this.nativeAd = nativeAd;

        // Loads the ad's image URL into the view, passing 350 dp converted to pixels for this
        // screen's density. Because ApplovinNativePlugin reuses one dialog, each call replaces the
        // previous ad.
        AppLovinSdkUtils.safePopulateImageView( fallbackImageView, Uri.parse( this.nativeAd.getImageUrl() ), AppLovinSdkUtils.dpToPx( getContext(), 350 ) );
    }

    @Override
    public void onClick(View v) {

    }
}
