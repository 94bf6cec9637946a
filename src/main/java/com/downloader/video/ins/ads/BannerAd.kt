/*
 * Fills a layout with a banner ad as soon as it is built, using the network that stored settings
 * name as primary, and tries the other network once when that load fails. Each constructor makes
 * the settings helper before loading, because the load reads it. refresh starts the same load
 * again. When the fallback also fails, the whole view is set to GONE. When the settings hold no
 * data, nothing is loaded.
 */
package com.downloader.video.ins.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class BannerAd : RelativeLayout {
    private val sharedPrefHelper: SharedPrefHelper

    constructor(context: Context?) : super(context) {
        sharedPrefHelper = SharedPrefHelper(getContext())
        loadPrimaryAd()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        sharedPrefHelper = SharedPrefHelper(getContext())
        loadPrimaryAd()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        sharedPrefHelper = SharedPrefHelper(getContext())
        loadPrimaryAd()
    }

    /**
     * Each call builds a fresh ad view. The current banner stays until that one loads, while a
     * failed fallback hides the view with the old banner still inside.
     */
    fun refresh() {
        loadPrimaryAd()
    }

    private fun loadPrimaryAd() {
        if (sharedPrefHelper.adSetting.data != null) {
            if (sharedPrefHelper.adSetting.data.primaryAd == "facebook") {
                loadFacebookBannerAd()
            } else {
                loadGoogleBannerAd()
            }
        }
    }

    private fun loadFacebookBannerAd() {

        val adView =
            AdView(context, sharedPrefHelper.adSetting.data.fbBannerId, AdSize.BANNER_HEIGHT_50)
        val adListener = object : AdListener {
            override fun onAdClicked(p0: Ad?) {
            }

            // With primaryAd "facebook", Facebook fails and Google is tried. If Google also fails,
            // its handler sees a primary other than "google" and hides the view.
            override fun onError(p0: Ad?, p1: AdError?) {
                if (sharedPrefHelper.adSetting.data.primaryAd == "facebook") {
                    loadGoogleBannerAd()
                } else {
                    visibility = GONE
                }
            }

            override fun onLoggingImpression(p0: Ad?) {
            }

            override fun onAdLoaded(p0: Ad?) {
                // The ad view is attached only after a successful load, so an unfilled banner adds
                // nothing. It replaces the banner shown before, in a view hidden by an earlier failure.
                removeAllViews()
                visibility = VISIBLE
                addView(adView)
            }

        }
        adView.setAdListener(adListener)
        adView.loadAd()

    }

    private fun loadGoogleBannerAd() {
        val adView = com.google.android.gms.ads.AdView(context)
        adView.adSize = com.google.android.gms.ads.AdSize.BANNER
        // Google is also the first choice for any primaryAd value other than "facebook". In that
        // case a failure hides the view with no Facebook try.
        adView.adUnitId = sharedPrefHelper.adSetting.data.googleBannerID
        adView.adListener = object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                removeAllViews()
                visibility = VISIBLE
                addView(adView)
            }

            override fun onAdFailedToLoad(error: LoadAdError?) {
                super.onAdFailedToLoad(error)
                if (sharedPrefHelper.adSetting.data.primaryAd == "google") {
                    loadFacebookBannerAd()
                } else {
                    visibility = GONE
                }
            }
        }
        adView.loadAd(AdRequest.Builder().build())
    }

}
