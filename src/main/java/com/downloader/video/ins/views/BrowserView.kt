/*
 * Customises WebView for the browser screen. init turns on JavaScript and DOM storage, picks the
 * user agent from saved settings, and wires a WebViewClient, a WebChromeClient and a download
 * listener that all send URLs to onMediaFound. mediaList is per-page state: onPageStarted clears
 * it, and each later URL is added once and may produce a new DownloadDetails for the listener. A
 * GestureDetector fed from onTouchEvent reports a wide right-to-left fling. The user-agent methods
 * switch between the agent captured at construction and a fixed desktop one, with or without a
 * reload.
 */
package com.downloader.video.ins.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Picture
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.downloader.video.ins.db.History
import com.downloader.video.ins.extenstions.map
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.DownloadDetails

import org.json.JSONArray

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection

import kotlin.math.abs

/**
 * A WebView that reports page events to [webViewEventListener] and collects the media a page loads
 * or links. Media of the best kind found so far (video, then audio, then image, then any other
 * download) is handed over as one DownloadDetails with an entry per URL.
 */
@SuppressLint("SetJavaScriptEnabled")
class BrowserView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface WebViewEventListener {
        fun onRightToLeftSwipe()
        fun onPageCommitVisible()
        fun onPageStartLoading()
        fun onProgressChange(progress: Int)
        fun onDownloadFound(downloadDetails: DownloadDetails)
        fun onHistory(history: History)
        fun hideToolbar()
        fun showToolbar()
    }

    /**
     * kind is the index in MEDIA_TYPES (0 video, 1 audio, 2 image), or MEDIA_TYPES.size (3) for
     * any other download, so a lower kind ranks higher; size is null when unknown.
     */
    private class Media(val url: String, val type: String, val kind: Int, val size: Int?)

    var webViewEventListener: WebViewEventListener? = null

    val canGoBack: Boolean
        get() = canGoBack()

    val canGoForward: Boolean
        get() = canGoForward()

    val getScrollY: Int
        get() = scrollY

    /**
     * The engine's default agent, captured before any desktop override so that
     * setMobileUserAgentNoReload can restore it.
     */
    private val mobileUserAgent: String?
    private var isLoading = false
    private val mediaList = mutableListOf<Media>()

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A fling counts when it ends more than a third of the view's width to the left of its
            // start and is faster horizontally than vertically. For example, on a 900 px view,
            // moving from x 600 to x 250 is 350 > 300. The returned false is not used, because
            // onTouchEvent always passes the event on.
            if (e1 != null && e1.x - e2.x > width / 3 && abs(velocityX) > abs(velocityY)) {
                webViewEventListener?.onRightToLeftSwipe()
            }
            return false
        }
    })

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Read before the desktop check below, so it holds the engine's own agent even when
        // desktop mode is saved.
        mobileUserAgent = settings.userAgentString
        if (SharedPrefHelper(context).setting.isDesktopMode) {
            settings.userAgentString = DESKTOP_USER_AGENT
        }

        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                isLoading = true
                // Each page starts its media search with an empty list.
                mediaList.clear()
                webViewEventListener?.onPageStartLoading()
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                webViewEventListener?.onPageCommitVisible()
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                // Every subresource URL is checked, but anyType false keeps only video, audio and
                // image.
                url?.let { onMediaFound(it, null, null, false) }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                isLoading = false
                // favicon and title here are the BrowserView's own; the icon is stored as PNG
                // bytes in the history row, or null when the page has none.
                val icon = favicon?.let {
                    val bytes = ByteArrayOutputStream()
                    it.compress(Bitmap.CompressFormat.PNG, 100, bytes)
                    bytes.toByteArray()
                }
                webViewEventListener?.onHistory(History(null, icon, title, this@BrowserView.url, System.currentTimeMillis()))
                url?.let { onMediaFound(it, null, null, false) }
                // The links and media elements of the page, as a JSON array of absolute URLs
                evaluateJavascript(FIND_LINKS_SCRIPT) { result ->
                    if (result != null && result.startsWith("[")) {
                        // The result comes back as JSON text; anything not starting with "[" (for
                        // example "null") is skipped, and each link counts only if its type is
                        // media.
                        JSONArray(result).map { it.toString() }.forEach { onMediaFound(it, null, null, false) }
                    }
                }
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                webViewEventListener?.onProgressChange(newProgress)
            }
        }

        // A link the WebView cannot show is a download of whatever type it has.
        setDownloadListener { url, _, _, mimetype, contentLength ->
            onMediaFound(url, mimetype, if (contentLength in 1..Int.MAX_VALUE) contentLength.toInt() else null, true)
        }
    }

    /**
     * Runs on the main thread. [anyType] accepts a URL that is not video, audio or image as the
     * lowest kind.
     */
    private fun onMediaFound(url: String, contentType: String?, size: Int?, anyType: Boolean) {
        // URLs that are not http or https, and URLs already in mediaList, are dropped, so each URL
        // counts once per page.
        if (!URLUtil.isNetworkUrl(url) || mediaList.any { it.url == url }) return
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        // The type is the given content type, else the MIME type of the URL's extension, else
        // Java's guess from a name with that extension, else empty. For example,
        // ".../clip.mp4?t=1" has extension mp4 and type video/mp4.
        val type = contentType?.takeIf { it.isNotEmpty() }
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: URLConnection.guessContentTypeFromName("file.$extension")
                ?: ""
        // The first matching prefix wins; an empty type matches none.
        var kind = MEDIA_TYPES.indexOfFirst { type.startsWith(it) }
        if (kind == -1) {
            if (!anyType) return
            kind = MEDIA_TYPES.size
        }
        mediaList.add(Media(url, type, kind, size))
        // Only a URL of the best kind so far triggers a report. For example, with an image listed,
        // a new audio URL (kind 1) becomes best and reports, while a later image (kind 2) is kept
        // but not reported.
        val bestKind = mediaList.minOf { it.kind }
        if (kind != bestKind) return

        // All URLs of the best kind go into one DownloadDetails, in the order they were found. The
        // file name is guessed from the first of them and placed under the saved download
        // location.
        val chosen = mediaList.filter { it.kind == bestKind }
        val fileName = URLUtil.guessFileName(chosen[0].url, null, chosen[0].type)
        // Only an image result uses its first URL as the thumbnail; the last argument is the
        // page's URL.
        val downloadDetails = DownloadDetails(
                File(SharedPrefHelper(context).setting.downloadLocation, fileName).path,
                0,
                chosen.map { DownloadDetails.ResolutionList(null, null, it.url, it.size) },
                if (bestKind == IMAGE_KIND) chosen[0].url else null,
                this.url
        )
        webViewEventListener?.onDownloadFound(downloadDetails)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    /**
     * Falls back to an empty picture when the engine gives none.
     */
    override fun capturePicture(): Picture {
        return super.capturePicture() ?: Picture()
    }

    fun load(url: String) {
        loadUrl(url)
    }

    /**
     * Returns false when no page was loading, so there was nothing to stop.
     */
    fun stopLoadingPage(): Boolean {
        if (!isLoading) return false
        stopLoading()
        isLoading = false
        return true
    }

    fun setMobileUserAgent() {
        // Reloading fetches the page again with the new agent; the NoReload variants change only
        // the setting, which takes effect on the next load.
        setMobileUserAgentNoReload()
        reload()
    }

    fun setDesktopUserAgent() {
        setDesktopUserAgentNoReload()
        reload()
    }

    fun setMobileUserAgentNoReload() {
        settings.userAgentString = mobileUserAgent
    }

    fun setDesktopUserAgentNoReload() {
        settings.userAgentString = DESKTOP_USER_AGENT
    }

    fun hide() {
        visibility = GONE
    }

    fun show() {
        visibility = VISIBLE
    }

    companion object {
        private const val DESKTOP_USER_AGENT =
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.110 Safari/537.36"
        private val MEDIA_TYPES = listOf("video/", "audio/", "image/")
        /**
         * Index of "image/" in MEDIA_TYPES.
         */
        private const val IMAGE_KIND = 2
        /**
         * Collects the href of links and the src of video, audio and source elements, which the
         * DOM returns as absolute URLs.
         */
        private const val FIND_LINKS_SCRIPT =
                "(function(){var r=[];document.querySelectorAll('a[href],video[src],audio[src],source[src]')" +
                        ".forEach(function(e){r.push(e.href||e.src)});return r;})()"
    }
}
