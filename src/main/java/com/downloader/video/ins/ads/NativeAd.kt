/*
 * Loads one native ad into a RelativeLayout supplied by the caller. loadPrimaryAd reads the saved
 * ad settings and starts whichever network is named as primary. Each loader's failure callback
 * starts the other network only when the failing one was the primary, so a failed fallback hides
 * the container instead of looping. A successful load clears the container before adding the
 * rendered ad view.
 */
package com.downloader.video.ins.ads

import android.content.Context
import android.widget.RelativeLayout
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAdView

/**
 * Native ad for list rows: tries the primary network, falls back to the other one once, and hides
 * the container when both fail (same rule as BannerAd).
 */
class NativeAd(private val context: Context) {
    private val sharedPrefHelper = SharedPrefHelper(context)

    fun loadPrimaryAd(container: RelativeLayout) {
        // Without stored settings there are no ad ids, so nothing loads and the container is left
        // as it is.
        if (sharedPrefHelper.adSetting.data != null) {
            // Any value other than "facebook" makes Google the primary network.
            if (sharedPrefHelper.adSetting.data.primaryAd == "facebook") {
                loadFacebookNativeAd(container)
            } else {
                loadGoogleNativeAd(container)
            }
        }
    }

    private fun loadFacebookNativeAd(container: RelativeLayout) {
        val nativeAd = com.facebook.ads.NativeAd(context, sharedPrefHelper.adSetting.data.fbNativeAdId)
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(p0: Ad?) {
            }

            override fun onError(p0: Ad?, p1: AdError?) {
                // Example: with primary "facebook", a failure here tries Google; if Google then
                // fails, its check for "google" is false, so the container is hidden and the chain
                // ends.
                if (sharedPrefHelper.adSetting.data.primaryAd == "facebook") {
                    loadGoogleNativeAd(container)
                } else {
                    container.beGone()
                }
            }

            override fun onAdLoaded(p0: Ad?) {
                // Rows are recycled, so an earlier ad in this container is replaced.
                container.removeAllViews()
                container.addView(NativeAdView.render(context, nativeAd))
            }

            override fun onAdClicked(p0: Ad?) {
            }

            override fun onLoggingImpression(p0: Ad?) {
            }
        })
        // Results arrive later through the listener above, so the container can change after this
        // call returns.
        nativeAd.loadAd()
    }

    private fun loadGoogleNativeAd(container: RelativeLayout) {
        AdLoader.Builder(context, sharedPrefHelper.adSetting.data.googleNativeAd)
            .forUnifiedNativeAd { unifiedNativeAd ->
                container.removeAllViews()
                container.addView(UnifiedNativeAdView(context).apply { setNativeAd(unifiedNativeAd) })
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError?) {
                    super.onAdFailedToLoad(error)
                    // Mirror of the Facebook check: fall back only when Google was the primary.
                    if (sharedPrefHelper.adSetting.data.primaryAd == "google") {
                        loadFacebookNativeAd(container)
                    } else {
                        container.beGone()
                    }
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}
