/*
 * Drives downloads end to end: a browser page reports media, the chooser dialog starts the
 * download, and the engine fetches it from a local HTTP server. The tests then read back
 * notifications, files, badges, database rows and media-scanner calls. The serve handler scripts
 * each file name's behaviour and records hits and Range headers. It holds non-ranged bodies after
 * their first quarter until gateOpen is set, which lets tests see running, waiting and paused
 * states. waitFor polls a condition while idling the main looper, and the last test calls the
 * engine directly through fetch.
 */
package com.downloader.video.ins

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.downloader.ErrorCode
import com.downloader.Pump
import com.downloader.config.DownloadConfig
import com.downloader.core.DownloadInfo
import com.downloader.core.DownloadInfo.Status
import com.downloader.core.DownloadListener
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.ResolutionAdapter
import com.downloader.video.ins.db.AppDatabase
import com.downloader.video.ins.dialogs.DownloadChooserDialog
import com.downloader.video.ins.extenstions.readableSize
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.OnItemClickListener
import com.downloader.video.ins.models.DownloadDetails
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.stubs.LocalServer
import com.downloader.video.ins.ui.activities.MainActivity
import com.downloader.video.ins.ui.activities.MyFilesActivity
import com.downloader.video.ins.views.BrowserView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Answers the app's ad and promotion requests with canned bodies; setUp points the app at it
     * through the app.server.url property.
     */
    private val ads = LocalServer(mapOf("get_ads.php" to AppStart.ADS, "get_app_promotion.php" to AppStart.PROMOTION)).start()
    /**
     * Port 0 lets the system pick a free port, which the url getter reads back once the server is
     * bound.
     */
    private val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url get() = "http://127.0.0.1:${files.address.port}"
    /**
     * Fixed seeds give the same bytes on every run, so downloaded files can be compared byte for
     * byte; a quarter is 75,000 bytes for big and 10,000 for small.
     */
    private val big = Random(1).nextBytes(300_000)
    private val small = Random(2).nextBytes(40_000)
    /**
     * Per-path request counts and every Range header received, written from server threads and
     * read by the test thread.
     */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val ranges = Collections.synchronizedList(mutableListOf<String>())
    @Volatile private var gateOpen = false
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        resetAppState()
        System.setProperty("app.server.url", ads.url())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // A cached pool serves each request on its own thread; with one thread, a body held at the
        // gate would stall every other download.
        files.executor = Executors.newCachedThreadPool()
        files.createContext("/") { serve(it) }
        files.start()
    }

    @After
    fun tearDown() {
        gateOpen = true
        files.stop(0)
        ads.stop()
    }

    /** A quarter at once, the rest when the gate opens; Range continues; flaky: 500 twice; missing: 404; down: 500. */
    private fun serve(ex: HttpExchange) = try {
        val name = ex.requestURI.path.substring(1)
        // Counted before the body is chosen, so flaky.mp4 gets 500 on hits 1 and 2 and its body
        // from hit 3.
        val hit = hits.getOrPut(name) { AtomicInteger() }.incrementAndGet()
        val body = when (name) { "big.mp4" -> big; "missing.mp4", "down.mp4", "thumb.jpg" -> null; "flaky.mp4" -> small.takeIf { hit > 2 }; else -> small }
        val range = ex.requestHeaders.getFirst("Range")
        if (body == null) {
            // Length -1 sends no body; only names starting with "missing" get 404, while thumb.jpg
            // and down.mp4 get 500.
            ex.sendResponseHeaders(if (name.startsWith("missing")) 404 else 500, -1)
        } else if (range != null) {
            ranges += range
            // Only the open form bytes=N- is parsed; for bytes=75000- on big this sends
            // Content-Range bytes 75000-299999/300000 and 225,000 bytes.
            val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
            ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            ex.sendResponseHeaders(206, (body.size - from).toLong())
            ex.responseBody.write(body, from, body.size - from)
        } else {
            ex.sendResponseHeaders(200, body.size.toLong())
            // The first quarter is flushed so the client sees progress, then the handler waits on
            // the gate before writing the rest.
            ex.responseBody.apply { write(body, 0, body.size / 4); flush() }
            while (!gateOpen) Thread.sleep(10)
            ex.responseBody.write(body, body.size / 4, body.size - body.size / 4)
        }
        // A dropped connection makes a write throw IOException, which the catch below swallows so
        // the handler thread ends quietly.
        ex.close()
    } catch (e: IOException) {
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to ten seconds, idling the main looper each time so callbacks
        // posted by background work run.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", done())
    }

    private fun mainActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** As the browser does: the page reports media, the user taps the download button, then "Download". */
    private fun choose(main: MainActivity, name: String) {
        // One 720x1280 resolution of 1000 bytes from the local server; the thumbnail path is
        // answered with 500, and the page URL is what later appears as downloadFrom in the
        // database.
        val details = DownloadDetails("/web/$name", 0, listOf(DownloadDetails.ResolutionList(720, 1280, "$url/$name", 1000)),
            "$url/thumb.jpg", "https://site.example/page")
        main.findViewById<BrowserView>(R.id.webView).webViewEventListener!!.onDownloadFound(details)
        main.findViewById<View>(R.id.fabDownload).performClick()
        // Idling lets the dialog's fragment commit, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = main.supportFragmentManager.findFragmentByTag("DownloadChooserDialog") as DownloadChooserDialog
        chooser.requireView().findViewById<View>(R.id.relStartDownload).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun info(name: String) = Pump.getDownloadingList().first { File(it.filePath).name == name }

    /** The notification of a download as the user sees it: its texts in one line. */
    private fun shown(info: DownloadInfo): String? = notifications.getNotification(info.createTime.toInt())?.let { n ->
        n.extras.getCharSequence(Notification.EXTRA_TITLE)?.let { "$it ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
            ?: n.contentView.apply(app, FrameLayout(app)).let { v ->
                listOf(R.id.lblDownloadingFileName, R.id.lblDownloadingStatus, R.id.lblDownloadComplete, R.id.lblDownloadSize)
                    .joinToString(" ") { v.findViewById<TextView>(it).text }
            }
    }

    @Test
    fun chooserDownloadsTwoAtOncePausesResumesAndFailsA404() {
        val main = mainActivity()
        choose(main, "big.mp4")
        val bigInfo = info("big.mp4")
        // 75,000 of 300,000 bytes shows as 0.07 MB of 0.29 MB, so this waits until big sits at the
        // gate after its first quarter.
        waitFor { shown(bigInfo) == "big.mp4 Downloading 0.07 MB 0.29 MB" }
        choose(main, "small.mp4")
        val smallInfo = info("small.mp4")
        // 10,000 is small's first quarter, so both downloads now hold at the gate.
        waitFor { smallInfo.completedSize == 10_000L }
        choose(main, "missing.mp4")
        val missing = info("missing.mp4")
        // Two run at once and the third waits, so missing.mp4 has not started yet.
        assertEquals(listOf(Status.RUNNING, Status.RUNNING, Status.WAIT), Pump.getDownloadingList().map { it.status })
        assertEquals("missing.mp4 Waiting 0.00 MB 0.00 MB", shown(missing))

        Pump.pause(bigInfo.id)
        // After the pause the list shrinks to two while big shows Paused. The 404 download leaves
        // no notification and no file, and big keeps exactly its first 75,000 bytes on disk.
        waitFor { Pump.getDownloadingList().size == 2 && shown(bigInfo)?.contains("Paused") == true }
        assertNull(shown(missing))
        assertFalse(File(missing.filePath).exists())
        assertEquals(75_000L, File(bigInfo.filePath).length())

        gateOpen = true
        waitFor { shown(smallInfo) == "Download complete small.mp4" }
        Pump.resume(bigInfo.id)
        waitFor { shown(bigInfo) == "Download complete big.mp4" }
        // A single Range header shows that only the resume asked for the remainder, starting at
        // the 75,000 bytes already on disk.
        assertEquals(listOf("bytes=75000-"), ranges)
        assertEquals(File(Constants.DOWNLOAD_PATH, "big.mp4").path, bigInfo.filePath)
        assertArrayEquals(big, File(bigInfo.filePath).readBytes())
        assertArrayEquals(small, File(smallInfo.filePath).readBytes())
        assertTrue(Pump.getDownloadingList().isEmpty())

        // Reads the downloads table through the database's open helper; the sequence ends when the
        // cursor runs out, and the set ignores row order.
        val rows = {
            AppDatabase.getInstance(app).openHelper.readableDatabase.query("SELECT downloadLocation, downloadFrom FROM downloads")
                .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)}" else null }.toSet() }
        }
        // Polled because the rows may appear after the completion notification; only the two
        // finished downloads are expected, none for the 404.
        waitFor { rows().size == 2 }
        assertEquals(setOf("${bigInfo.filePath} https://site.example/page", "${smallInfo.filePath} https://site.example/page"), rows())
        assertEquals(setOf(bigInfo.filePath, smallInfo.filePath), ShadowMediaScannerConnection.getSavedPaths())
        assertEquals(setOf("video/*"), ShadowMediaScannerConnection.getSavedMimeTypes())
    }

    @Test
    fun resolutionRowReboundBeforeItsSizeLookupEndsKeepsItsNewSize() {
        // The first row gives a local file of 3 shl 20 = 3,145,728 bytes but no size, so its size
        // label needs a lookup; the second row states 1000 bytes.
        val lookedUp = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(3 shl 20)) }.toURI().toString()
        val rows = listOf(DownloadDetails.ResolutionList(null, null, lookedUp, null), DownloadDetails.ResolutionList(720, 1280, "$url/x", 1000))
        val adapter = ResolutionAdapter(app, rows, object : OnItemClickListener { override fun onClick(position: Int) {} }, "x.mp4", 0)
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        // Draining the looper first means any task queued later comes from the bind below.
        shadowOf(Looper.getMainLooper()).idle()
        adapter.onBindViewHolder(holder, 0)
        val end = System.currentTimeMillis() + 5000
        // The looper is not idled here, so the size result stays queued until the holder has been
        // rebound to row 1.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10) // the size has arrived
        adapter.onBindViewHolder(holder, 1)
        // Running the queued result now must leave the label at row 1's 1000 bytes, not the 3 MB
        // of row 0.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1000.readableSize, holder.itemView.findViewById<TextView>(R.id.lblSize).text.toString())
    }

    @Test
    fun homeBadgesCountRunningAndFinishedDownloadsUntilMyFilesOpens() {
        val main = mainActivity()
        val running = main.findViewById<TextView>(R.id.lblDownloadingCount)
        val finished = main.findViewById<TextView>(R.id.lblDownloadedCount)
        listOf("big.mp4", "small.mp4", "missing.mp4").forEach { choose(main, it) }
        // Counted at once, while big and small hold at the gate and missing waits.
        assertEquals(View.VISIBLE to "3", running.visibility to running.text.toString())
        assertEquals(View.GONE, finished.visibility)
        gateOpen = true
        waitFor { Pump.getDownloadingList().isEmpty() }
        assertEquals(View.GONE, running.visibility)
        // Only the two that finished count; the 404 download does not.
        assertEquals(View.VISIBLE to "2", finished.visibility to finished.text.toString())

        main.findViewById<View>(R.id.relBottomMyFiles).performClick()
        var next: Intent? = null
        // nextStartedActivity consumes the intent it returns, so the first non-null one is kept
        // across polls.
        waitFor { next = next ?: shadowOf(main).nextStartedActivity; next != null }
        assertEquals(MyFilesActivity::class.java.name, next!!.component!!.className)
        Robolectric.buildActivity(MyFilesActivity::class.java, next).setup()
        // Opening My Files hides the finished badge on the main activity built earlier.
        assertEquals(View.GONE, finished.visibility)
    }

    @Test
    fun wifiOnlyWithoutWifiShowsItsMessageAndStartsNothing() {
        val prefs = SharedPrefHelper(app)
        prefs.setting = prefs.setting.apply { isDownloadOverWifi = true }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities with only a cellular transport stand for a network without Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) })
        choose(mainActivity(), "wifi.mp4")
        assertEquals(app.getString(R.string.wi_fi_not_connected), ShadowToast.getTextOfLatestToast())
        assertTrue(Pump.getDownloadingList().isEmpty())
        assertFalse(File(Constants.DOWNLOAD_PATH, "wifi.mp4").exists())
        // No entry in hits shows that no request reached the file server.
        assertNull(hits["wifi.mp4"])
    }

    /** A request straight to the engine, into a reserved empty file, as PumpHelper makes them. */
    private fun fetch(name: String, retry: Int): DownloadInfo {
        val file = File(Constants.DOWNLOAD_PATH, name).apply { createNewFile() }
        var ended = false
        val info = Pump.newRequest("$url/$name", file.path).forceReDownload(false).setRetry(retry, 10)
            .listener(object : DownloadListener() {
                // ended turns true only when a callback runs on the main looper, so waitFor also
                // times out if callbacks arrive on another thread.
                override fun onFailed() { ended = Looper.myLooper() == Looper.getMainLooper() }
                override fun onSuccess() { ended = Looper.myLooper() == Looper.getMainLooper() }
            }).submit()
        waitFor { ended }
        return info
    }

    @Test
    fun engineRulesUsableSpaceAndRetries() {
        gateOpen = true
        // A required usable space of Long.MAX_VALUE can never be met, so the download fails after
        // one request despite a retry count of 3.
        Pump.setDownloadConfig(DownloadConfig.newBuilder().setMaxRunningTaskNum(2).setMinUsableStorageSpace(Long.MAX_VALUE).build())
        val noSpace = fetch("space.mp4", 3)
        assertEquals(Status.FAILED, noSpace.status)
        assertEquals(ErrorCode.ERROR_USABLE_SPACE_NOT_ENOUGH, noSpace.errorCode)
        assertEquals(1, hits["space.mp4"]!!.get())

        // A config without the space limit for the remaining fetches.
        Pump.setDownloadConfig(DownloadConfig.newBuilder().setMaxRunningTaskNum(2).build())
        // Two retries cover flaky's two 500 answers: hits 1 and 2 fail, and hit 3 returns small.
        val flaky = fetch("flaky.mp4", 2)
        assertEquals(Status.FINISHED, flaky.status)
        assertArrayEquals(small, File(flaky.filePath).readBytes())
        val down = fetch("down.mp4", 1)
        assertEquals(Status.FAILED, down.status)
        assertEquals(ErrorCode.ERROR_UNKNOWN_SERVER_ERROR, down.errorCode)
        // One retry means two requests, both answered 500.
        assertEquals(2, hits["down.mp4"]!!.get())
    }
}
