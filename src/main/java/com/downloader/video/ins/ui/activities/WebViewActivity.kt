/*
 * Shows in a full-page WebView the address passed in the "link_to_show" extra, falling back to a
 * fixed default address. onCreate reads the extra and then initWebView shows the progress bar,
 * configures the view and loads the page. The client hides the bar once page content becomes
 * visible.
 */
package com.downloader.video.ins.ui.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible

class WebViewActivity : AppCompatActivity() {
    /**
     * Set in onCreate before initWebView reads it.
     */
    private lateinit var linkToShow: String
    private val customWebViewClient =
        object : WebViewClient() {
            // Fires when the new page's content is about to be drawn; the bar is not shown again
            // for later navigations.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                findViewById<ProgressBar>(R.id.progressBar).beGone()
            }
        }

    /**
     * An empty chrome client keeps the default handling for dialogs and progress events.
     */
    private val customWebChromeClient = object : WebChromeClient() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        linkToShow =
            intent.getStringExtra("link_to_show") ?: "https://www.google.com/"
        initWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        findViewById<ProgressBar>(R.id.progressBar).beVisible()
        val webView: WebView = findViewById(R.id.webView)
        webView.webChromeClient = customWebChromeClient
        webView.webViewClient = customWebViewClient
        val webSettings = webView.settings
        // Scripts and DOM storage are on for pages that need them, but scripts may not open
        // windows without a user gesture.
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = false
        webSettings.domStorageEnabled = true
        // A fixed mobile user agent replaces the WebView default, so servers see the same string
        // on every device.
        webSettings.userAgentString =
            "Mozilla/5.0 (Linux; Android 10; Pixel Build/QP1A.190711.019; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Mobile Safari/537.36"
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        // Pages are laid out at their viewport width, then zoomed out to fit the screen.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // Looks up the same view again as the webView above.
        findViewById<WebView>(R.id.webView).loadUrl(linkToShow)
    }
}
