/*
 * Drives the private-folder flow end to end under Robolectric. Files are created on external
 * storage and moved into the private location through My Files' row options. They are then played,
 * viewed, unlocked or deleted from the folder's video and image pages. Each test builds its own
 * activities and follows the intent each screen starts, so the passcode screen always sits between
 * My Files and the folder. The helpers share one pattern: click a view, then drain the main looper
 * so posted work and dialogs settle, and poll with waitFor wherever results arrive later. setUp
 * calls resetAppState before every test, so each test starts with no passcode stored.
 */
package com.downloader.video.ins

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.myfiles.ImageAdapter
import com.downloader.video.ins.adapters.myfiles.VideoPlaylistAdapter
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.ui.activities.EnterPasscodeActivity
import com.downloader.video.ins.ui.activities.MyFilesActivity
import com.downloader.video.ins.ui.activities.PrivateFolderActivity
import com.downloader.video.ins.ui.activities.VideoPlayerActivity
import com.downloader.video.ins.ui.fragments.privatefolder.ImageFragment
import com.downloader.video.ins.ui.fragments.privatefolder.VideoFragment
import com.downloader.video.ins.ui.fragments.myfiles.ImageFragment as MyImages
import com.downloader.video.ins.ui.fragments.myfiles.VideoFragment as MyVideos
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The private folder, reached from My Files' lock button, on files moved there through My Files. */
@RunWith(RobolectricTestRunner::class)
class PrivateFolderTest {
    /**
     * A getter, so each use reads the application of the Robolectric test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built anew from the current application on each access.
     */
    private val prefs get() = SharedPrefHelper(app)

    @Before
    fun setUp() {
        resetAppState()
        // Granted before any activity is built in the tests.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        TestMediaStore.register()
        // no interstitial on the way; a native ad row after every two files
        prefs.adSetting = AdSetting("1", AdSetting.Data(desiredClick = 1000, nativeAdCount = 2))
    }

    /**
     * With no passcode stored, Modify PIN only toasts. The first visit to the gate takes the code
     * twice and rejects a mismatched pair. Later visits take it once, and changing it needs the
     * old code and then the new one twice.
     */
    @Test
    fun passcodeIsSetEnteredAndChanged() {
        val unlocked = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        // The folder is built directly here, so there is no passcode yet and Modify PIN must start
        // nothing.
        modifyPin(unlocked)
        assertToast(R.string.no_passcode_set_yet)
        assertNull(shadowOf(unlocked).nextStartedActivity)

        var gate = lockButton()
        enter(gate, "1234", "4321")
        assertToast(R.string.passcode_not_match)
        enter(gate, "1234", "1234")
        assertEquals("1234", prefs.privateFolderPasscode)
        next(gate, PrivateFolderActivity::class.java)

        // With a passcode stored, the gate takes a single entry, and a wrong one toasts and opens
        // nothing.
        gate = lockButton()
        enter(gate, "9999")
        assertToast(R.string.wrong_passcode)
        assertNull(shadowOf(gate).nextStartedActivity)
        enter(gate, "1234")
        val folder = next(gate, PrivateFolderActivity::class.java)

        // Modify PIN leads back to the gate: old code 1234, then 5678 twice, after which the
        // folder opens again.
        modifyPin(folder)
        gate = next(folder, EnterPasscodeActivity::class.java)
        enter(gate, "1234", "5678", "5678")
        assertToast(R.string.passcode_changed)
        assertEquals("5678", prefs.privateFolderPasscode)
        next(gate, PrivateFolderActivity::class.java)
    }

    /**
     * Four files are moved in. A video click starts the player and an image click shows a dialog.
     * Then two unlocks fail, one unlock succeeds and one delete succeeds, and the restored video
     * appears in My Files again.
     */
    @Test
    fun movedFilesAreShownPlayedViewedUnlockedAndDeleted() {
        // Each file holds its own path as text, so a restored file's contents show which file came
        // back.
        val trip = media("Movies/trip.mp4"); val party = media("Movies/party.mp4")
        val cat = media("Pictures/cat.jpg"); val dog = media("Pictures/dog.png")
        moveToPrivateFolder(trip, party, cat, dog)
        // The move takes the file away from its original place.
        assertFalse(trip.exists())
        val folder = openPrivateFolder()
        val videos = folder.fragment<VideoFragment>(); val images = folder.fragment<ImageFragment>()
        // Rows appear only after loading, so both pages are polled until they list exactly the
        // moved names, extensions included.
        waitFor { rows(videos).keys == setOf("trip.mp4", "party.mp4") && rows(images).keys == setOf("cat.jpg", "dog.png") }

        rows(videos)["trip.mp4"]!!.performClick()
        // Advances the main looper clock by 400 ms, so work the click posted with a delay up to
        // that length also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(folder).nextStartedActivity.component!!.className)
        // The queued path drops the extension: PRIVATE_LOCATION plus "trip", not "trip.mp4".
        assertEquals(File(Constants.PRIVATE_LOCATION, "trip").path, prefs.queue[prefs.position])
        rows(images)["cat.jpg"]!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The image opens as a dialog fragment tagged ImageDialog on the page's child fragment
        // manager.
        assertNotNull(images.childFragmentManager.findFragmentByTag("ImageDialog"))

        // a folder now where party and cat were: their move back fails, and they stay
        party.mkdir(); cat.mkdir()
        // Three unlocks and one delete are each confirmed through their dialog before a single
        // poll checks all of the outcomes.
        rows(videos)["party.mp4"]!!.findViewById<View>(R.id.imgUnlockPrivateFile).performClick()
        confirm(videos, "ConfirmUnlockDialog", R.id.btnUnlockOk)
        rows(images)["cat.jpg"]!!.findViewById<View>(R.id.imgUnlockPrivateFile).performClick()
        confirm(images, "ConfirmUnlockDialog", R.id.btnUnlockOk)
        rows(videos)["trip.mp4"]!!.findViewById<View>(R.id.imgUnlockPrivateFile).performClick()
        confirm(videos, "ConfirmUnlockDialog", R.id.btnUnlockOk)
        rows(images)["dog.png"]!!.findViewById<View>(R.id.imgDeletePrivateFile).performClick()
        confirm(images, "ConfirmDeletePrivateFileDialog", R.id.btnDeletePrivateOk)
        // Only the two unlocks that met a folder at their original path are still listed.
        waitFor { rows(videos).keys == setOf("party.mp4") && rows(images).keys == setOf("cat.jpg") }
        // trip is back at its original path with its original contents, and dog is gone from both
        // the private folder and its old path.
        assertEquals(trip.path, String(trip.readBytes()))
        assertFalse(File(Constants.PRIVATE_LOCATION, "dog").exists())
        assertFalse(dog.exists())
        // A failed unlock leaves the private copy in place.
        assertTrue(File(Constants.PRIVATE_LOCATION, "party").exists() && File(Constants.PRIVATE_LOCATION, "cat").exists())

        val myFiles = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        // A fresh My Files screen lists the restored video again.
        waitFor { trip.path in playlist(myFiles.fragment<MyVideos>()) }
    }

    /**
     * Leaving for the player stops the folder without finishing it. Coming back and then stopping
     * again finishes it.
     */
    @Test
    fun folderFinishesWhenStoppedAfterAVideoWasPlayed() {
        moveToPrivateFolder(media("Movies/trip.mp4"))
        val gate = lockButton()
        enter(gate, "1234", "1234")
        // Kept as a controller so the test can drive pause, stop, restart and resume by hand.
        val folder = Robolectric.buildActivity(PrivateFolderActivity::class.java, shadowOf(gate).nextStartedActivity).setup()
        val videos = folder.get().fragment<VideoFragment>()
        waitFor { rows(videos).keys == setOf("trip.mp4") }
        rows(videos)["trip.mp4"]!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(folder.get()).nextStartedActivity.component!!.className)
        folder.pause().stop()
        assertFalse(folder.get().isFinishing)
        // back from the player, then Home
        folder.restart().resume().pause().stop()
        assertTrue(folder.get().isFinishing)
    }

    /**
     * Select mode is exercised on both pages: empty selections are refused, select-all toggles,
     * and the selected files are unlocked or deleted.
     */
    @Test
    fun selectionIsUnlockedOrDeleted() {
        val clips = listOf("a", "b", "c").map { media("Movies/$it.mp4") }
        val photos = listOf("x", "y").map { media("Pictures/$it.jpg") }
        moveToPrivateFolder(*(clips + photos).toTypedArray())
        val folder = openPrivateFolder()
        val videos = folder.fragment<VideoFragment>(); val images = folder.fragment<ImageFragment>()
        waitFor { rows(videos).size == 3 && rows(images).size == 2 }
        val selected = folder.findViewById<TextView>(R.id.lblSelected)

        // Select mode is entered before each empty try, and both unlock and delete refuse with a
        // toast when nothing is picked.
        click(folder, R.id.imgSelectStart); click(folder, R.id.imgUnlockVideo)
        assertToast(R.string.no_files_select_to_unlock)
        click(folder, R.id.imgSelectStart); click(folder, R.id.imgDelete)
        assertToast(R.string.no_file_select_delete)

        click(folder, R.id.imgSelectStart)
        // In select mode, a row click selects the row instead of opening the file.
        rows(videos)["b.mp4"]!!.performClick()
        assertEquals("1 Selected", selected.text.toString())
        // From a partial selection, the first select-all press selects the whole page (1 to 3),
        // the second clears it (0), and the third selects all again before the unlock.
        click(folder, R.id.imgSelectUnSelect)
        assertEquals("3 Selected", selected.text.toString())
        click(folder, R.id.imgSelectUnSelect)
        assertEquals("0 Selected", selected.text.toString())
        click(folder, R.id.imgSelectUnSelect); click(folder, R.id.imgUnlockVideo)
        confirm(videos, "ConfirmUnlockDialog", R.id.btnUnlockOk)
        waitFor { rows(videos).isEmpty() }
        clips.forEach { assertEquals(it.path, String(it.readBytes())) }

        // Switches the pager to its second page, the images, and drains the looper so the switch
        // settles.
        folder.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPagerPrivateFolder).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        // A long press starts a selection without the select-start button, and a plain click then
        // adds a row to it.
        rows(images)["x.jpg"]!!.performLongClick()
        rows(images)["y.jpg"]!!.performClick()
        assertEquals("2 Selected", selected.text.toString())
        click(folder, R.id.imgSelectUnSelect) // the first select-all of this selection selects all
        assertEquals("2 Selected", selected.text.toString())
        click(folder, R.id.imgDelete)
        confirm(images, "ConfirmDeletePrivateFileDialog", R.id.btnDeletePrivateOk)
        waitFor { rows(images).isEmpty() }
        // Each deleted image is gone under its private name and also at its original path.
        photos.forEach { assertFalse(File(Constants.PRIVATE_LOCATION, it.nameWithoutExtension).exists() || it.exists()) }
    }

    /** A media file on external storage holding its own path as bytes. */
    private fun media(path: String) = File(Environment.getExternalStorageDirectory(), path).absoluteFile.apply {
        // Parent directories are created first, and the text written is the file's absolute path.
        parentFile!!.mkdirs(); writeText(this.path)
    }

    /** Moves each file through My Files' more-options dialog (a video's more button, an image's long press). */
    private fun moveToPrivateFolder(vararg files: File) {
        // One My Files screen serves every move. The page is chosen by extension: mp4 goes to
        // videos and anything else to images.
        val myFiles = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        files.forEach { file ->
            val page: Fragment = if (file.extension == "mp4") myFiles.fragment<MyVideos>() else myFiles.fragment<MyImages>()
            // The row is located by the file's index in the adapter's list, so the test first
            // waits for the path to be listed.
            waitFor { file.path in playlist(page) }
            val row = row(page.requireView().findViewById(if (page is MyVideos) R.id.recyclerVideoPlaylist else R.id.recycler_image), playlist(page).indexOf(file.path))
            // Both gestures open the same dialog, VideoMoreOptionDialog, and its private-folder
            // entry is tapped.
            if (page is MyVideos) row.findViewById<View>(R.id.imgVideoMore).performClick() else row.findViewById<View>(R.id.imgPhotos).performLongClick()
            confirm(page, "VideoMoreOptionDialog", R.id.linearPrivateFolder)
        }
        // Done once every file exists under the private location by its name without extension;
        // for example, Movies/trip.mp4 becomes PRIVATE_LOCATION/trip.
        waitFor { files.all { File(Constants.PRIVATE_LOCATION, it.nameWithoutExtension).exists() } }
    }

    /**
     * Reads the paths shown by a My Files page from its adapter's currentList. Any page that is
     * not a video page is read as an image page.
     */
    private fun playlist(page: Fragment): List<String> = when (page) {
        is MyVideos -> (page.requireView().findViewById<RecyclerView>(R.id.recyclerVideoPlaylist).adapter as VideoPlaylistAdapter).currentList
        else -> (page.requireView().findViewById<RecyclerView>(R.id.recycler_image).adapter as ImageAdapter).currentList
    }

    /**
     * Builds a fresh My Files screen, taps its lock button and returns the passcode screen it
     * started.
     */
    private fun lockButton(): Activity {
        val myFiles = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        click(myFiles, R.id.imgPrivatFolder)
        return next(myFiles, EnterPasscodeActivity::class.java)
    }

    /**
     * Enters 1234 twice, the first-time setup, so it expects no passcode to be stored yet.
     */
    private fun openPrivateFolder(): PrivateFolderActivity {
        val gate = lockButton()
        enter(gate, "1234", "1234")
        return next(gate, PrivateFolderActivity::class.java)
    }

    /**
     * Codes are typed and submitted in turn, with the looper drained after each one, so that one
     * entry's toast or started intent is in place before the next entry.
     */
    private fun enter(gate: Activity, vararg codes: String) = codes.forEach {
        gate.findViewById<EditText>(R.id.edtPasscode).setText(it)
        click(gate, R.id.btnPasscodeOk)
    }

    /** Opens the private folder's menu and taps its only item, Modify PIN. */
    private fun modifyPin(folder: Activity) {
        // The menu is a popup window, and its list's first row is clicked by position.
        click(folder, R.id.imgMoreVerticle)
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Drains the looper first so the dialog from the previous click exists with a view, then taps
     * the button and drains again so its action runs.
     */
    private fun confirm(owner: Fragment, tag: String, button: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        (owner.childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView().findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks that the next started intent targets type, then builds that activity from that same
     * intent.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Exactly one fragment of that type must be attached; single throws on none or on several.
     */
    private inline fun <reified F : Fragment> FragmentActivity.fragment() = supportFragmentManager.fragments.filterIsInstance<F>().single()

    /** The file rows of a private-folder page, by the name they show. */
    private fun rows(page: Fragment): Map<String, View> {
        // The page's root view is the RecyclerView itself.
        val recycler = page.requireView() as RecyclerView
        // Measured and laid out by hand at 1080 by 4000 pixels so rows bind as children. Rows
        // without lblPrivateFileName are skipped, and for duplicate names toMap keeps the last
        // row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .mapNotNull { row -> row.findViewById<TextView>(R.id.lblPrivateFileName)?.let { it.text.toString() to row } }.toMap()
    }

    /**
     * The same manual layout is applied, then the bound holder is fetched; !! fails if that
     * position has no holder.
     */
    private fun row(recycler: RecyclerView, position: Int): View {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Only the latest toast is compared, so an earlier toast in the same test cannot satisfy it.
     */
    private fun assertToast(text: Int) = assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast())

    /**
     * Polls for up to 5 s, sleeping 20 ms and draining the main looper between checks, then
     * asserts once more so a timeout fails the test.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }
}
