/*
 * Walks the app's main screens under Robolectric: the splash and intro on first and later starts,
 * settings, bookmarks, history, tabs, and the tabs screen's bottom bar. MainActivity lives in one
 * controller, mainScreen, which home sets. arrive pauses and stops it when it starts another
 * screen, and back restarts and resumes it once that screen has finished. Results are read from
 * SharedPrefHelper, from the WebView shadow's last loaded URL, and straight from the Room database
 * through raw SQL in rows. Background work is awaited with waitFor, which drains the main looper
 * while polling.
 */
package com.downloader.video.ins

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.db.AppDatabase
import com.downloader.video.ins.db.Bookmark
import com.downloader.video.ins.db.History
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.stubs.LocalServer
import com.downloader.video.ins.ui.activities.*
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPrefHelper(app)
    /**
     * Set only by serve, so tearDown stops a server only in tests that started one.
     */
    private var server: LocalServer? = null
    /**
     * Set by home. arrive from MainActivity and back both use it, so they need home to have run
     * first, or lateinit throws.
     */
    private lateinit var mainScreen: ActivityController<MainActivity>

    @Before
    fun setUp() {
        resetAppState()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * On the first start, splash stores the served ad settings and opens the intro. Three Next
     * taps open MainActivity and finish the intro, and a second start goes straight to
     * MainActivity.
     */
    @Test
    fun firstStartGoesSplashIntroHome_secondStartGoesHome() {
        serve(mapOf("get_ads.php" to AppStart.ADS))
        val intro = splash()
        assertEquals(IntroActivity::class.java.name, intro.component!!.className)
        // The value comes from the AppStart.ADS body served for get_ads.php.
        assertEquals(3, prefs.adSetting.data.desiredClick)
        val screen = Robolectric.buildActivity(IntroActivity::class.java, intro).setup().get()
        repeat(3) { screen.findViewById<View>(R.id.btnIntroNext).performClick() }
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        // A second launch through splash now opens MainActivity directly.
        assertEquals(MainActivity::class.java.name, splash().component!!.className)
    }

    /**
     * The language row saves its code at once, and the next start through splash applies it to the
     * default locale and to the home screen's labels. With an empty route map, the ad settings end
     * as status "0" with a default Data.
     */
    @Test
    fun languageChosenInSettingsIsAppliedAtNextStart_failingServerStoresPlaceholder() {
        serve(emptyMap())
        splash()
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        rowWithText(screen.findViewById(R.id.recyclerLanguage), "Español").performClick()
        assertEquals("es", prefs.setting.languageCode)
        // Built from the intent the second splash started, so the language is applied along that
        // path.
        val home = Robolectric.buildActivity(MainActivity::class.java, splash()).setup().get()
        assertEquals("es", Locale.getDefault().language)
        assertEquals("Mis archivos", (home.findViewById<ViewGroup>(R.id.relBottomMyFiles).getChildAt(0) as TextView).text.toString())
        assertEquals("0", prefs.adSetting.status)
        assertEquals(AdSetting.Data(), prefs.adSetting.data)
    }

    @Test
    fun bookmarkEditedThenDeletedLeavesListAndStar() {
        val main = home()
        // Opens page A in a new tab, then the star stores a bookmark row and changes its tag to
        // "bookmarked".
        open(main, Tabs(null, "Page A", null, URL_A, false))
        val star = main.findViewById<View>(R.id.imgBookmark)
        star.performClick()
        waitFor { rows("SELECT title FROM bookmark") == listOf("Page A") }
        assertEquals("bookmarked", star.tag)
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_bookmarks))
        val screen = arrive(main, BookmarkActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerBookmark)
        waitFor { list.adapter!!.itemCount == 1 }

        // The edit dialog holds a single EditText, and the positive button saves its text as the
        // new title in the list and in the table.
        choose(row(list, 0).findViewById(R.id.lblMore), R.id.action_edit_bookmark)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("Renamed")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { row(list, 0).findViewById<TextView>(R.id.lblTitle).text.toString() == "Renamed" }
        assertEquals(listOf("Renamed"), rows("SELECT title FROM bookmark"))

        // Deleting empties the list. The screen is finished by hand because back asserts that it
        // is finishing, and on return the star's tag is back to "bookmark".
        choose(row(list, 0).findViewById(R.id.lblMore), R.id.action_delete_bookmark)
        waitFor { list.adapter!!.itemCount == 0 }
        screen.finish()
        back(screen)
        waitFor { star.tag == "bookmark" }
    }

    @Test
    fun historyEntryOpensInNewTab_clearEmptiesHistory() {
        // Two entries are inserted through the repository before the home screen exists.
        runBlocking {
            RepoProvider.provideHistoryRepo(app).insert(History(null, null, "Page A", URL_A, 1L))
            RepoProvider.provideHistoryRepo(app).insert(History(null, null, "Page B", URL_B, 2L))
        }
        val main = home()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_history))
        var screen = arrive(main, HistoryActivity::class.java)
        var list = screen.findViewById<RecyclerView>(R.id.recyclerHistory)
        waitFor { list.adapter!!.itemCount == 2 }
        // Clicking an entry opens it in a new tab and finishes the history screen, as back
        // asserts.
        rowWithText(list, "Page A").performClick()
        back(screen)
        waitFor { url(main) == URL_A }
        // One null lastPage for the tab home started with, then URL_A for the new tab, in the
        // order the query returns them.
        assertEquals(listOf(null, URL_A), rows("SELECT lastPage FROM tabs"))

        main.onOptionsItemSelected(RoboMenuItem(R.id.action_history))
        screen = arrive(main, HistoryActivity::class.java)
        list = screen.findViewById(R.id.recyclerHistory)
        waitFor { list.adapter!!.itemCount == 2 }
        // Clear empties both the list and the history table.
        screen.findViewById<View>(R.id.lblClearHistory).performClick()
        waitFor { list.adapter!!.itemCount == 0 }
        assertEquals(emptyList<String>(), rows("SELECT url FROM history"))
    }

    @Test
    fun settingsEngineUsedByNextSearch_wifiSaved_privacyOpensWebView() {
        val main = home()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_setting))
        val screen = arrive(main, SettingActivity::class.java)
        // The wifi switch is stored as soon as it is clicked.
        screen.findViewById<View>(R.id.switchDownloadOverWifi).performClick()
        assertTrue(prefs.setting.isDownloadOverWifi)

        screen.findViewById<View>(R.id.relPrivacyPolicy).performClick()
        val page = arrive(screen, WebViewActivity::class.java)
        assertEquals(app.getString(R.string.privacy_policy_url), url(page))

        // After Bing is picked and MainActivity resumes, a typed search is sent as Bing's query
        // URL with spaces encoded as plus signs: "cute cats" becomes q=cute+cats.
        rowWithText(screen.findViewById(R.id.recyclerSearchEngine), "Bing").performClick()
        screen.finish()
        back(screen)
        main.findViewById<EditText>(R.id.txtUrl).apply { setText("cute cats") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://www.bing.com/search?q=cute+cats", url(main))
    }

    @Test
    fun tabsCountPickAndCloseCurrentMovesToNeighbour() {
        val main = home()
        open(main, Tabs(null, "A", null, URL_A, false))
        open(main, Tabs(null, "B", null, URL_B, false))
        // Three tabs: the one home started with, plus A and B.
        var tabs = openTabs(main)
        assertEquals("3", tabs.findViewById<TextView>(R.id.lblTabCount).text.toString())
        // Picking position 1 makes tab A current, stored as its database id.
        row(tabs.findViewById(R.id.recyclerTab), 1).performClick()
        back(tabs)
        waitFor { url(main) == URL_A }
        // The ids in query order: ids[0] is home's tab, ids[1] is A, and ids[2] is B.
        val ids = rows("SELECT id FROM tabs")
        assertEquals(ids[1], prefs.currentTabId.toString())

        tabs = openTabs(main)
        // Closing the current tab A removes only its row and makes the tab before it, ids[0],
        // current. Back on MainActivity, the web view ends up hidden.
        row(tabs.findViewById(R.id.recyclerTab), 1).findViewById<View>(R.id.imgClose).performClick()
        waitFor { rows("SELECT id FROM tabs") == listOf(ids[0], ids[2]) }
        assertEquals(ids[0], prefs.currentTabId.toString())
        back(tabs)
        waitFor { main.findViewById<View>(R.id.webView).visibility == View.GONE }
        assertEquals("2", openTabs(main).findViewById<TextView>(R.id.lblTabCount).text.toString())
    }

    /**
     * The private side with no private tabs shows its placeholder as flipper child 1. Adding a tab
     * finishes the tabs screen, and the new normal tab becomes current.
     */
    @Test
    fun tabsPrivatePlaceholder_addedTabOpens() {
        val main = home()
        val tabs = openTabs(main)
        tabs.findViewById<View>(R.id.relPrivateTab).performClick()
        assertEquals(1, tabs.findViewById<ViewFlipper>(R.id.viewFlipperTabs).displayedChild)
        assertTrue(tabs.findViewById<View>(R.id.linearNoPrivateTab).isShown)

        tabs.findViewById<View>(R.id.relTab).performClick()
        tabs.findViewById<View>(R.id.imgAddTab).performClick()
        waitFor { tabs.isFinishing }
        back(tabs)
        val ids = rows("SELECT id FROM tabs WHERE isPrivate = 0")
        assertEquals(2, ids.size)
        assertEquals(ids[1], prefs.currentTabId.toString())
        assertEquals("2", openTabs(main).findViewById<TextView>(R.id.lblTabCount).text.toString())
        // MainActivity saved the new tab, with its picture, as the one it showed
        waitFor { rows("SELECT image FROM tabs WHERE id = ${ids[1]}")[0]?.endsWith("/${ids[1]}.png") == true }
    }

    @Test
    fun closingTheLastTabLeavesAFreshOneThatStays() {
        val main = home()
        // A private tab is added, and every query here counts only rows with isPrivate = 0.
        runBlocking { RepoProvider.provideTabsRepo(app).insert(Tabs(null, "Homepage", null, null, true)) }
        val normal = "SELECT id FROM tabs WHERE isPrivate = 0"
        val closed = rows(normal)
        var tabs = openTabs(main)
        row(tabs.findViewById(R.id.recyclerTab), 0).findViewById<View>(R.id.imgClose).performClick()
        // closed holds the ids from before the close, so the check also requires the one remaining
        // tab to be a different row.
        waitFor { rows(normal).let { it.size == 1 && it != closed } }
        tabs.finish()
        back(tabs)
        // the browser is on the fresh tab: the next page visited goes into it and into history
        waitFor { rows(normal) == listOf(prefs.currentTabId.toString()) }
        val web = main.findViewById<WebView>(R.id.webView)
        // lblUrl reveals txtUrl, and GO loads URL_A into the web view.
        main.findViewById<View>(R.id.lblUrl).performClick()
        main.findViewById<EditText>(R.id.txtUrl).apply { setText(URL_A) }.onEditorAction(EditorInfo.IME_ACTION_GO)
        // The callbacks are called by hand so the app sees URL_A commit and finish and records it.
        shadowOf(web).webViewClient.apply { onPageCommitVisible(web, URL_A); onPageFinished(web, URL_A) }
        waitFor { rows("SELECT url FROM history") == listOf(URL_A) }
        waitFor { rows("SELECT lastPage FROM tabs WHERE isPrivate = 0") == listOf(URL_A) }
        // MainActivity pauses again: the closed tab must not come back
        tabs = openTabs(main)
        assertEquals("1", tabs.findViewById<TextView>(R.id.lblTabCount).text.toString())
        assertEquals(rows(normal), listOf(prefs.currentTabId.toString()))
    }

    /**
     * A history row is deleted, and the remaining row's link is copied and shared. The bookmark
     * row's link is copied and shared too, and a click on that row opens it in a new tab.
     */
    @Test
    fun historyRowDeleteCopyShare_bookmarkRowCopyShareOpensInNewTab() {
        runBlocking {
            RepoProvider.provideHistoryRepo(app).insert(History(null, null, "Page A", URL_A, 1L))
            RepoProvider.provideHistoryRepo(app).insert(History(null, null, "Page B", URL_B, 2L))
            RepoProvider.provideBookmarkRepo(app).insert(Bookmark(null, null, "Page B", URL_B))
        }
        val main = home()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_history))
        var screen: Activity = arrive(main, HistoryActivity::class.java)
        var list = screen.findViewById<RecyclerView>(R.id.recyclerHistory)
        waitFor { list.adapter!!.itemCount == 2 }
        // The deleted row is row 0, and since URL_A remains, row 0 held Page B, the entry with the
        // later time.
        choose(row(list, 0).findViewById(R.id.lblMore), R.id.action_delete_history)
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(URL_A), rows("SELECT url FROM history"))
        copyAndShare(screen, row(list, 0).findViewById(R.id.lblMore), URL_A)
        screen.finish()
        back(screen)

        main.onOptionsItemSelected(RoboMenuItem(R.id.action_bookmarks))
        screen = arrive(main, BookmarkActivity::class.java)
        list = screen.findViewById(R.id.recyclerBookmark)
        waitFor { list.adapter!!.itemCount == 1 }
        copyAndShare(screen, row(list, 0).findViewById(R.id.lblMore), URL_B)
        // The bookmark click opens URL_B in a new tab and finishes the bookmark screen.
        row(list, 0).performClick()
        back(screen)
        waitFor { url(main) == URL_B }
        assertEquals(listOf(null, URL_B), rows("SELECT lastPage FROM tabs"))
    }

    /**
     * Each pass opens the tabs screen, taps one bottom-bar item, checks which screen starts, and
     * returns. Since back asserts finishing, every item, Home included, finishes the tabs screen.
     */
    @Test
    fun tabsBottomBarOpensMyFilesDownloadsAndHome() {
        val main = home()
        for ((id, cls) in listOf(R.id.relBottomMyFiles to MyFilesActivity::class.java,
                R.id.relBottomDownload to DownloadingActivity::class.java, R.id.relBottomHome to MainActivity::class.java)) {
            val tabs = openTabs(main)
            tabs.findViewById<View>(id).performClick()
            // The list mixes activity classes, so each one is cast to Class<Activity> for arrive.
            @Suppress("UNCHECKED_CAST") arrive(tabs, cls as Class<Activity>)
            back(tabs)
        }
    }

    /**
     * Copy must put url as the first clip item. Share must start a chooser whose wrapped intent
     * carries url as EXTRA_TEXT.
     */
    private fun copyAndShare(screen: Activity, more: View, url: String) {
        choose(more, R.id.action_copy_link)
        assertEquals(url, screen.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        choose(more, R.id.action_share)
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun serve(routes: Map<String, String>) {
        // The server's address is published as the system property app.server.url.
        server = LocalServer(routes).start()
        System.setProperty("app.server.url", server!!.url())
    }

    /** Starts the launcher screen and returns what it opens after its 3 s. */
    private fun splash(): Intent {
        // The package's launch intent must point at SplashActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Waits until ad settings are stored before advancing the clock, so the started screen
        // follows the loaded settings.
        waitFor { prefs.adSetting.data != null }
        // Advances the main looper 3 s so the splash's delayed start runs; nextStartedActivity is
        // null if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(splash).nextStartedActivity
    }

    /** The home screen, with every menu start going through an interstitial (which the stubs never fill). */
    private fun home(): MainActivity {
        prefs.adSetting = AdSetting("1", AdSetting.Data(desiredClick = 1))
        mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until currentTabId moves off -1, that is, until a tab is current.
        waitFor { prefs.currentTabId != -1 }
        return mainScreen.get()
    }

    /** The screen over MainActivity has closed: MainActivity shows again. */
    private fun back(screen: Activity) {
        assertTrue(screen.isFinishing)
        // Restart and resume mirror the pause and stop that arrive applied when this screen left
        // MainActivity.
        mainScreen.restart().resume()
        idle()
    }

    private fun open(main: MainActivity, tab: Tabs) {
        // Waits until the web view loaded the tab's lastPage and the current tab id equals the
        // highest id in the table, the new row.
        main.openInNewTab(tab)
        waitFor { url(main) == tab.lastPage && prefs.currentTabId.toString() == rows("SELECT MAX(id) FROM tabs")[0] }
    }

    /**
     * After arriving, waits until the tab list has as many items as there are normal tabs in the
     * table; both sides are compared as text.
     */
    private fun openTabs(main: MainActivity): TabsActivity {
        main.findViewById<View>(R.id.relBottomTabs).performClick()
        return arrive(main, TabsActivity::class.java).also { tabs ->
            val count = rows("SELECT COUNT(*) FROM tabs WHERE isPrivate = 0")[0]
            waitFor { tabs.findViewById<RecyclerView>(R.id.recyclerTab).adapter!!.itemCount.toString() == count }
        }
    }

    /**
     * Polls because a screen may start only after background work. The first intent found is kept,
     * since nextStartedActivity removes it from the shadow's queue. MainActivity is then paused
     * and stopped, as it would be under a new screen.
     */
    private fun <T : Activity> arrive(from: Activity, cls: Class<T>): T {
        var next: Intent? = null
        waitFor { next = next ?: shadowOf(from).nextStartedActivity; next != null }
        assertEquals(cls.name, next!!.component!!.className)
        if (from is MainActivity) mainScreen.pause().stop()
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /**
     * The URL the web view was last asked to load, as recorded by its Robolectric shadow.
     */
    private fun url(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    private fun row(list: RecyclerView, position: Int): View {
        // Measured and laid out by hand at 1080 by 4000 pixels so the holder at position is bound;
        // !! fails if it is not.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Binds each adapter position and returns the first row with a TextView whose text equals text
     * anywhere in its tree; first throws if there is none.
     */
    private fun rowWithText(list: RecyclerView, text: String): View =
        (0 until list.adapter!!.itemCount).map { row(list, it) }
            .first { views(it).any { v -> v is TextView && v.text.toString() == text } }

    /** Opens a row's popup menu from its anchor and picks the item. */
    private fun choose(anchor: View, itemId: Int) {
        anchor.performClick()
        // The popup holds a single ListView. The item is found by menu item id rather than by
        // position, so menu order does not matter.
        val menu = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().single()
        menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == itemId }, 0)
        idle()
    }

    /**
     * The view itself, followed by all of its descendants depth-first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Each result row's first column as a String, null where the value is SQL NULL. The cursor is
     * closed by use.
     */
    private fun rows(sql: String): List<String?> =
        AppDatabase.getInstance(app).openHelper.readableDatabase.query(sql).use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background work (Room, the server calls) finish, up to three seconds. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 3000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        // Checks once more after the loop, so a condition met on the final pass still counts, and
        // a timeout fails with "timed out".
        assertTrue("timed out", done())
    }

    companion object {
        /**
         * Two distinct addresses that tests compare against the web view's last loaded URL and the
         * database columns.
         */
        const val URL_A = "https://example.com/a"
        const val URL_B = "https://example.com/b"
    }
}
