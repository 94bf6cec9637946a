/*
 * Shows the splash layout, applies the saved language to the app resources, starts the ad SDK and
 * fetches ad settings in the background, then after three seconds opens the intro screen on first
 * run or the main screen otherwise. The fetch stores either the parsed server response or a
 * placeholder. The pending navigation is cancelled on pause, and the activity finishes on stop, so
 * it is dropped from the back stack once it is covered.
 */
package com.downloader.video.ins.ui.activities

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.network.NetworkCall
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class SplashActivity : AppCompatActivity() {

    /**
     * A Handler built without a looper binds to the creating thread, here the main thread, so the
     * navigation runnable runs on the UI thread.
     */
    private val handler = Handler()
    private val nextActivityRunnable = object : Runnable {
        override fun run() {
            gotoNextActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the layout is inflated with the chosen locale's strings.
        setLanguage()
        setContentView(R.layout.activity_splash)

        AudienceNetworkAds.initialize(this);
        AdSettings.setTestMode(true);
        getAdSetting();
        // The 3000 ms delay is a fixed splash time; it does not wait for the ad fetch to finish.
        handler.postDelayed(nextActivityRunnable, 3000)
    }

    override fun onPause() {
        super.onPause()
        // If the user leaves during the delay, removing the callback stops the next screen from
        // opening in the background.
        handler.removeCallbacks(nextActivityRunnable)
    }

    override fun onStop() {
        super.onStop()
        finish()
    }

    private fun setLanguage() {
        val sharedPrefHelper = SharedPrefHelper(this)
        // Only a language code is read, so the locale carries no country part.
        val myLocale = Locale(sharedPrefHelper.getSetting().languageCode)
        val res: Resources = resources
        val dm: DisplayMetrics = res.displayMetrics
        val conf: Configuration = res.configuration

        // From API 24 the locale goes in through a LocaleList, which also becomes the process
        // default; older versions set the single locale field instead.
        if (Build.VERSION.SDK_INT >= 24) {
            val localeList = LocaleList(myLocale)
            LocaleList.setDefault(localeList)
            conf.setLocales(localeList)
            res.updateConfiguration(conf, dm)
        } else {
            conf.locale = myLocale
            res.updateConfiguration(conf, dm)
        }
    }

    private fun gotoNextActivity() {
        val sharedPrefHelper = SharedPrefHelper(this)
        // The flag is cleared before the intro starts, so the intro is shown on only one launch.
        if (sharedPrefHelper.isFirstRun()) {
            sharedPrefHelper.setFirstRun(false)
            IntroActivity.firstRun = true
            val intent = Intent(this, IntroActivity::class.java)
            startActivity(intent)
        } else {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
    }

    private fun getAdSetting() {
        val sharedPrefHelper = SharedPrefHelper(this)
        // The coroutine is not tied to the activity and runs on the default dispatcher, so the
        // network call stays off the main thread and may finish after the splash has closed.
        GlobalScope.launch {
            try {
                val res = NetworkCall.getPostResponse("get_ads.php")
                if (res.isSuccessful) {
                    val data = res.body()?.string()
                    // A non-success status, an empty body and any thrown exception, including a
                    // parse error, each lead to storing the placeholder.
                    if (!data.isNullOrEmpty()) {
                        val adSetting = Gson().fromJson(data, AdSetting::class.java)
                        sharedPrefHelper.setAdSetting(adSetting)
                    } else {
                        storeDummyAdSetting(sharedPrefHelper);
                    }
                } else {
                    storeDummyAdSetting(sharedPrefHelper);
                }

            } catch (e: Exception) {
                storeDummyAdSetting(sharedPrefHelper)
            }
        }

    }

    // Stores a placeholder ad setting when the server gives none
    private fun storeDummyAdSetting(sharedPrefHelper: SharedPrefHelper) {
        sharedPrefHelper.setAdSetting(
            AdSetting(
                "0",
                AdSetting.Data()
            )
        )
    }

}
