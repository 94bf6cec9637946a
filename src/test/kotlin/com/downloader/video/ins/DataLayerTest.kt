package com.downloader.video.ins

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.downloader.video.ins.db.Bookmark
import com.downloader.video.ins.db.History
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.models.Setting
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.viewmodels.BookmarkViewModel
import com.downloader.video.ins.viewmodels.HistoryViewModel
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import com.downloader.video.ins.viewmodels.TabsViewModel
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = resetAppState()

    @Test
    fun tabsHistoryBookmarksAndPrivateRowsAreReadBackAfterRestart() {
        var tabs = viewModel<TabsViewModel>(RepoProvider.provideTabsViewModelFactory(app))
        val seeded = tabs.allTabs.await { it.isNotEmpty() }.single()
        assertEquals("Homepage" to false, seeded.title to seeded.isPrivate)
        tabs.insertTab(seeded.apply { title = "Example"; lastPage = "https://example.com/" })
        tabs.insertPrivateTab()
        tabs.insertTab()
        tabs.removeTab(tabs.tabs.await { it.size == 2 }.last())

        var history = viewModel<HistoryViewModel>(RepoProvider.provideHistoryViewModelFactory(app))
        history.insert(History(null, byteArrayOf(1, 2, 3), "Kept", "https://kept.example/", 1000L))
        history.insert(History(null, null, "Gone", "https://gone.example/", 2000L))
        history.delete(history.historyList.await { it.size == 2 }.first { it.title == "Gone" })

        var bookmarks = viewModel<BookmarkViewModel>(RepoProvider.provideBookmarkViewModelFactory(app))
        bookmarks.insert(Bookmark(null, byteArrayOf(9), "Kept", "https://kept.example/"))
        bookmarks.insert(Bookmark(null, null, "Gone", "https://gone.example/"))
        bookmarks.bookMarkList.await { it.size == 2 }
        bookmarks.delete("https://gone.example/")

        var private = viewModel<PrivateFolderViewModel>(RepoProvider.providePrivateFolderViewModelFactory(app))
        private.insert(PrivateFolder(null, "/p/.private/v.mp4", "/d/v.mp4", true))
        private.insert(PrivateFolder(null, "/p/.private/i.jpg", "/d/i.jpg", false))

        tabs.allTabs.await { it.size == 2 }
        history.historyList.await { it.size == 1 }
        bookmarks.bookMarkList.await { it.size == 1 }
        private.privateImages.await { it.size == 1 }
        restart()

        tabs = viewModel(RepoProvider.provideTabsViewModelFactory(app))
        assertEquals(listOf("Example https://example.com/ false", "Homepage null true"),
            tabs.allTabs.await { it.size >= 2 }.map { "${it.title} ${it.lastPage} ${it.isPrivate}" })
        assertEquals(listOf("Homepage"), tabs.privateTabs.await { it.isNotEmpty() }.map { it.title })
        history = viewModel(RepoProvider.provideHistoryViewModelFactory(app))
        val h = history.historyList.await { it.isNotEmpty() }.single()
        assertEquals(listOf("Kept", "https://kept.example/", "1000", "[1, 2, 3]"),
            listOf(h.title, h.url, "${h.time}", h.icon!!.toList().toString()))
        bookmarks = viewModel(RepoProvider.provideBookmarkViewModelFactory(app))
        assertEquals(listOf("Kept https://kept.example/ [9]"),
            bookmarks.bookMarkList.await { it.isNotEmpty() }.map { "${it.title} ${it.siteUrl} ${it.icon!!.toList()}" })
        private = viewModel(RepoProvider.providePrivateFolderViewModelFactory(app))
        assertEquals(listOf("/p/.private/v.mp4 /d/v.mp4 false"),
            private.privateVideos.await { it.isNotEmpty() }.map { "${it.storeTo} ${it.getFrom} ${it.isAd}" })
        assertEquals(listOf("/p/.private/i.jpg"), private.privateImages.await { it.isNotEmpty() }.map { it.storeTo })
    }

    @Test
    fun preferencesStartWithDefaultsAndAreReadBackAfterRestart() {
        var prefs = SharedPrefHelper(app)
        assertEquals("no_passcode", prefs.privateFolderPasscode)
        assertNull(prefs.adSetting.data)
        assertTrue(prefs.isFirstRun)
        assertEquals(-1, prefs.currentTabId)
        assertEquals(Setting(), prefs.setting)
        prefs.setting.isDesktopMode = true
        assertFalse(prefs.setting.isDesktopMode)

        prefs.setting = prefs.setting.apply {
            isDesktopMode = true; currentEngineUrl = "https://www.bing.com/search?q="
            isDownloadOverWifi = true; downloadLocation = "/sdcard/Other"; languageCode = "fr"
        }
        prefs.currentTabId = 7
        prefs.privateFolderPasscode = "1234"
        prefs.isFirstRun = false
        prefs.appOpenCount = 3
        prefs.queue = listOf("/v/a.mp4", "/v/b.mp4")
        prefs.position = 1
        prefs.adSetting = Gson().fromJson(AppStart.ADS, AdSetting::class.java)
        restart()

        prefs = SharedPrefHelper(app)
        assertEquals(Setting(true, "https://www.bing.com/search?q=", true, "/sdcard/Other", "fr"), prefs.setting)
        assertEquals(listOf(7, "1234", false, 3, listOf("/v/a.mp4", "/v/b.mp4"), 1),
            listOf(prefs.currentTabId, prefs.privateFolderPasscode, prefs.isFirstRun, prefs.appOpenCount, prefs.queue, prefs.position))
        val ads = prefs.adSetting.data
        assertEquals(listOf(4, 3, "google", "YOUR_PLACEMENT_ID"),
            listOf(ads.nativeAdCount, ads.desiredClick, ads.primaryAd, ads.fbBannerId))
    }

    @Test
    fun uriSchemaGroupsAreTheSchemeAndTheRest() {
        fun groups(input: String) = Constants.ACCEPTED_URI_SCHEMA.matcher(input)
            .let { if (it.matches()) it.group(1) to it.group(2) else null }
        assertEquals("HTTPS://" to "Example.com/a b", groups("HTTPS://Example.com/a b"))
        assertEquals("file://" to "/sdcard/x.html", groups("file:///sdcard/x.html"))
        assertEquals("javascript:" to "alert(1)", groups("javascript:alert(1)"))
        assertEquals("user:pw@" to "host.com", groups("user:pw@host.com"))
        assertNull(groups("example.com/page"))
        assertNull(groups("how to download"))
    }

    private inline fun <reified T : ViewModel> viewModel(factory: ViewModelProvider.Factory): T =
        ViewModelProvider(ViewModelStore(), factory).get(T::class.java)

    /** The process ends: singletons dropped, preferences written out and loaded again from their file. */
    private fun restart() {
        ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.app.QueuedWork"), "waitToFinish")
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        resetAppState()
    }

    /** The latest value once [done] holds, or after five seconds. */
    private fun <T> LiveData<T>.await(done: (T) -> Boolean): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        observeForever(observer)
        val end = System.currentTimeMillis() + 5000
        while (value?.let(done) != true && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        removeObserver(observer)
        return value!!
    }
}
