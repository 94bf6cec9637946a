/*
 * Checks that tabs, history, bookmarks and private-folder rows written through their view models
 * are read back after a simulated process restart. The one test builds each view model from its
 * RepoProvider factory, writes and deletes rows, and waits on each LiveData until the expected
 * count shows. It then calls restart and builds fresh view models from the same factories to read
 * the rows back. The await helper does all the waiting by pumping the main looper, so the steps
 * must run in this order: write, wait, restart, read.
 */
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
import com.downloader.video.ins.viewmodels.BookmarkViewModel
import com.downloader.video.ins.viewmodels.HistoryViewModel
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import com.downloader.video.ins.viewmodels.TabsViewModel
import org.junit.Assert.assertEquals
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
    /**
     * A getter, so every use asks Robolectric for the current application instead of one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = resetAppState()

    @Test
    fun tabsHistoryBookmarksAndPrivateRowsAreReadBackAfterRestart() {
        var tabs = viewModel<TabsViewModel>(RepoProvider.provideTabsViewModelFactory(app))
        // A fresh install must hold exactly one tab, a non-private "Homepage"; single() fails on
        // zero or several.
        val seeded = tabs.allTabs.await { it.isNotEmpty() }.single()
        assertEquals("Homepage" to false, seeded.title to seeded.isPrivate)
        // The seeded row is edited in place and written back, so after restart the same
        // non-private tab must carry the new title and page.
        tabs.insertTab(seeded.apply { title = "Example"; lastPage = "https://example.com/" })
        tabs.insertPrivateTab()
        tabs.insertTab()
        // tabs.tabs is awaited at two rows: the seeded tab and the one just added, without the
        // private tab. Removing its last row leaves the edited tab and the private tab, which is
        // why allTabs is awaited at two later.
        tabs.removeTab(tabs.tabs.await { it.size == 2 }.last())

        var history = viewModel<HistoryViewModel>(RepoProvider.provideHistoryViewModelFactory(app))
        history.insert(History(null, byteArrayOf(1, 2, 3), "Kept", "https://kept.example/", 1000L))
        history.insert(History(null, null, "Gone", "https://gone.example/", 2000L))
        // The inserted objects carry null as their first field, so the row to delete is taken from
        // the list as read back.
        history.delete(history.historyList.await { it.size == 2 }.first { it.title == "Gone" })

        var bookmarks = viewModel<BookmarkViewModel>(RepoProvider.provideBookmarkViewModelFactory(app))
        bookmarks.insert(Bookmark(null, byteArrayOf(9), "Kept", "https://kept.example/"))
        bookmarks.insert(Bookmark(null, null, "Gone", "https://gone.example/"))
        bookmarks.bookMarkList.await { it.size == 2 }
        bookmarks.delete("https://gone.example/")

        var private = viewModel<PrivateFolderViewModel>(RepoProvider.providePrivateFolderViewModelFactory(app))
        private.insert(PrivateFolder(null, "/p/.private/v.mp4", "/d/v.mp4", true))
        private.insert(PrivateFolder(null, "/p/.private/i.jpg", "/d/i.jpg", false))

        // Each wait shows the earlier writes are visible before restart drops the singletons;
        // without them the reads after restart could race writes still in flight.
        tabs.allTabs.await { it.size == 2 }
        history.historyList.await { it.size == 1 }
        bookmarks.bookMarkList.await { it.size == 1 }
        private.privateImages.await { it.size == 1 }
        restart()

        // Fresh view models can only show what was stored: the edited tab is expected first, then
        // the private tab with no page.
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

    /**
     * A new ViewModelStore on each call makes the factory build a fresh instance, never one cached
     * from before restart.
     */
    private inline fun <reified T : ViewModel> viewModel(factory: ViewModelProvider.Factory): T =
        ViewModelProvider(ViewModelStore(), factory).get(T::class.java)

    /** The process ends: singletons dropped, preferences written out and loaded again from their file. */
    private fun restart() {
        // Blocks until queued SharedPreferences apply() writes reach their files, so nothing set
        // before restart is lost.
        ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.app.QueuedWork"), "waitToFinish")
        // Emptying the platform's preferences cache makes the next getSharedPreferences load from
        // the file, as a new process would.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        resetAppState()
    }

    /** The latest value once [done] holds; fails after five seconds without it. */
    private fun <T> LiveData<T>.await(done: (T) -> Boolean): T {
        var value: T? = null
        // The observer only records the latest value; observeForever keeps the LiveData active
        // without a lifecycle owner.
        val observer = Observer<T> { value = it }
        observeForever(observer)
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms, idling the main looper so posted deliveries reach the observer, and
        // stops once a delivered value satisfies done or five seconds pass.
        while (value?.let(done) != true && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Removed before asserting, so a timeout leaves no observer attached for later awaits.
        removeObserver(observer)
        assertTrue("timed out", value?.let(done) == true)
        return value!!
    }
}
