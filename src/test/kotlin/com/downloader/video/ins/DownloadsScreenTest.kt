/*
 * Robolectric tests for the running-downloads and finished-downloads screens, the My Files
 * download tab and the queue video player, run against real downloads and real database rows. Each
 * test instance starts two servers: LocalServer answers the app's ad and promotion requests, and
 * `http` serves download bodies that stall halfway until `gate` opens, or answer 404 for "missing"
 * paths once `fail` opens. Tests start downloads through PumpHelper or insert finished rows
 * directly, then build activities and drive their views. `row` lays each list out so its view
 * holders exist, and `waitFor` polls while pumping the main looper. tearDown opens `gate` before
 * stopping both servers, so no handler thread stays blocked.
 */
package com.downloader.video.ins

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.downloader.Pump
import com.downloader.core.DownloadInfo.Status
import com.downloader.video.`in`.R
import com.downloader.video.ins.db.AppDatabase
import com.downloader.video.ins.db.Downloads
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.dialogs.VideoPlayerDialog
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.helpers.PumpHelper
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.models.DownloadDetails
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.stubs.LocalServer
import com.downloader.video.ins.ui.activities.*
import com.downloader.video.ins.ui.fragments.myfiles.DownloadsFragment
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Answers the two ad and promotion endpoints with fixed JSON; it is started when the test
     * instance is built, and tearDown stops it.
     */
    private val server = LocalServer(mapOf("get_ads.php" to ADS, "get_app_promotion.php" to AppStart.PROMOTION)).start()
    /**
     * The body is 200,000 bytes in a pattern that repeats every 251 bytes, so comparing a saved
     * file with it checks the content as well as the length.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Held shut so that each download pauses at exactly 100,000 of 200,000 bytes (progress 50)
     * until a test, or tearDown, counts it down.
     */
    private val gate = CountDownLatch(1)
    /**
     * Held shut so that a "missing" request hangs until the test picks the moment of failure.
     */
    private val fail = CountDownLatch(1)
    // Sends half of each file, then the rest once the gate opens; "missing" paths answer 404 once fail opens.
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One handler serves every path; the cached pool set below runs each exchange on its own
        // thread, so several stalled responses can wait at once.
        createContext("/") { ex ->
            try {
                // A response length of -1 sends the 404 with no body; the 20-second bound means
                // the request is answered even if the test never opens `fail`.
                if ("missing" in ex.requestURI.path) { fail.await(20, TimeUnit.SECONDS); ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
                ex.sendResponseHeaders(200, body.size.toLong())
                // The flush pushes the first half to the client before the wait, so the download
                // engine reports 50% progress while the rest is held back.
                ex.responseBody.use { it.write(body, 0, 100_000); it.flush(); gate.await(20, TimeUnit.SECONDS); it.write(body, 100_000, 100_000) }
            } catch (e: Exception) {
            }
        }
        // Without an executor the server handles exchanges on its own dispatcher thread, so one
        // response stalled on `gate` would block the second download.
        executor = Executors.newCachedThreadPool()
        start()
    }

    @Before
    fun setUp() {
        resetAppState()
        // Points the app's server URL property at the stub before any activity is built in the
        // test.
        System.setProperty("app.server.url", server.url())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        TestMediaStore.register()
        // Stores the same ad settings that the stub serves; native_ad_count 4 is what puts the ad
        // row into the finished lists.
        SharedPrefHelper(app).adSetting = Gson().fromJson(ADS, AdSetting::class.java)
        // PRIVATE_LOCATION is fixed by the first test in this JVM: empty it, as a new install has it.
        File(Constants.PRIVATE_LOCATION).listFiles()?.forEach { it.delete() }
    }

    @After
    fun tearDown() {
        // Opening the gate first lets any handler blocked in `await` finish writing before
        // `stop(0)` closes the server with no grace period.
        gate.countDown()
        http.stop(0)
        server.stop()
    }

    @Test
    fun runningListShowsProgressPausesResumesAndFinishes() {
        // Both downloads stall at 100,000 bytes, so the screen is built with two running tasks at
        // 50%.
        download("a.mp4"); download("b.mp4")
        // Waiting before the activity is built means its first bind already shows the half-way
        // sizes and progress.
        waitFor { Pump.getDownloadingList().all { it.progress == 50 } }
        val activity = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        assertEquals("2", activity.text(R.id.lblDownloadingNumber))
        val row = row(activity.findViewById(R.id.recyclerDownloading), 0)
        assertEquals("a.mp4", row.text(R.id.lblDownloadingTaskTitle))
        // Expected texts come from the same getReadableSize extension, so the check does not
        // depend on how sizes are formatted.
        assertEquals(100_000L.getReadableSize(), row.text(R.id.lblCompletedSize))
        assertEquals(200_000L.getReadableSize(), row.text(R.id.lblTotalSize))
        assertEquals(50, row.findViewById<ProgressBar>(R.id.progressTaskCompelation).progress)
        assertEquals("Running", row.text(R.id.lblStatus))

        // The same button toggles the state: the first click pauses only the first task, and the
        // second click below resumes it.
        row.findViewById<View>(R.id.imgDownloadPause).performClick()
        waitFor { row.text(R.id.lblStatus) == "Paused" }
        assertEquals(Status.PAUSED, Pump.getDownloadingList()[0].status)
        assertEquals(Status.RUNNING, Pump.getDownloadingList()[1].status)
        row.findViewById<View>(R.id.imgDownloadPause).performClick()
        waitFor { row.text(R.id.lblStatus) == "Running" }

        // Opening the gate lets both downloads send their second half and finish.
        gate.countDown()
        // Done means the running list is empty and the finished counter has reached 2; the running
        // section is then hidden.
        waitFor { Pump.getDownloadingList().isEmpty() && activity.text(R.id.lblDownloadedNumber) == "2" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.relDownloading).visibility)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerDownloading).adapter!!.itemCount)
        val rows = rows()
        // Saved rows record the page URL passed to `download`, not the local server URL the bytes
        // came from.
        assertEquals(setOf("https://site.test/a.mp4", "https://site.test/b.mp4"), rows.map { it.downloadFrom }.toSet())
        rows.forEach { assertArrayEquals(body, File(it.downloadLocation!!).readBytes()) }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDownloads)
        assertEquals(setOf("a.mp4", "b.mp4"), setOf(row(list, 0).text(R.id.lblDownloadsTitle), row(list, 1).text(R.id.lblDownloadsTitle)))
    }

    @Test
    fun menuPausesResumesAllCancelAfterConfirmAndDeleteAll() {
        val files = listOf(download("a.mp4"), download("b.mp4"))
        waitFor { Pump.getDownloadingList().all { it.progress == 50 } }
        val activity = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        menu(activity, R.id.action_pause_all)
        // Pause all reaches both tasks; each status is polled because the engine updates them off
        // the main thread.
        waitFor { Pump.getDownloadingList().all { it.status == Status.PAUSED } }
        menu(activity, R.id.action_resume_all)
        // After resume all, each task is running again and still at 50%, since the gate is still
        // shut.
        waitFor { Pump.getDownloadingList().all { it.status == Status.RUNNING && it.progress == 50 } }

        val list = activity.findViewById<RecyclerView>(R.id.recyclerDownloading)
        row(list, 1).findViewById<View>(R.id.imgCancelDownload).performClick()
        // Answering No in the confirmation keeps both tasks.
        clickInDialog(activity.supportFragmentManager, "ConfirmCancelDownloadDialog", R.id.btnNo)
        assertEquals(2, Pump.getDownloadingList().size)
        row(list, 1).findViewById<View>(R.id.imgCancelDownload).performClick()
        // Answering Yes removes the second task and deletes its partly written file, as the checks
        // below show.
        clickInDialog(activity.supportFragmentManager, "ConfirmCancelDownloadDialog", R.id.btnYes)
        assertEquals(listOf(files[0]), Pump.getDownloadingList().map { it.filePath })
        assertFalse(File(files[1]).exists())
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("1", activity.text(R.id.lblDownloadingNumber))

        // Delete all has no confirmation step here: the assertions follow the menu click at once.
        menu(activity, R.id.action_delete_all)
        assertTrue(Pump.getDownloadingList().isEmpty())
        assertFalse(File(files[0]).exists())
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.relDownloading).visibility)
    }

    @Test
    fun cancellingFailedRowLeavesRunningDownload() {
        // The "missing" request hangs on `fail`, while b.mp4 stalls at half on `gate`.
        download("missing.mp4"); val running = download("b.mp4")
        // Only index 1 is checked for progress, because the hanging "missing" task never reports
        // any.
        waitFor { Pump.getDownloadingList().size == 2 && Pump.getDownloadingList()[1].progress == 50 }
        val activity = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDownloading)
        // Releases the 404 for the first task.
        fail.countDown()
        // A failed task leaves the engine's list but keeps its row, marked Failed, on the screen.
        waitFor { row(list, 0).text(R.id.lblStatus) == "Failed" && Pump.getDownloadingList().size == 1 }
        row(list, 0).findViewById<View>(R.id.imgCancelDownload).performClick()
        clickInDialog(activity.supportFragmentManager, "ConfirmCancelDownloadDialog", R.id.btnYes)
        // Cancelling the failed row removes only that row; the running task, its status and its
        // partial file are untouched.
        assertEquals(listOf("b.mp4"), (0 until list.adapter!!.itemCount).map { row(list, it).text(R.id.lblDownloadingTaskTitle) })
        assertEquals(listOf(running to Status.RUNNING), Pump.getDownloadingList().map { it.filePath to it.status })
        assertTrue(File(running).exists())
    }

    @Test
    fun finishedFilesOpenAndMoreOptionsOnDownloadingScreen() {
        // MainActivity is built first so that the go-to-web option can later be checked against
        // its WebView.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        finished()
        val activity = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerDownloads)
        // Eight rows are the seven finished files that exist plus one ad row; gone.mp4 is not
        // listed, as it has no file.
        waitFor { list.adapter!!.itemCount == 8 }
        assertEquals("8", activity.text(R.id.lblDownloadedNumber))
        openEach(activity, activity.supportFragmentManager, list)
        moreOptions(activity, activity.supportFragmentManager, list, main)
        // Six rows remain after moreOptions moved v2 and deleted v3.
        assertEquals("6", activity.text(R.id.lblDownloadedNumber))

        // A taken private name keeps its file; with no private folder the move fails and changes nothing.
        fun move(name: String) {
            row(list, titles(list).indexOf(name)).findViewById<View>(R.id.imgDownloadsMore).performClick()
            clickInDialog(activity.supportFragmentManager, "DownloadsMoreOptionDialog", R.id.linearMoveToPrivate)
        }
        // Takes the private name "pic1" in advance, so the move has to pick another stored name.
        File(Constants.PRIVATE_LOCATION, "pic1").writeText("private pic1")
        move("pic1.jpg")
        val privates = { AppDatabase.getInstance(app).privateFolderDao().getPrivateFolder(true).now() }
        // Two private rows: v2 from moreOptions and now pic1.
        waitFor { privates().size == 2 }
        assertEquals("private pic1", File(Constants.PRIVATE_LOCATION, "pic1").readText())
        // The moved pic1 is found by its source path, since it was stored under a name other than
        // "pic1".
        assertEquals("data of pic1.jpg", File(privates().single { it.getFrom == path("pic1.jpg") }.storeTo!!).readText())
        // With no private folder, the move of v1 below fails; its file and row stay and no private
        // row is added.
        File(Constants.PRIVATE_LOCATION).deleteRecursively()
        move("v1.mp4")
        assertTrue(File(path("v1.mp4")).exists() && "v1.mp4" in titles(list))
        assertEquals(2, privates().size)
    }

    @Test
    fun myFilesDownloadTabOpensMoreOptionsAndDeletesSelected() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        finished()
        val activity = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        // The Download tab is page 0 and is shown first.
        assertEquals(0, activity.findViewById<ViewPager>(R.id.viewPagerMyFiles).currentItem)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<DownloadsFragment>().single()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerDownloads)
        waitFor { list.adapter!!.itemCount == 8 }
        openEach(activity, fragment.childFragmentManager, list)

        // A long click starts selection with v1, and a plain click adds pic1.
        row(list, 0).performLongClick()
        row(list, 1).performClick()
        assertEquals("2 Selected", activity.text(R.id.lblSelected))
        activity.findViewById<View>(R.id.imgDelete).performClick()
        clickInDialog(fragment.childFragmentManager, "ConfirmDeletePrivateFileDialog", R.id.btnDeletePrivateOk)
        // Database rows drop from 8 to 6 (gone.mp4 still has its row), and the list holds 5 files
        // plus the ad row.
        waitFor { rows().size == 6 && list.adapter!!.itemCount == 6 }
        assertFalse(File(path("v1.mp4")).exists() || File(path("pic1.jpg")).exists())
        // With v1 and pic1 gone, pic2 is the first row, and its more button is visible again now
        // that selection has ended.
        assertEquals("pic2.png", row(list, 0).text(R.id.lblDownloadsTitle))
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.imgDownloadsMore).visibility)

        File(Constants.PRIVATE_LOCATION).deleteRecursively() // a move that fails leaves the row
        // Row positions shift after each change, so the row is found by its title.
        row(list, titles(list).indexOf("v2.mp4")).findViewById<View>(R.id.imgDownloadsMore).performClick()
        clickInDialog(fragment.childFragmentManager, "DownloadsMoreOptionDialog", R.id.linearMoveToPrivate)
        assertTrue("v2.mp4" in titles(list))
        // The folder is made again so that the move in moreOptions succeeds.
        File(Constants.PRIVATE_LOCATION).mkdirs()
        moreOptions(activity, fragment.childFragmentManager, list, main)
    }

    @Test
    fun bottomBarLeavesForHomeMyFilesAndTabs() {
        val activity = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        mapOf(R.id.relBottomHome to MainActivity::class.java, R.id.relBottomMyFiles to MyFilesActivity::class.java,
            R.id.relBottomTabs to TabsActivity::class.java).forEach { (id, target) ->
            activity.findViewById<View>(id).performClick()
            // Lets the click's posted work run before the started intent is read.
            idle()
            assertEquals(target.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // Leaving through the bottom bar finishes this screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoPlayerActivityStartsAtQueuePositionAndNextOnDoubleTap() {
        // A queue of two videos starting at entry 0; the intent extra asks for a start 1500 ms
        // into it.
        SharedPrefHelper(app).apply { queue = listOf(path("v1.mp4"), path("v2.mp4")); position = 0 }
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra("last_position", 1500)
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val player = activity.queueVideoPlayer.player
        assertEquals(0, player.currentWindowIndex)
        assertEquals(1500, player.currentPosition)
        // A double tap in the right zone moves the player to the next queue entry.
        doubleTapRight(activity, activity.findViewById(R.id.playerView))
        assertEquals(1, player.currentWindowIndex)
    }

    /** Finished rows: v1, pic1, pic2, a native ad (every 4th DB row), v2, v3, song, doc; gone.mp4 has no file. */
    private fun finished() = runBlocking {
        // Insertion order fixes the list order; the ad row falls after the third listed file,
        // since gone.mp4 is not shown.
        listOf("v1.mp4", "gone.mp4", "pic1.jpg", "pic2.png", "v2.mp4", "v3.mp4", "song.mp3", "doc.pdf").forEach {
            // Each file holds text naming itself, which later checks read back after moves.
            if (it != "gone.mp4") File(path(it)).apply { parentFile!!.mkdirs() }.writeText("data of $it")
            RepoProvider.provideDownloadsRepo(app).insertDownload(Downloads(null, "https://site.test/$it", path(it), it, null, null))
        }
    }

    private fun openEach(activity: AppCompatActivity, fm: FragmentManager, list: RecyclerView) {
        // Index map used below: 2 is pic2, 4 is v2, 6 is song and 7 is doc.
        assertEquals(listOf("v1.mp4", "pic1.jpg", "pic2.png", "ad", "v2.mp4", "v3.mp4", "song.mp3", "doc.pdf"), titles(list))
        // Tapping v2 makes a queue of the video files only, v1, v2 and v3, and points it at v2
        // (position 1).
        row(list, 4).performClick(); idle()
        val prefs = SharedPrefHelper(app)
        assertEquals(listOf(path("v1.mp4"), path("v2.mp4"), path("v3.mp4")) to 1, prefs.queue to prefs.position)
        val player = (fm.findFragmentByTag("VideoPlayerDialog") as VideoPlayerDialog).queueVideoPlayer.player
        assertEquals(1, player.currentWindowIndex)
        // A double tap on the right moves from v2 to v3, window 2.
        doubleTapRight(activity, fm.findFragmentByTag("VideoPlayerDialog")!!.requireView().findViewById(R.id.playerView))
        assertEquals(2, player.currentWindowIndex)

        // pic2 opens an image pager over the two images, pic1 and pic2, at pic2 (index 1).
        row(list, 2).performClick(); idle()
        val pager = fm.findFragmentByTag("ImageDialog")!!.requireView().findViewById<ViewPager>(R.id.viewPagerImages)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)

        row(list, 6).performClick(); idle()
        assertEquals("song.mp3", fm.findFragmentByTag("AudioPlayingDialog")!!.requireView().text(R.id.lblAudioName))

        // A document is handed to a chooser that wraps a VIEW intent for the file with read
        // permission granted.
        row(list, 7).performClick(); idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().endsWith("doc.pdf") && view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** Share pic2, move v2 to the private folder, delete v3, then go to doc's page (closes the screen). */
    private fun moreOptions(activity: AppCompatActivity, fm: FragmentManager, list: RecyclerView, main: MainActivity) {
        // Looks the row up by title on each call, because moves and deletes shift the positions.
        fun option(name: String, id: Int) {
            val position = titles(list).indexOf(name)
            row(list, position).findViewById<View>(R.id.imgDownloadsMore).performClick()
            clickInDialog(fm, "DownloadsMoreOptionDialog", id)
        }
        option("pic2.png", R.id.linearShare)
        // The chooser intent wraps the SEND intent that carries the file as its stream.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("pic2.png"))

        // Counts database rows, not list rows, so the ad row does not affect the expected counts.
        val before = rows().size
        option("v2.mp4", R.id.linearMoveToPrivate)
        waitFor { rows().size == before - 1 }
        // The private copy is named after the file without its extension.
        assertEquals("data of v2.mp4", File(Constants.PRIVATE_LOCATION, "v2").readText())
        assertFalse(File(path("v2.mp4")).exists())
        val private = AppDatabase.getInstance(app).privateFolderDao().getPrivateFolder(true).now().single()
        assertEquals(path("v2.mp4") to File(Constants.PRIVATE_LOCATION, "v2").path, private.getFrom to private.storeTo)

        option("v3.mp4", R.id.linearDelete)
        waitFor { rows().size == before - 2 }
        assertFalse(File(path("v3.mp4")).exists())
        assertFalse("v2.mp4" in titles(list) || "v3.mp4" in titles(list))

        // Go-to-web loads the row's page URL in MainActivity's WebView and finishes this screen.
        option("doc.pdf", R.id.linearGotoWeb)
        waitFor { shadowOf(main.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl == "https://site.test/doc.pdf" }
        assertTrue(activity.isFinishing)
    }

    /**
     * Starts a real download of `name` from the local server with one resolution entry; the
     * thumbnail and page URLs point at site.test. Returns the local path, whose parent is made
     * first.
     */
    private fun download(name: String): String {
        val path = path(name).also { File(it).parentFile!!.mkdirs() }
        PumpHelper.getInstance(app).startDownload(DownloadDetails(path, 0,
            listOf(DownloadDetails.ResolutionList(null, null, "http://127.0.0.1:${http.address.port}/$name", null)),
            "https://site.test/thumb.jpg", "https://site.test/$name"))
        return path
    }

    /**
     * Every test file lives under VideoDownloader on external storage, so a path is fixed by its
     * file name.
     */
    private fun path(name: String) = "${Environment.getExternalStorageDirectory()}/VideoDownloader/$name"

    /**
     * Reads the downloads table through its LiveData query, waiting for the first value.
     */
    private fun rows() = AppDatabase.getInstance(app).downloadsDao().getDownloads().now()

    /**
     * Observes the LiveData and waits until a non-null value arrives; waitFor keeps pumping the
     * main looper in the meantime.
     */
    private fun <T> LiveData<T>.now(): T {
        var value: T? = null
        observeForever { value = it }
        waitFor { value != null }
        return value!!
    }

    /**
     * Opens the overflow popup, then clicks the list position whose MenuItem has the wanted id,
     * whatever its order in the menu.
     */
    private fun menu(activity: DownloadingActivity, id: Int) {
        activity.findViewById<View>(R.id.imgMoreMenu).performClick()
        idle()
        val items = shadowOf(app).latestPopupWindow.contentView as ListView
        items.performItemClick(null, (0 until items.count).first { (items.adapter.getItem(it) as MenuItem).itemId == id }, 0)
        idle()
    }

    private fun clickInDialog(fm: FragmentManager, tag: String, id: Int) {
        // Idling first lets the dialog shown by the previous click attach its view before the tag
        // lookup.
        idle()
        fm.findFragmentByTag(tag)!!.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** Double tap on the right fifth of the screen, the player's "next" zone. */
    private fun doubleTapRight(activity: AppCompatActivity, playerView: PlayerView) {
        // 90% of the screen width lies in the rightmost fifth.
        val x = activity.resources.displayMetrics.widthPixels * 0.9f
        val t = SystemClock.uptimeMillis()
        val listener = shadowOf(playerView).onTouchListener
        // A down, an up 50 ms later and a second down 150 ms after the first, all with the same
        // down time, are fed straight to the touch listener.
        listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50, MotionEvent.ACTION_DOWN to t + 150).forEach { (action, time) ->
            listener.onTouch(playerView, MotionEvent.obtain(t, time, action, x, 100f, 0))
        }
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Laying the list out 20,000 px tall binds every row, so the view holder for any position
        // exists; off-screen rows would otherwise have none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Ad rows have no title view, so they read as "ad".
     */
    private fun titles(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.lblDownloadsTitle)?.text?.toString() ?: "ad" }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Runs main-looper tasks that fall due within one second of emulated time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Polls for up to 10 seconds of real time; each round sleeps 20 ms for worker threads and
     * advances the main looper by 50 ms. It fails with "timed out" if the condition never holds.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    companion object {
        const val ADS = """{"status":"1","data":{"id":"1","desired_click":0,"native_ad_count":4,"primary_ad":"google"}}"""
    }
}
