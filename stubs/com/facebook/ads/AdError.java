// Stand-in for the Facebook Audience Network SDK (5.x API), which is not served here. Only the members the app calls.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
