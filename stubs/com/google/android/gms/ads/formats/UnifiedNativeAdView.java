// Stand-in for Google Mobile Ads (play-services-ads 19.x API, legacy InterstitialAd), which is not served here. Only the members the app calls.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(UnifiedNativeAd unifiedNativeAd) {
    }
}
