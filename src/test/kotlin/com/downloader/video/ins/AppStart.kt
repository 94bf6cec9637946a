package com.downloader.video.ins

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.stubs.LocalServer
import com.downloader.video.ins.ui.activities.IntroActivity
import com.downloader.video.ins.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, with Robolectric as its host: the launcher activity runs against the app's server
 * stand-in (stubs/), the splash runs its course, and the screen it lands on is printed and drawn to
 * target/start/. A first start lands on the intro; the second, on the same preferences, on the home screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val server = LocalServer(mapOf("get_ads.php" to ADS, "get_app_promotion.php" to PROMOTION)).start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun start() {
        System.setProperty("app.server.url", server.url())
        // the storage permission the app asks for, granted as a user would
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(IntroActivity::class.java, launch("first start").javaClass)
        val home = launch("second start")
        assertEquals(MainActivity::class.java, home.javaClass)
        val picture = File("target/start/home.png").apply { parentFile!!.mkdirs() }
        val view = home.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${picture.absolutePath}")
    }

    /** Starts the manifest's launcher activity and follows the activities it starts until one stays. */
    private fun launch(name: String): Activity {
        val context = RuntimeEnvironment.getApplication()
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        var controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        while (true) {
            waitFor { SharedPrefHelper(context).adSetting.data != null }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(controller.get()).nextStartedActivity?.takeIf { it.component != null } ?: break
            controller.pause().stop()
            controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        }
        waitFor { false }
        val activity = controller.get()
        println("$name: ${activity.javaClass.simpleName}")
        println("texts: " + texts(activity.window.decorView).joinToString(" | "))
        return activity
    }

    /** Lets the app's background work (its server calls) finish, up to two seconds. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 2000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val ADS = """{"status":"1","data":{"id":"1","desired_click":3,"native_ad_count":4,"primary_ad":"google"}}"""
        const val PROMOTION = """{"data":{"image":"","app_name":"Promoted app","url":"https://example.com/app"}}"""
    }
}
