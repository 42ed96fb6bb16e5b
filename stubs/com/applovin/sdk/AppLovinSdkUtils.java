/*
 * Stand-in for the AppLovin SDK's utilities (an ad service, not rebuilt here).
 */
package com.applovin.sdk;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public class AppLovinSdkUtils {

    /** Shows the image at the URI; the placeholder ads' images are local, so nothing is fetched. */
    public static void safePopulateImageView(ImageView imageView, Uri uri, int maxSizePx) {
        if (imageView == null || uri == null) {
            return;
        }
        imageView.setMaxWidth(maxSizePx);
        imageView.setMaxHeight(maxSizePx);
        imageView.setImageURI(uri);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
