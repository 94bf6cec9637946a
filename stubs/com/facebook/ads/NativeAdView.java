// Stand-in for the Facebook Audience Network SDK (5.x API), which is not served here. Only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public static View render(Context context, NativeAd nativeAd) {
        return new View(context);
    }
}
