// Stand-in for the Facebook Audience Network SDK (5.x API), which is not served here. Only the members the app calls.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
