/*
 * Puts a full-screen interstitial ad in front of some navigation requests, then moves on by
 * starting a given intent and/or running a given callback. A countdown picks which requests get an
 * ad. Those requests show a loading dialog and load from the network that stored settings name as
 * primary, trying the other network once if that load fails. Moving on happens when the ad is
 * closed or when no ad could load. The one shared instance keeps the latest request's context,
 * intent and callback in fields that the ad callbacks read later.
 */
package com.downloader.video.ins.ads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.ins.application.DownloaderIn
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class AdManger

private constructor() {
    // Overwritten by every showInterstitialAd call and read when the ad callbacks fire, so a newer
    // request replaces what an unfinished one will continue to.
    private var context: Context? = null
    private var intent: Intent? = null
    private var gotoNextHandler: (() -> Unit)? = null
    private val loadingDialog by lazy { LoadingDialog() }
    // Read from settings once in getInstance. With 3, the counter goes 2, 1, 0, so the third
    // request shows an ad and resets to 3. With 0 or less the counter only falls below zero and no
    // ad is shown.
    private var desiredClick = 1
    private var clickCounter = 1


    private val sharedPrefHelper by lazy {
        SharedPrefHelper(DownloaderIn.getInstance())
    }

    // An ad is only shown on every desiredClick-th call; otherwise it goes straight on.
    fun showInterstitialAd(context: Context, intent: Intent? = null, handler: (() -> Unit)? = null) {
        this.context = context
        this.intent = intent
        this.gotoNextHandler = handler

        if (--clickCounter != 0) {
            gotoNext()
        } else {
            clickCounter = desiredClick
            showLoading()
            loadPrimaryAd()
        }
    }

    // Same counted flow with no intent, so moving on is left to the handler alone.
    fun showAdForHomeSiteButton(context: Context, handler: () -> Unit) {
        this.gotoNextHandler = handler
        showInterstitialAd(context, null, handler)
    }

    // Any primaryAd value other than "facebook" starts with Google.
    private fun loadPrimaryAd() {
        if (sharedPrefHelper.adSetting.data.primaryAd == "facebook")
            loadFacebookAd()
        else
            loadGoogleAd()
    }


    private fun loadFacebookAd() {
        val interstitialAd = InterstitialAd(context, sharedPrefHelper.adSetting.data.fbInterstitialId)
        val interstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDismissed(ad: Ad?) {
                gotoNext()
            }

            // If Facebook was the first choice, Google gets one try. If Facebook was already the
            // fallback, both have failed, so the dialog closes and the flow moves on without an
            // ad.
            override fun onError(ad: Ad?, adError: AdError?) {
                if (sharedPrefHelper.adSetting.data.primaryAd == "facebook") {
                    loadGoogleAd()
                } else {
                    hideLoading()
                    gotoNext()
                }
            }

            override fun onAdLoaded(ad: Ad?) {
                hideLoading()
                // The loading dialog closes before the ad covers the screen, and moving on waits
                // for onInterstitialDismissed.
                interstitialAd.show()
            }

            override fun onAdClicked(ad: Ad?) {

            }

            override fun onInterstitialDisplayed(ad: Ad?) {
            }

            override fun onLoggingImpression(ad: Ad?) {
            }

        }

        interstitialAd.setAdListener(interstitialAdListener)
        interstitialAd.loadAd()
    }

    private fun loadGoogleAd() {
        val interstitialAd = com.google.android.gms.ads.InterstitialAd(context)
        interstitialAd.adUnitId = sharedPrefHelper.adSetting.data.googleInterstitialId
        interstitialAd.adListener = object : AdListener() {
            // If primaryAd names neither network, Google was tried first but this branch still
            // ends the flow, so there is no Facebook try.
            override fun onAdFailedToLoad(error: LoadAdError?) {
                super.onAdFailedToLoad(error)
                if (sharedPrefHelper.adSetting.data.primaryAd == "google") {
                    loadFacebookAd()
                } else {
                    hideLoading()
                    gotoNext()
                }
            }

            override fun onAdClosed() {
                super.onAdClosed()
                gotoNext()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                hideLoading()
                interstitialAd.show()
            }
        }
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    // Starts the intent, if any, at once, then runs the handler 300 ms later on the looper of the
    // calling thread. Both run when both were given.
    private fun gotoNext() {
        intent?.let {
            context?.startActivity(it)
        }
        gotoNextHandler?.let {
            Handler().postDelayed({
                it.invoke()
            }, 300)
        }
    }

    private fun showLoading() {
        loadingDialog.apply {
            arguments = Bundle().apply {
                putString("loading_message", "Showing ad")
            }
            // The context must be an AppCompatActivity, or this cast throws. Shown at once, so a
            // second request made before the first ad ends finds the dialog added and keeps it.
            if (!isAdded) showNow((this@AdManger.context as AppCompatActivity).supportFragmentManager, javaClass.simpleName)
        }
    }

    private fun hideLoading() {
        // Allows closing after the activity's state is saved, where a plain dismiss can throw.
        loadingDialog.dismissAllowingStateLoss()
    }

    companion object {

        @Volatile
        private var instance: AdManger? = null

        fun getInstance(): AdManger {
            // The @Volatile read skips the lock once the instance exists, and the second check
            // inside the lock stops two threads from each building one. Later changes to the
            // stored desiredClick do not reach this instance.
            return instance ?: synchronized(this) {
                instance ?: AdManger().apply {
                    desiredClick = SharedPrefHelper(DownloaderIn.getInstance()).adSetting.data.desiredClick
                    clickCounter = desiredClick
                    instance = this
                }
            }
        }
    }
}
