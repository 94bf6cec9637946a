/*
 * Edits the stored Setting: a wifi-only download switch, a search engine list and a language list,
 * plus a row that opens the privacy policy url in WebViewActivity. Every change reads the setting
 * fresh from SharedPrefHelper, changes one field and stores the whole object back, so the other
 * fields keep their stored values.
 */
package com.downloader.video.ins.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.setting.LanguageAdapter
import com.downloader.video.ins.adapters.setting.SearchEngineAdapter
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.OnItemClickListener
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity() {

    // Label to search URL prefix; the query is appended to the prefix.
    private val engines = listOf(
        "Google" to "https://www.google.com/search?q=",
        "Bing" to "https://www.bing.com/search?q=",
        "Yahoo" to "https://search.yahoo.com/search?p=",
        "DuckDuckGo" to "https://duckduckgo.com/?q="
    )

    // Locale code to label, for the languages res/ has strings for; the splash applies the chosen
    // code at the next start.
    private val languages = listOf(
        "en" to "English",
        "es" to "Español"
    )

    private lateinit var sharedPrefHelper: SharedPrefHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        sharedPrefHelper = SharedPrefHelper(this)
        switchDownloadOverWifi.isChecked = sharedPrefHelper.setting.isDownloadOverWifi
        // apply returns the same Setting it changed, so the assignment stores the fresh copy with
        // only isDownloadOverWifi updated.
        switchDownloadOverWifi.setOnCheckedChangeListener { _, isChecked ->
            sharedPrefHelper.setting = sharedPrefHelper.setting.apply { isDownloadOverWifi = isChecked }
        }
        relPrivacyPolicy.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("link_to_show", getString(R.string.privacy_policy_url))
            startActivity(intent)
        }
        fillLists()
    }

    // Rebuilt after every choice so the check marks follow the stored setting.
    private fun fillLists() {
        val setting = sharedPrefHelper.setting
        recyclerSearchEngine.adapter = SearchEngineAdapter(
            this,
            engines.map { Pair(it.first, it.second == setting.currentEngineUrl) }.toMutableList(),
            object : OnItemClickListener {
                override fun onClick(position: Int) {
                    sharedPrefHelper.setting =
                        sharedPrefHelper.setting.apply { currentEngineUrl = engines[position].second }
                    fillLists()
                }
            })
        recyclerLanguage.adapter = LanguageAdapter(
            this,
            languages.map { Triple(it.first, it.second, it.first == setting.languageCode) }
                .toMutableList(),
            object : OnItemClickListener {
                override fun onClick(position: Int) {
                    sharedPrefHelper.setting =
                        sharedPrefHelper.setting.apply { languageCode = languages[position].first }
                    fillLists()
                }
            })
    }
}
