// Stand-in for Google Mobile Ads (play-services-ads 19.x API, legacy InterstitialAd), which is not served here. Only the members the app calls.
package com.google.android.gms.ads;

public class LoadAdError {
    static LoadAdError noFill() {
        return new LoadAdError();
    }
}
