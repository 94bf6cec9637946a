/*
 * Drives the WhatsApp status saver end to end under Robolectric: the home tile opens it, the
 * storage permission is answered, and its video and image lists are checked for paging, playback,
 * sharing, saving and multi-selection. Statuses are real files written for each test, so every
 * saved copy can be checked byte for byte against its source and then deleted. Work off the main
 * thread is awaited by polling: `waitFor` sleeps and idles the main looper until a condition
 * holds, and `download` waits for the selection bar to close. `idle()` runs posted main-thread
 * work after each tap, so dialogs and list layouts exist before they are looked up.
 */
package com.downloader.video.ins

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.downloader.video.`in`.R
import com.downloader.video.ins.dialogs.ImageDialog
import com.downloader.video.ins.dialogs.VideoPlayerDialog
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.ui.activities.MainActivity
import com.downloader.video.ins.ui.activities.WhatsAppStatusSaverActivity
import com.downloader.video.ins.ui.fragments.wastatussaver.VideoFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The WhatsApp status saver, opened from the home screen's WhatsApp tile over statuses made for the run. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StatusSaverTest {
    /**
     * The Application Robolectric creates for this test; it is used for preferences, strings and
     * permission grants.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val statuses = File(Constants.WHATSAPP_STATUS_LOCATION)
    /**
     * Field initializers run when JUnit builds the test instance, before `setUp`, so all 12 videos
     * exist on disk before any activity starts. Sizes are multiples of 104858 bytes, so v01 is
     * 104858 / 1048576 = 0.10 MB, which is the size row 0 is expected to show.
     */
    private val videos = (1..12).map { status("v%02d.mp4".format(it), it, it * 104858) }
    /**
     * Images use n = 21..37 and sizes in steps of 52429 bytes, so i01 shows as 52429 / 1048576 =
     * 0.05 MB.
     */
    private val images = (1..17).map { status("i%02d.jpg".format(it), 20 + it, it * 52429) }

    @Before
    fun setUp() {
        // Runs before anything in the app is built, so no singleton or FileProvider cache from an
        // earlier test outlives it.
        resetAppState()
        // Constants keeps the sandbox's first storage root: this test's Environment uses it too
        ShadowEnvironment.setExternalStorageDirectory(statuses.parentFile!!.parentFile!!.parentFile!!.toPath())
        SharedPrefHelper(app).adSetting = AdSetting("1", AdSetting.Data(desiredClick = 100))
    }

    /** Status n; the lower n, the newer, so the lists show them in order. */
    private fun status(name: String, n: Int, size: Int) = File(statuses.apply { mkdirs() }, name).apply {
        // The bytes depend on n, so no two statuses share contents and a copy can only match its
        // own source.
        writeBytes(ByteArray(size) { (it * 31 + n).toByte() })
        // Each step of n moves the time back 60 000 ms: v01 is the newest video and i01 the newest
        // image.
        setLastModified(1_600_000_000_000 - n * 60_000L)
    }

    @Test
    fun permissionGate() {
        val saver = openSaver()
        val pager = saver.findViewById<ViewPager>(R.id.viewPagerWhatsSaver)
        val request = shadowOf(saver).lastRequestedPermission
        // The saver asks for write access with request code 101 as soon as it is built.
        assertEquals(101, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // A denied result must leave the pager without an adapter, so no page is ever created.
        saver.onRequestPermissionsResult(101, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(pager.adapter)
        // The permission is granted on the shadow application before the granted result is
        // delivered, so the app's own check and the result agree.
        grant()
        saver.onRequestPermissionsResult(101, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The list fills off the main thread; the first page holds 10 of the 12 videos.
        waitFor { list(saver, R.id.recyclerSSVideo).adapter?.itemCount == 10 }
        assertEquals(10, list(saver, R.id.recyclerSSVideo).adapter!!.itemCount)
    }

    @Test
    fun leavingBeforeTheVideoScanEnds() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Exceptions that reach this thread's uncaught handler are collected instead of ending the
        // run, and the handler is restored afterwards.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val saver = Robolectric.buildActivity(WhatsAppStatusSaverActivity::class.java).setup()
        grant()
        saver.get().onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // the scan is done and its end posted to the main thread, which has not run it yet
        val videos = page(saver.get(), 0) as VideoFragment
        // Polls for up to 100 × 50 ms until the scan has published its chunked paths.
        repeat(100) { if (videos.videoPathListChunked == null) Thread.sleep(50) }
        assertNotNull(videos.videoPathListChunked)
        // The extra wait lets the scan post its end, which the paused looper keeps pending.
        Thread.sleep(200)
        saver.pause().stop().destroy()
        // Runs the pending end of the scan after the activity is destroyed; it must not throw.
        idle()
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun videosInPagesOfTenImagesOfFifteen() {
        val saver = openGranted()
        val videoList = list(saver, R.id.recyclerSSVideo)
        assertEquals(10, videoList.adapter!!.itemCount)
        assertEquals("v01.mp4", text(row(videoList, 0), R.id.lblVideoTitle))
        assertEquals("0.10 MB", text(row(videoList, 0), R.id.lblVideoSize))
        // The drag reaches the end of the list, which loads the last 2 videos.
        drag(videoList)
        assertEquals(12, videoList.adapter!!.itemCount)
        val imageList = list(saver, R.id.recyclerSSImage)
        assertEquals(15, imageList.adapter!!.itemCount)
        assertEquals("i01.jpg", text(row(imageList, 0), R.id.lblImageTitle))
        assertEquals("0.05 MB", text(row(imageList, 0), R.id.lblImageSize))
        // Images page in 15s, so one drag brings 15 up to 17.
        drag(imageList)
        assertEquals(17, imageList.adapter!!.itemCount)
    }

    @Test
    fun playVideoAndViewImage() {
        val saver = openGranted()
        row(list(saver, R.id.recyclerSSVideo), 2).performClick()
        idle()
        val prefs = SharedPrefHelper(app)
        // The queue holds all 12 video paths, newest first, even though only 10 rows are loaded,
        // and position 2 matches the tapped row.
        assertEquals(videos.map { it.path }, prefs.queue)
        assertEquals(2, prefs.position)
        assertTrue(page(saver, 0).childFragmentManager.findFragmentByTag("VideoPlayerDialog") is VideoPlayerDialog)
        row(list(saver, R.id.recyclerSSImage), 4).performClick()
        idle()
        val dialog = page(saver, 1).childFragmentManager.findFragmentByTag("ImageDialog") as ImageDialog
        assertEquals(4, dialog.requireView().findViewById<ViewPager>(R.id.viewPagerImages).currentItem)
        // The image viewer opens at the tapped index 4 and pages over all 17 images, not just the
        // 15 loaded rows.
        assertEquals(17, dialog.requireView().findViewById<ViewPager>(R.id.viewPagerImages).adapter!!.count)
    }

    @Test
    fun shareAndSaveOneStatus() {
        val saver = openGranted()
        // p is the page index: 0 for videos, 1 for images; row 1 on each page is the second-newest
        // status.
        listOf(Triple(0, R.id.imgVideoMore, "video/*"), Triple(1, R.id.imgImageMore, "image/*")).forEach { (p, more, type) ->
            val source = if (p == 0) videos[1] else images[1]
            row(list(saver, if (p == 0) R.id.recyclerSSVideo else R.id.recyclerSSImage), 1).findViewById<View>(more).performClick()
            option(saver, p, R.id.linearShare)
            // Share starts a chooser whose wrapped ACTION_SEND intent carries the status's MIME
            // type.
            val send = shadowOf(saver).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND to type, send.action to send.type)
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The stream URI comes from the file provider and maps the status path under the
            // external root.
            assertEquals("content://com.browser.videodownloader.free.fileprovider/external/WhatsApp/Media/.Statuses/${source.name}", uri.toString())
            row(list(saver, if (p == 0) R.id.recyclerSSVideo else R.id.recyclerSSImage), 1).findViewById<View>(more).performClick()
            option(saver, p, R.id.linearDownload)
            assertEquals(app.getString(R.string.status_saved_to_gallery), ShadowToast.getTextOfLatestToast())
            val copy = File(Constants.DOWNLOAD_PATH).listFiles()!!.single { it.name.startsWith("WhatsAppStatus_") }
            assertArrayEquals(source.readBytes(), copy.readBytes())
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.absolutePath))
            // Deleting the copy keeps `single()` valid on the next pass of the loop.
            copy.delete()
        }
    }

    @Test
    fun selectAndSaveSelection() {
        val saver = openGranted()
        val videoList = list(saver, R.id.recyclerSSVideo)
        click(saver, R.id.imgStartSelection)
        // Selection mode starts empty.
        assertEquals("0 Selected", selected(saver))
        row(videoList, 1).performClick()
        row(videoList, 2).performClick()
        assertEquals("2 Selected", selected(saver))
        drag(videoList)
        videoList.scrollToPosition(0)
        idle()
        // After the drag and the scroll back, rebound rows keep their marks: v01 stays unchecked,
        // v02 and v03 stay checked.
        assertEquals(listOf(false, true, true), (0..2).map { row(videoList, it).findViewById<CheckBox>(R.id.checkboxSelect).isChecked })
        // Rows 1 and 2 are v02 and v03 because v01 is row 0.
        assertEquals(setOf("v02.mp4", "v03.mp4"), download(saver))

        // A long click starts a new selection holding just that row.
        row(videoList, 5).performLongClick()
        assertEquals("1 Selected", selected(saver))
        click(saver, R.id.imgSelectAll)
        // All 12 videos were loaded by the earlier drag.
        assertEquals("12 Selected", selected(saver))
        assertEquals(videos.map { it.name }.toSet(), download(saver))

        saver.findViewById<ViewPager>(R.id.viewPagerWhatsSaver).setCurrentItem(1, false)
        idle()
        row(list(saver, R.id.recyclerSSImage), 0).performLongClick()
        click(saver, R.id.imgSelectAll)
        // Only 15 image rows are loaded, yet select all counts all 17 images.
        assertEquals("17 Selected", selected(saver))
        assertEquals(images.map { it.name }.toSet(), download(saver))
        row(list(saver, R.id.recyclerSSImage), 0).performLongClick()
        click(saver, R.id.imgSelectAll)
        // A second select-all tap clears the selection, taking 1 to 17 and then back to 0.
        click(saver, R.id.imgSelectAll)
        assertEquals("0 Selected", selected(saver))
        click(saver, R.id.imgDownload)
        // With nothing selected, download shows this toast, saves nothing and closes selection
        // mode.
        assertEquals(app.getString(R.string.no_status_select_to_delete), ShadowToast.getTextOfLatestToast())
        assertTrue(takeCopies().isEmpty())
        assertFalse(saver.findViewById<View>(R.id.lblSelected).isShown)

        click(saver, R.id.imgStartSelection)
        // The first back press only leaves selection mode; the second one finishes the activity.
        saver.onBackPressed()
        assertFalse(saver.findViewById<View>(R.id.lblSelected).isShown)
        assertFalse(saver.isFinishing)
        saver.onBackPressed()
        assertTrue(saver.isFinishing)
    }

    /** The home screen's WhatsApp tile, then the activity it starts, built from its intent. */
    private fun openSaver(): WhatsAppStatusSaverActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.relWhatsapp).performClick()
        idle()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(WhatsAppStatusSaverActivity::class.java.name, intent.component!!.className)
        // The saver is built from the very intent the tile produced, so whatever extras the tile
        // sets reach it.
        return Robolectric.buildActivity(WhatsAppStatusSaverActivity::class.java, intent).setup().get()
    }

    /**
     * Permissions are granted before the saver is built, so it loads at once; the wait lasts until
     * the first pages are in: 10 videos and 15 images.
     */
    private fun openGranted() = grant().let { openSaver() }.also { saver ->
        waitFor { list(saver, R.id.recyclerSSVideo).adapter?.itemCount == 10 && list(saver, R.id.recyclerSSImage).adapter?.itemCount == 15 }
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Index 0 is the video page and index 1 the image page, in the order the pager's fragments
     * were added.
     */
    private fun page(saver: WhatsAppStatusSaverActivity, index: Int): Fragment = saver.supportFragmentManager.fragments[index]

    private fun list(saver: WhatsAppStatusSaverActivity, id: Int) = saver.findViewById<RecyclerView>(id)

    /**
     * Fails with a null error when the row is not laid out, e.g. a row scrolled far off screen.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun selected(saver: WhatsAppStatusSaverActivity) = text(saver.window.decorView, R.id.lblSelected)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun click(saver: WhatsAppStatusSaverActivity, id: Int) = saver.findViewById<View>(id).performClick().also { idle() }

    /** Taps an entry of the more-option dialog the page opened. */
    private fun option(saver: WhatsAppStatusSaverActivity, page: Int, id: Int) {
        idle()
        // Video and image rows both open their options under the tag "SSVideoMoreOptionDialog".
        page(saver, page).childFragmentManager.findFragmentByTag("SSVideoMoreOptionDialog")!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** The saved copies (source name, path), each checked byte for byte against its status, then removed. */
    private fun takeCopies(): List<Pair<String, String>> =
        File(Constants.DOWNLOAD_PATH).listFiles()!!.filter { it.name.startsWith("WhatsAppStatus_") }.map { copy ->
            val name = copy.name.substringAfter('_').substringAfter('_')
            assertArrayEquals(name, File(statuses, name).readBytes(), copy.readBytes())
            // Each copy is deleted once checked, so later calls see only new copies.
            copy.delete()
            name to copy.absolutePath
        }

    /** Taps download and gives the saved copies' sources: the tap returns while the copies run, the selection ends once they are saved. */
    private fun download(saver: WhatsAppStatusSaverActivity): Set<String> {
        saver.findViewById<View>(R.id.imgDownload).performClick()
        // The tap returns while the copies are still running, so the selection bar must still be
        // up.
        assertTrue(saver.findViewById<View>(R.id.lblSelected).isShown)
        waitFor { !saver.findViewById<View>(R.id.lblSelected).isShown }
        assertEquals(app.getString(R.string.status_saved_to_gallery), ShadowToast.getTextOfLatestToast())
        return takeCopies().map { it.first }.toSet()
    }

    /** A finger drag up the list, far enough to reach its end. */
    private fun drag(list: RecyclerView) {
        val t = SystemClock.uptimeMillis()
        // The finger moves from y = 900 to y = 0 at x = 100, with events 100 ms apart, scrolling
        // the content up by more than a page.
        listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 450f, MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f)
            .forEachIndexed { i, (action, y) -> list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action, 100f, y, 0)) }
        // Runs the layout and paging work the fling posted.
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        // Gives up after 5000 ms; each 50 ms step also idles the main looper so results posted
        // from background work are applied.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        // The condition is checked once more, so a wait that succeeded on its last step still
        // passes.
        assertTrue("timed out", done())
    }
}
