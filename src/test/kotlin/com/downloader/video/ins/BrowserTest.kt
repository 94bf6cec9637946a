/*
 * Drives MainActivity under Robolectric to check the browser screen: address bar, tiles, refresh
 * button, media detection, bookmarks, history, tabs, desktop mode, sharing, incoming links,
 * promotion, rating dialog and YouTube notice. No page engine runs, so helpers fire BrowserView's
 * WebViewClient, WebChromeClient, JavaScript callback and download listener through its shadow,
 * then run the main looper. Each test points the app at a LocalServer started by serve; all such
 * servers are stopped afterwards. Checks read the app database with SQL and poll with waitFor,
 * since repository writes finish off the main thread.
 */
package com.downloader.video.ins

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.db.AppDatabase
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.dialogs.DownloadChooserDialog
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.models.DownloadDetails
import com.downloader.video.ins.stubs.LocalServer
import com.downloader.video.ins.ui.activities.MainActivity
import com.downloader.video.ins.ui.activities.WhatsAppStatusSaverActivity
import com.downloader.video.ins.util.Resource
import com.downloader.video.ins.viewmodelfactories.AppPromotionViewModelFactory
import com.downloader.video.ins.viewmodels.AppPromotionViewModel
import com.downloader.video.ins.viewmodels.BookmarkViewModel
import com.downloader.video.ins.viewmodels.TabsViewModel
import com.downloader.video.ins.views.BrowserView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a fresh SharedPrefHelper and reads the current values.
     */
    private val prefs get() = SharedPrefHelper(app)
    /**
     * Every server started by serve, kept so that stop can shut them all down; the app uses only
     * the latest one.
     */
    private val servers = mutableListOf<LocalServer>()

    @Before
    fun setUp() {
        resetAppState()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // An AdSetting with default data is stored before any activity starts; the server here
        // answers only the promotion request.
        prefs.adSetting = AdSetting("1", AdSetting.Data())
        serve(mapOf("get_app_promotion.php" to AppStart.PROMOTION))
    }

    @After
    fun stop() = servers.forEach { it.stop() }

    @Test
    fun addressBarSearchesLoadsAndSuggestsFromHistory() {
        // With this engine prefix, typing "cat videos" loads the prefix plus cat+videos, with the
        // space encoded as +.
        prefs.setting = prefs.setting.apply { currentEngineUrl = "https://duckduckgo.com/?q=" }
        val a = start().get()
        visit(a, "https://example.com/cats")
        assertEquals("https://duckduckgo.com/?q=cat+videos", type(a, "cat videos"))
        // A bare host is loaded as http with a trailing slash.
        assertEquals("http://example.com/", type(a, "example.com"))
        // the visited page is suggested while typing, the list clears when the bar is emptied
        a.findViewById<View>(R.id.lblUrl).performClick()
        val bar = a.findViewById<EditText>(R.id.txtUrl)
        val list = a.findViewById<RecyclerView>(R.id.recyclerHomeSearch)
        bar.setText("exam")
        // Suggestions arrive asynchronously, so the test waits for the single matching history
        // row.
        waitFor { list.adapter!!.itemCount == 1 }
        // Measured and laid out by hand so that findViewHolderForAdapterPosition returns a bound
        // row.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("https://example.com/cats", row.findViewById<TextView>(R.id.lblSuggestionUrl).text.toString())
        // This button copies the suggestion into the bar without loading it.
        row.findViewById<View>(R.id.imgSuggestionWrite).performClick()
        assertEquals("https://example.com/cats", bar.text.toString())
        bar.setText("")
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        bar.setText("cats")
        waitFor { list.adapter!!.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // Tapping the row itself loads the suggested URL.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("https://example.com/cats", shadowOf(web(a)).lastLoadedUrl)
    }

    @Test
    fun tilesOpenTheirSites() {
        val a = start().get()
        // Each tile is tapped after reopening the home screen; idle(400) moves the main looper's
        // clock on so that delayed work runs.
        mapOf(R.id.relGoogle to "https://www.google.com/", R.id.relYahoo to "https://in.yahoo.com/",
                R.id.relPintrest to "https://in.pinterest.com/", R.id.relTwitter to "https://twitter.com/",
                R.id.relFacebook to "https://www.facebook.com/", R.id.relInstagram to "https://www.instagram.com/",
                R.id.relTiktok to "https://www.tiktok.com/").forEach { (tile, url) ->
            a.findViewById<View>(R.id.relBottomHome).performClick()
            a.findViewById<View>(tile).performClick()
            idle(400)
            assertEquals(url, shadowOf(web(a)).lastLoadedUrl)
        }
        a.findViewById<View>(R.id.relWhatsapp).performClick()
        idle(400)
        // The WhatsApp tile starts a separate activity instead of loading a page.
        assertEquals(WhatsAppStatusSaverActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun barButtonRefreshesStopsOrClears() {
        val a = start().get()
        val web = web(a)
        val button = a.findViewById<View>(R.id.imgRefresh)
        val bar = a.findViewById<EditText>(R.id.txtUrl)
        a.findViewById<View>(R.id.lblUrl).performClick()
        bar.setText("example.org/page")
        button.performClick()
        assertEquals("http://example.org/page", shadowOf(web).lastLoadedUrl)
        // Firing onPageStarted by hand puts the screen in loading state, in which the button's tag
        // reads clear_image.
        shadowOf(web).webViewClient.onPageStarted(web, web.url, null)
        assertEquals("clear_image", button.tag)
        // While loading, the first tap leaves the URL in the bar and the second tap empties it.
        button.performClick()
        assertEquals("http://example.org/page", bar.text.toString())
        button.performClick()
        assertEquals("", bar.text.toString())
        // onPageCommitVisible ends the loading state for the button, which goes back to refresh;
        // its tap reloads exactly once.
        shadowOf(web).webViewClient.onPageCommitVisible(web, web.url)
        assertEquals("refresh_image", button.tag)
        button.performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun mediaOnThePageOpensTheChooser() {
        val a = start().get()
        val page = "https://videos.example.com/watch/1"
        visit(a, page)
        val web = web(a)
        val fab = a.findViewById<View>(R.id.fabDownload)
        // A stylesheet has no media type, so the download button stays hidden.
        shadowOf(web).webViewClient.onLoadResource(web, "https://videos.example.com/style.css")
        assertEquals(View.GONE, fab.visibility)
        // The query string is ignored when the extension is taken, so this URL counts as video and
        // shows the button.
        shadowOf(web).webViewClient.onLoadResource(web, "https://cdn.example.com/media/clip.mp4?t=1")
        assertEquals(View.VISIBLE, fab.visibility)
        val d = chooser(a)
        // The path lies inside the download folder and keeps the .mp4 name guessed from the URL;
        // downloadFrom is the page, not the media file.
        assertTrue(d.storagePath!!.startsWith(prefs.setting.downloadLocation + "/"))
        assertTrue(d.storagePath!!.endsWith(".mp4"))
        assertEquals(listOf("https://cdn.example.com/media/clip.mp4?t=1"), d.resolutionList.map { it.networkPath })
        assertEquals(page, d.downloadFrom)
        // the next page starts without it
        shadowOf(web).webViewClient.onPageStarted(web, "https://videos.example.com/watch/2", null)
        assertEquals(View.GONE, fab.visibility)
    }

    @Test
    fun mediaKindsAndSizes() {
        val a = start().get()
        visit(a, "https://example.com/gallery")
        val web = web(a)
        // An image alone is the best kind, so it supplies the thumbnail.
        shadowOf(web).webViewClient.onLoadResource(web, "https://example.com/a.jpg")
        assertEquals("https://example.com/a.jpg", chooser(a).thumbUrl)
        // a linked song outranks the image, a download of known size joins it
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("""["https://example.com/song.mp3","https://example.com/b.png"]""")
        // This URL has no extension, so the given audio/mpeg decides its kind and 2048 its size.
        shadowOf(web).downloadListener.onDownloadStart("https://example.com/get?id=2", "", "", "audio/mpeg", 2048)
        val d = chooser(a)
        // Both audio URLs are chosen in the order found; the name comes from the first, song.mp3,
        // whose size is unknown, and there is no thumbnail because audio outranks the image.
        assertTrue(d.storagePath!!.endsWith("song.mp3"))
        assertEquals(listOf(null, 2048), d.resolutionList.map { it.size })
        assertNull(d.thumbUrl)
    }

    @Test
    fun bookmarkHistoryAndTabs() {
        val a = start().get()
        // A favicon set before the visit gives the history row and the bookmark icon bytes.
        shadowOf(web(a)).setFavicon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        visit(a, "https://example.com/open")
        waitFor { rows("SELECT url FROM history") == listOf("https://example.com/open") }
        val star = a.findViewById<View>(R.id.imgBookmark)
        // Taken from the activity's ViewModelStore, so it is the activity's own instance if the
        // activity already created one.
        val bookmarks = ViewModelProvider(a, RepoProvider.provideBookmarkViewModelFactory(a)).get(BookmarkViewModel::class.java).bookMarkList
        star.performClick()
        // the activity has the row before the second tap, or the row's late arrival lights the star again
        waitFor { rows("SELECT siteUrl FROM bookmark WHERE length(icon) > 0") == listOf("https://example.com/open") && bookmarks.value?.size == 1 }
        // The star's tag shows its state: "bookmarked" after the first tap, and "bookmark" once
        // the second tap has deleted the row.
        assertEquals("bookmarked", star.tag)
        star.performClick()
        waitFor { rows("SELECT siteUrl FROM bookmark").isEmpty() }
        assertEquals("bookmark", star.tag)

        popup(a, R.id.action_new_private_tab)
        // A private tab adds a row with isPrivate 1 after the first tab's 0, and the toolbar
        // switches to the private colour.
        waitFor { rows("SELECT isPrivate FROM tabs") == listOf("0", "1") && toolbarColor(a) == R.color.privateTabColor }
        visit(a, "https://example.com/secret")
        popup(a, R.id.action_new_tab)
        waitFor { rows("SELECT isPrivate FROM tabs") == listOf("0", "1", "0") && toolbarColor(a) == R.color.colorPrimary }
        visit(a, "https://example.com/normal")
        waitFor { rows("SELECT url FROM history").size == 2 }
        // Only the two visits made in normal tabs are in history; the private tab's page is not.
        assertEquals(listOf("https://example.com/open", "https://example.com/normal"), rows("SELECT url FROM history"))

        // a right-to-left swipe closes the current tab, once the activity has the page in its tab list
        val tabs = ViewModelProvider(a, RepoProvider.provideTabsViewModelFactory(a)).get(TabsViewModel::class.java).allTabs
        // Waits until the last tab row records the normal page as its lastPage.
        waitFor { tabs.value?.lastOrNull()?.lastPage == "https://example.com/normal" }
        // The id of the tab the swipe should close; afterwards it must be gone and the new current
        // id must exist in the table.
        val closing = prefs.currentTabId
        idle()
        val t = SystemClock.uptimeMillis()
        // Three events 20 ms apart move from x 300 to x 10, a fast 290 px leftward motion that
        // BrowserView's GestureDetector can take as a fling.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 10f).forEachIndexed { i, (action, x) ->
            web(a).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, 100f, 0))
        }
        waitFor { closing.toString() !in rows("SELECT id FROM tabs") && prefs.currentTabId.toString() in rows("SELECT id FROM tabs") }
        assertFalse(closing.toString() in rows("SELECT id FROM tabs"))
    }

    @Test
    fun desktopSiteIsToggledAndKept() {
        val a = start().get()
        // Switching through the toolbar menu saves desktop mode and changes the agent without
        // reloading.
        menu(a, R.id.action_desktop_site)
        assertTrue(prefs.setting.isDesktopMode)
        assertTrue(web(a).settings.userAgentString.contains("X11"))
        assertEquals(0, shadowOf(web(a)).reloadInvocations)
        // A new activity reads the saved setting, so its view starts with the desktop agent.
        val b = start().get()
        assertTrue(web(b).settings.userAgentString.contains("X11"))
        visit(b, "https://example.com/")
        // Switching back from the popup on a loaded page saves mobile mode and reloads once.
        popup(b, R.id.action_desktop_site_browsing)
        assertFalse(prefs.setting.isDesktopMode)
        assertFalse(web(b).settings.userAgentString.contains("X11"))
        assertEquals(1, shadowOf(web(b)).reloadInvocations)
    }

    @Test
    fun copyAndShareLinkAndShareApp() {
        val a = start().get()
        visit(a, "https://example.com/share")
        popup(a, R.id.action_copy_link)
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://example.com/share", clip.getItemAt(0).text.toString())
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast())
        popup(a, R.id.action_share)
        assertEquals("https://example.com/share", shared(a))
        a.onBackPressed()
        menu(a, R.id.action_share_with_friends)
        // Sharing the app sends a Play Store link that carries the app's own package name.
        assertTrue(shared(a).contains("play.google.com/store/apps/details?id=${app.packageName}"))
    }

    @Test
    fun linksFromOtherAppsOpenInNewTabs() {
        // An ACTION_VIEW link at start and a later link_to_show extra each open in a new tab, so
        // the tabs table ends with the first tab's null lastPage plus both URLs.
        val c = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/shared")))
        waitFor { shadowOf(web(c.get())).lastLoadedUrl == "https://example.org/shared" }
        assertEquals("https://example.org/shared", shadowOf(web(c.get())).lastLoadedUrl)
        // newIntent delivers the second link to the running activity instead of starting a new
        // one.
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("link_to_show", "https://example.net/copied"))
        waitFor { shadowOf(web(c.get())).lastLoadedUrl == "https://example.net/copied" }
        assertEquals(setOf(null, "https://example.org/shared", "https://example.net/copied"), rows("SELECT lastPage FROM tabs").toSet())
    }

    @Test
    fun promotionCardShowsTheServersAppAndHidesOnError() {
        val a = start().get()
        val card = a.findViewById<View>(R.id.relPromotion)
        waitFor { card.visibility == View.VISIBLE }
        assertEquals("Promoted app", a.findViewById<TextView>(R.id.lblPromotionAppName).text.toString())
        card.performClick()
        assertEquals(Uri.parse("https://example.com/app"), shadowOf(a).nextStartedActivity.data)
        // back home after the server lost it: the card hides
        serve(emptyMap())
        visit(a, "https://example.com/")
        // Returning home asks for the promotion again, and this time the request ends in Error.
        a.findViewById<View>(R.id.relBottomHome).performClick()
        // The activity's own view model, read so the test can wait for the Error state before
        // checking the card.
        val live = ViewModelProvider(a, AppPromotionViewModelFactory()).get(AppPromotionViewModel::class.java).appPromotionLive
        waitFor { live.value is Resource.Error }
        assertTrue(live.value is Resource.Error)
        assertEquals(View.GONE, card.visibility)
    }

    @Test
    fun ratingDialogOnSecondToSixthStart() {
        // Each pass builds a new MainActivity on the same preferences; the rating dialog appears
        // on the second through sixth starts only.
        val shown = (1..7).map {
            val a = start().get()
            a.supportFragmentManager.findFragmentByTag("RateUsDialog") != null
        }
        assertEquals(listOf(false, true, true, true, true, true, false), shown)
    }

    @Test
    fun youtubeNoticeOnce() {
        val a = start().get()
        visit(a, "https://www.youtube.com/")
        // The notice appears on the first YouTube visit; choosing Dailymotion loads that site and
        // closes the notice, and a second visit shows no notice.
        val notice = a.supportFragmentManager.findFragmentByTag("YoutubeRestrictionDialog")!!
        notice.requireView().findViewById<View>(R.id.relDailymotion).performClick()
        idle()
        assertEquals("https://www.dailymotion.com/", shadowOf(web(a)).lastLoadedUrl)
        assertNull(a.supportFragmentManager.findFragmentByTag("YoutubeRestrictionDialog"))
        visit(a, "https://www.youtube.com/")
        assertNull(a.supportFragmentManager.findFragmentByTag("YoutubeRestrictionDialog"))
    }

    private fun serve(responses: Map<String, String>) {
        val server = LocalServer(responses).start().also { servers += it }
        // Points the app at this server through the app.server.url system property.
        System.setProperty("app.server.url", server.url())
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Waits until currentTabId is no longer -1 before handing the activity to the test.
        waitFor { prefs.currentTabId != -1 }
        return c
    }

    private fun web(a: MainActivity) = a.findViewById<BrowserView>(R.id.webView)

    /** Types into the address bar and presses enter; returns the URL the view loads. */
    private fun type(a: MainActivity, text: String): String {
        a.findViewById<View>(R.id.lblUrl).performClick()
        // onEditorAction with IME_ACTION_GO acts like pressing enter on the keyboard.
        a.findViewById<EditText>(R.id.txtUrl).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_GO)
        return shadowOf(web(a)).lastLoadedUrl
    }

    /** Opens a page through the address bar, driving the engine's callbacks. */
    private fun visit(a: MainActivity, url: String) {
        val web = web(a)
        // Fires the callbacks in a load's order: start, progress 100, commit visible, finish.
        // onPageFinished also writes history and runs the link script, whose callback stays
        // available as lastEvaluatedJavascriptCallback.
        assertEquals(url, type(a, url))
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        client.onPageCommitVisible(web, url)
        client.onPageFinished(web, url)
        idle()
    }

    private fun chooser(a: MainActivity): DownloadDetails {
        a.findViewById<View>(R.id.fabDownload).performClick()
        idle()
        // The dialog is dismissed at once and its download_details argument is returned, so the
        // test sees what the activity passed without using the dialog.
        val dialog = a.supportFragmentManager.findFragmentByTag("DownloadChooserDialog") as DownloadChooserDialog
        dialog.dismissAllowingStateLoss()
        idle()
        return dialog.requireArguments().getSerializable("download_details") as DownloadDetails
    }

    private fun menu(a: MainActivity, id: Int) {
        idle()
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        // findItem!! fails the test if the item is missing before it is performed.
        toolbar.menu.apply { findItem(id)!! }.performIdentifierAction(id, 0)
        idle()
    }

    private fun popup(a: MainActivity, id: Int) {
        a.findViewById<View>(R.id.imgMoreMenu).performClick()
        idle()
        // The popup's list is the first ListView found in its content view; the item with the
        // wanted id is then clicked by its position.
        val list = find(shadowOf(app).latestPopupWindow.contentView)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).itemId == id }
        list.performItemClick(null, position, 0)
        idle()
    }

    private fun find(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun shared(a: MainActivity): String {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing goes through a chooser intent, and the shared text sits in the wrapped intent's
        // EXTRA_TEXT.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun toolbarColor(a: MainActivity): Int? {
        val color = (a.findViewById<View>(R.id.toolbar).background as? ColorDrawable)?.color
        // Maps the toolbar's background colour back to whichever of the two colour resources it
        // equals, or null.
        return listOf(R.color.privateTabColor, R.color.colorPrimary).firstOrNull { ContextCompat.getColor(app, it) == color }
    }

    private fun rows(sql: String): List<String?> =
            AppDatabase.getInstance(app).openHelper.readableDatabase.query(sql).use { c ->
                (0 until c.count).map { c.moveToPosition(it); c.getString(0) }
            }

    /**
     * With 0 it runs every ready main-looper task; otherwise it also moves the clock ahead by ms
     * so that delayed tasks run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (ms == 0L) idle() else idleFor(Duration.ofMillis(ms)) }

    /**
     * Polls for up to five seconds, running the main looper between 20 ms sleeps so that results
     * of background database and network work get delivered; on timeout the test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue("timed out", done())
    }
}
