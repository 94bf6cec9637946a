// Stand-in for the Facebook Audience Network SDK (5.x API), which is not served here. Only the members the app calls.
// A load always ends in onError(AdError.NO_FILL), posted on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> adListener.onError(this, AdError.NO_FILL));
    }

    public boolean show() {
        return false;
    }
}
