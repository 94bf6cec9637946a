package com.downloader.video.ins

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Environment
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.stubs.LocalServer
import com.downloader.video.ins.ui.activities.MainActivity
import com.downloader.video.ins.ui.activities.MyFilesActivity
import com.downloader.video.ins.ui.activities.SplashActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.time.Duration

/** What the app gets from its services' stand-ins: its server's ad settings, ads on the way, the clipboard link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer(mapOf("get_ads.php" to AppStart.ADS, "get_app_promotion.php" to AppStart.PROMOTION)).start()

    @Before
    fun setUp() {
        resetAppState()
        System.setProperty("app.server.url", server.url())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun splashStoresServerAdSettingsAndMyFilesPassesThroughAds() {
        SharedPrefHelper(app).setFirstRun(false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { SharedPrefHelper(app).adSetting.data != null }
        SharedPrefHelper(app).adSetting.data.let { assertEquals(3 to "google", it.desiredClick to it.primaryAd) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        for (tap in 1..6) {
            home.findViewById<View>(R.id.relBottomMyFiles).performClick()
            if (tap % 3 == 0) {
                assertNull(shadowOf(home).nextStartedActivity)
                home.supportFragmentManager.executePendingTransactions()
                assertTrue(home.supportFragmentManager.findFragmentByTag("LoadingDialog") is LoadingDialog)
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(home.supportFragmentManager.findFragmentByTag("LoadingDialog"))
            val intent = shadowOf(home).nextStartedActivity
            assertEquals("tap $tap", MyFilesActivity::class.java.name, intent.component!!.className)
            if (tap == 6) Robolectric.buildActivity(MyFilesActivity::class.java, intent).setup()
        }
    }

    @Test
    fun twoQuickTapsWhileAnAdLoadsShowOneLoadingDialog() {
        SharedPrefHelper(app).adSetting = AdSetting("1", AdSetting.Data(desiredClick = 1, primaryAd = "google"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(2) { home.findViewById<View>(R.id.relBottomMyFiles).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(home.supportFragmentManager.findFragmentByTag("LoadingDialog"))
        assertEquals(MyFilesActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeWithServerDownStoresPlaceholderAndDropsItsLoadingDialog() {
        System.setProperty("app.server.url", "http://127.0.0.1:1/")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { SharedPrefHelper(app).adSetting.data != null }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0", SharedPrefHelper(app).adSetting.status)
        assertNull(home.supportFragmentManager.findFragmentByTag("LoadingDialog"))
    }

    @Test
    fun foldersAndQuickOpenNotification() {
        listOf(Constants.DOWNLOAD_PATH, Constants.PRIVATE_LOCATION, Constants.AUDIO_DOWNLOAD_LOCATION, Constants.IMAGE_DOWNLOAD_LOCATION)
            .forEach { assertTrue(it, File(it).isDirectory) }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "just some text"))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "ftp://example.com/file"))
        assertTrue(notifications.allNotifications.isEmpty())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/video"))
        val notification = notifications.allNotifications.single()
        assertEquals("Quick open", shadowOf(notification).contentTitle.toString())
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://example.com/video", intent.getStringExtra("link_to_show"))
    }

    @Test
    fun nativeAdRowAndBannerAskPrimaryThenOtherNetworkThenHide() {
        TestMediaStore.register()
        SharedPrefHelper(app).adSetting = AdSetting("1", AdSetting.Data(desiredClick = 100, nativeAdCount = 2, primaryAd = "facebook"))
        File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }.let { dir -> (1..3).forEach { File(dir, "clip$it.mp4").writeBytes(ByteArray(100)) } }
        val files = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        files.findViewById<TabLayout>(R.id.tabMyFiles).getTabAt(1)!!.select()
        val folders = files.findViewById<RecyclerView>(R.id.recyclerVideoFolder)
        waitFor { folders.adapter!!.itemCount > 0 }
        files.findViewById<View>(R.id.btnFolder).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        folders.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val adRow = { folders.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<RecyclerView>(R.id.recyclerFolderVideo)?.findViewHolderForAdapterPosition(2)?.itemView }
        assertEquals(listOf("com.facebook.ads.NativeAd", "com.google.android.gms.ads.AdLoader"), adLoadsUntil { adRow()?.visibility == View.GONE })

        SharedPrefHelper(app).adSetting = AdSetting("1", AdSetting.Data(desiredClick = 100, primaryAd = "google"))
        val banner = Robolectric.buildActivity(MainActivity::class.java).create().get().findViewById<View>(R.id.bannerAd)
        assertEquals(listOf("com.google.android.gms.ads.AdView", "com.facebook.ads.AdView"), adLoadsUntil { banner.visibility == View.GONE })
    }

    /** Runs the main looper a task at a time until [done]; names the ad loads' answers seen queued, in order. */
    private fun adLoadsUntil(done: () -> Boolean): List<String> {
        val queue = Looper.getMainLooper().queue
        val seen = LinkedHashMap<Runnable, String>()
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            val head = synchronized(queue) {
                generateSequence(getField<Message?>(queue, "mMessages")) { getField(it, "next") }.mapNotNull { it.callback }.forEach { r ->
                    r.javaClass.name.substringBefore("$$").takeIf { it.matches(Regex("com\\.(facebook|google\\.android\\.gms)\\.ads\\.(NativeAd|AdLoader|AdView)")) }
                        ?.let { seen.putIfAbsent(r, it) }
                }
                getField<Message?>(queue, "mMessages")
            }
            if (head == null) Thread.sleep(10) else shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertTrue(done())
        return seen.values.toList()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", done())
    }
}
