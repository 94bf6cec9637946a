/*
 * Robolectric tests of My Files over media files that each test writes to external storage, with
 * TestMediaStore registered so the Video, Image and Music tabs list them. `media` writes the files
 * with falling modification times from the shared `clock`, so files made earlier in a test sort
 * first. `open` builds the activity and selects a tab. `more`, `rename` and `confirmDelete` walk a
 * file through its option dialogs, and `drag` scrolls a list far enough to load one more page.
 * Expected lists come from `withAds`, which adds the ad markers the adapters insert, so each
 * assertion compares whole adapter lists, paging included.
 */
package com.downloader.video.ins

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.myfiles.ImageAdapter
import com.downloader.video.ins.adapters.myfiles.MusicAdapter
import com.downloader.video.ins.adapters.myfiles.VideoPlaylistAdapter
import com.downloader.video.ins.db.AppDatabase
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.ui.activities.DownloadingActivity
import com.downloader.video.ins.ui.activities.EnterPasscodeActivity
import com.downloader.video.ins.ui.activities.MainActivity
import com.downloader.video.ins.ui.activities.MyFilesActivity
import com.downloader.video.ins.ui.activities.TabsActivity
import com.downloader.video.ins.ui.fragments.myfiles.ImageFragment
import com.downloader.video.ins.ui.fragments.myfiles.MusicFragment
import com.downloader.video.ins.ui.fragments.myfiles.VideoFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** My Files over media files made for each test: the three media tabs, their players and the actions on a file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyFilesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Falls by 1000 ms for every file made in the test, so a later `media` call always produces
     * older files that sort after the earlier ones.
     */
    private var clock = 1_600_000_000_000L

    @Before
    fun setUp() {
        resetAppState()
        TestMediaStore.register()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // no interstitial is due (desiredClick 100); an ad row before every 4th item
        SharedPrefHelper(app).adSetting = AdSetting("1", AdSetting.Data(desiredClick = 100, nativeAdCount = 4))
    }

    @Test
    fun tabsBottomBarAndPrivateFolderButton() {
        // The row is written with raw SQL, giving only a location and isAd 0, so the Download tab
        // has exactly one entry.
        AppDatabase.getInstance(app).openHelper.writableDatabase.execSQL("INSERT INTO downloads (downloadLocation, isAd) VALUES (?, 0)", arrayOf(media("Download", 1, "mp4")[0]))
        val activity = open(0)
        val tabs = activity.findViewById<TabLayout>(R.id.tabMyFiles)
        assertEquals(listOf("Download", "Video", "Image", "Music"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val menu = activity.findViewById<View>(R.id.imgMyFilesMenu)
        // The menu button is shown on the Download tab and hidden on the others, as checked after
        // the tab switch below.
        assertTrue(menu.isShown)
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerDownloads).adapter!!.itemCount == 1 }
        repeat(2) { // select all again after a select-all session ended
            listOf(R.id.imgMyFilesMenu, R.id.imgSelectAll).forEach { activity.findViewById<View>(it).performClick() }
            assertEquals("1 Selected", activity.findViewById<TextView>(R.id.lblSelected).text.toString())
            // Back ends the selection, so the next round starts selection from scratch.
            activity.onBackPressed()
        }
        // Selecting tab 2 moves the pager to the Image page.
        tabs.getTabAt(2)!!.select(); idle()
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPagerMyFiles).currentItem)
        assertFalse(menu.isShown)

        activity.findViewById<View>(R.id.imgPrivatFolder).performClick()
        assertEquals(EnterPasscodeActivity::class.java.name, started().component!!.className)
        // With no passcode stored, the passcode screen opens in mode 1; once a passcode is stored
        // it opens in mode 0.
        assertEquals(1, EnterPasscodeActivity.passCodeMode)
        SharedPrefHelper(app).privateFolderPasscode = "1234"
        activity.findViewById<View>(R.id.imgPrivatFolder).performClick()
        assertEquals(EnterPasscodeActivity::class.java.name, started().component!!.className)
        assertEquals(0, EnterPasscodeActivity.passCodeMode)

        mapOf(R.id.relBottomHome to MainActivity::class.java, R.id.relBottomDownload to DownloadingActivity::class.java,
            R.id.relBottomTabs to TabsActivity::class.java).forEach { (button, target) ->
            activity.findViewById<View>(button).performClick()
            assertEquals(target.name, started().component!!.className)
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videosInPagesOfTenAndByFolderAndPlayed() {
        // Movies are made first and so are newest; the 11 camera videos follow in the list.
        val movies = media("Movies", 22, "mp4")
        val camera = media("DCIM/Camera", 11, "mp4")
        val activity = open(1)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerVideoPlaylist)
        val adapter = list.adapter as VideoPlaylistAdapter
        waitFor { adapter.itemCount > 0 }
        // The first page is 10 videos; each drag below adds one page: 20, then 30 (22 movies and 8
        // camera videos), then all 33.
        assertEquals(withAds(movies.take(10)), adapter.currentList)
        assertEquals(movies[0].substringAfterLast('/'), list.row(0).findViewById<TextView>(R.id.lblVideoTitle).text)
        drag(list)
        assertEquals(withAds(movies.take(20)), adapter.currentList)
        drag(list)
        assertEquals(withAds(movies + camera.take(8)), adapter.currentList)
        drag(list)
        assertEquals(withAds(movies + camera), adapter.currentList)

        activity.findViewById<View>(R.id.btnFolder).performClick()
        val folders = activity.findViewById<RecyclerView>(R.id.recyclerVideoFolder)
        idle()
        // The folder name and count labels read together, the count in parentheses.
        assertEquals("Movies(22)", folders.row(0).text(R.id.lblFolderName) + folders.row(0).text(R.id.lblFolderContains))
        assertEquals("Camera(11)", folders.row(1).text(R.id.lblFolderName) + folders.row(1).text(R.id.lblFolderContains))
        folders.row(0).performClick(); idle()
        val videos = folders.row(0).findViewById<RecyclerView>(R.id.recyclerFolderVideo)
        assertTrue(videos.isShown)
        // Expanding shows the folder's first 10 videos; the 12 items include the ad markers before
        // the 5th and 9th.
        assertEquals(12, videos.adapter!!.itemCount)
        folders.row(0).findViewById<View>(R.id.lblShowMore).performClick(); idle()
        // Show more brings 20 videos, with 4 ad markers: 24 items.
        assertEquals(24, videos.adapter!!.itemCount)
        folders.adapter!!.notifyItemChanged(0); idle() // rebound: 20 shown, 2 more to show
        assertTrue(folders.row(0).findViewById<View>(R.id.lblShowMore).isShown)
        folders.row(0).findViewById<View>(R.id.lblShowMore).performClick(); idle()
        // All 22 videos plus 5 ad markers make 27.
        assertEquals(27, folders.row(0).findViewById<RecyclerView>(R.id.recyclerFolderVideo).adapter!!.itemCount)

        activity.findViewById<View>(R.id.btnPlaylist).performClick(); idle()
        list.scrollToPosition(0); idle()
        // Adapter position 5 is the fifth video, after the ad at 4, so the ad-free queue points at
        // index 4.
        list.row(5).performClick(); idle()
        val fragment = activity.page<VideoFragment>()
        assertTrue(fragment.childFragmentManager.findFragmentByTag("VideoPlayerDialog")!!.isAdded)
        assertEquals(movies + camera, SharedPrefHelper(app).queue)
        assertEquals(4, SharedPrefHelper(app).position)

        activity.findViewById<View>(R.id.btnFolder).performClick() // deleting from the expanded folder
        // Deleting the first video twice leaves 20 shown, plus 4 ad markers: 24.
        repeat(2) { more(folders.row(0).findViewById(R.id.recyclerFolderVideo), fragment, 0, R.id.linearDelete); confirmDelete(fragment) }
        assertEquals(24, folders.row(0).findViewById<RecyclerView>(R.id.recyclerFolderVideo).adapter!!.itemCount)
    }

    @Test
    fun imagesInPagesOfFifteenAndByAlbumAndOpened() {
        val album = media("Pictures/Album", 42, "jpg")
        val download = media("Download", 1, "png")
        val activity = open(2)
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_image)
        val adapter = grid.adapter as ImageAdapter
        waitFor { adapter.itemCount > 0 }
        // Pages of 15 images; the third drag loads the remaining 13, giving all 43.
        assertEquals(withAds(album.take(15)), adapter.currentList)
        drag(grid)
        assertEquals(withAds(album.take(30)), adapter.currentList)
        drag(grid)
        assertEquals(withAds(album + download), adapter.currentList)

        activity.findViewById<View>(R.id.btnAlbum).performClick(); idle()
        val albums = activity.findViewById<RecyclerView>(R.id.recyler_folder_image)
        assertEquals("Album(42)", albums.row(0).text(R.id.lblFolderName) + albums.row(0).text(R.id.lblFolderContains))
        assertEquals("Download(1)", albums.row(1).text(R.id.lblFolderName) + albums.row(1).text(R.id.lblFolderContains))
        albums.row(0).performClick(); idle()
        val images = albums.row(0).findViewById<RecyclerView>(R.id.recyclerFolderImages)
        // An expanded album shows 20 images plus 4 ad markers: 24.
        assertEquals(24, images.adapter!!.itemCount)
        albums.row(0).findViewById<View>(R.id.lblShowMore).performClick(); idle()
        // 40 images plus 9 ad markers: 49; then all 42 plus 10 ad markers: 52.
        assertEquals(49, images.adapter!!.itemCount)
        albums.adapter!!.notifyItemChanged(0); idle() // rebound: 40 shown, 2 more to show
        assertTrue(albums.row(0).findViewById<View>(R.id.lblShowMore).isShown)
        albums.row(0).findViewById<View>(R.id.lblShowMore).performClick(); idle()
        assertEquals(52, albums.row(0).findViewById<RecyclerView>(R.id.recyclerFolderImages).adapter!!.itemCount)
        val fragment = activity.page<ImageFragment>()
        repeat(2) { more(albums.row(0).findViewById(R.id.recyclerFolderImages), fragment, 0, R.id.linearDelete, R.id.imgPhotos); confirmDelete(fragment) }
        // After two deletions, 40 images are left in the folder, and with 9 ad markers that gives
        // 49.
        assertEquals(49, albums.row(0).findViewById<RecyclerView>(R.id.recyclerFolderImages).adapter!!.itemCount)

        activity.findViewById<View>(R.id.btnPhoto).performClick()
        grid.scrollToPosition(0); idle()
        // With album[0] and album[1] deleted, grid position 6 is the sixth image after the ad at
        // 4. The viewer receives the ad-free list and index 5.
        grid.row(6).findViewById<View>(R.id.imgPhotos).performClick(); idle()
        val viewer = fragment.childFragmentManager.findFragmentByTag("ImageDialog")!!
        assertEquals(album.drop(2) + download, (viewer.requireArguments().getSerializable("image_path_list") as Array<*>).toList())
        assertEquals(5, viewer.requireArguments().getSerializable("image_selected_position"))
    }

    @Test
    fun songsListedAndPlayed() {
        val songs = media("Music", 3, "mp3")
        // The empty second song is left out of the list, so only two songs are shown.
        File(songs[1]).writeBytes(ByteArray(0))
        val activity = open(3)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerMusic)
        waitFor { list.adapter!!.itemCount > 0 }
        // The music list has no ad markers.
        assertEquals(listOf(songs[0], songs[2]), (list.adapter as MusicAdapter).currentList)
        assertEquals("Music_2.mp3", list.row(1).text(R.id.lblMusicTitle))
        list.row(1).performClick(); idle()
        val player = activity.page<MusicFragment>().childFragmentManager.findFragmentByTag("AudioPlayingDialog")!!
        assertEquals("Music_2.mp3", player.requireView().findViewById<TextView>(R.id.lblAudioName).text)
    }

    @Test
    fun videoSharedRenamedDeletedAndMovedToPrivateFolder() {
        // Twelve videos make one full page of 10 plus 2 left for the next page.
        val videos = media("Movies", 12, "mp4")
        val activity = open(1)
        val fragment = activity.page<VideoFragment>()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerVideoPlaylist)
        val adapter = list.adapter as VideoPlaylistAdapter
        waitFor { adapter.itemCount > 0 }

        more(list, fragment, 0, R.id.linearShare)
        assertShared(videos[0], "video/*")

        more(list, fragment, 0, R.id.linearRename)
        // The new name keeps the file's .mp4 extension, and the renamed file keeps its place at
        // the top.
        rename(fragment, "holiday")
        val renamed = File(File(videos[0]).parent, "holiday.mp4").path
        assertTrue(File(renamed).exists() && !File(videos[0]).exists())
        assertEquals(withAds(listOf(renamed) + videos.subList(1, 10)), adapter.currentList)
        more(list, fragment, 1, R.id.linearRename)
        rename(fragment, "holiday")
        // A rename to a name already taken shows this toast and leaves the file as it was.
        assertEquals(app.getString(R.string.file_alread_exits), ShadowToast.getTextOfLatestToast())
        assertTrue(File(videos[1]).exists())

        more(list, fragment, 1, R.id.linearDelete)
        confirmDelete(fragment)
        assertFalse(File(videos[1]).exists())
        // After the delete, 9 videos are shown; the next page starts after the last of them.
        assertEquals(withAds(listOf(renamed) + videos.subList(2, 10)), adapter.currentList)
        drag(list) // the next page starts after the last one shown
        assertEquals(withAds(listOf(renamed) + videos.drop(2)), adapter.currentList)

        failedMove(list, fragment)
        // Row 1 is now videos[2]; it moves to the private folder stored as a video.
        more(list, fragment, 1, R.id.linearPrivateFolder)
        assertMovedToPrivateFolder(videos[2], true)
        assertEquals(withAds(listOf(renamed) + videos.drop(3)), adapter.currentList)
        drag(list) // all pages shown, and none past them
    }

    @Test
    fun imageSharedRenamedDeletedAndMovedToPrivateFolder() {
        // Seventeen images make one page of 15 plus 2 more.
        val images = media("Pictures", 17, "jpg")
        val activity = open(2)
        val fragment = activity.page<ImageFragment>()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_image)
        val adapter = grid.adapter as ImageAdapter
        waitFor { adapter.itemCount > 0 }

        more(grid, fragment, 0, R.id.linearShare, R.id.imgPhotos)
        assertShared(images[0], "image/*")

        more(grid, fragment, 0, R.id.linearRename, R.id.imgPhotos)
        rename(fragment, "beach")
        val renamed = File(File(images[0]).parent, "beach.jpg").path
        assertTrue(File(renamed).exists() && !File(images[0]).exists())
        assertEquals(withAds(listOf(renamed) + images.subList(1, 15)), adapter.currentList)

        more(grid, fragment, 1, R.id.linearDelete, R.id.imgPhotos)
        confirmDelete(fragment)
        assertFalse(File(images[1]).exists())
        assertEquals(withAds(listOf(renamed) + images.subList(2, 15)), adapter.currentList)
        drag(grid) // the next page starts after the last one shown
        assertEquals(withAds(listOf(renamed) + images.drop(2)), adapter.currentList)

        failedMove(grid, fragment, R.id.imgPhotos)
        more(grid, fragment, 1, R.id.linearPrivateFolder, R.id.imgPhotos)
        // Images are recorded in the private table with isVideo "0".
        assertMovedToPrivateFolder(images[2], false)
        assertEquals(withAds(listOf(renamed) + images.drop(3)), adapter.currentList)
        // another image of the same name goes in beside the first, which stays
        more(grid, fragment, 1, R.id.linearRename, R.id.imgPhotos)
        // Row 1 is now images[3]; renaming it to images[2]'s stored name makes the next move meet
        // a name that is taken.
        rename(fragment, "Pictures_2")
        more(grid, fragment, 1, R.id.linearPrivateFolder, R.id.imgPhotos)
        // The first stored file keeps its 102 bytes (images[2]), and the second goes in under "
        // (1)" with 103 bytes (images[3]).
        assertEquals(102L, File(Constants.PRIVATE_LOCATION, "Pictures_2").length())
        assertEquals(103L, File(Constants.PRIVATE_LOCATION, "Pictures_2 (1)").length())
        drag(grid) // all pages shown, and none past them
    }

    @Test
    fun songSharedRenamedAndDeleted() {
        val songs = media("Music", 3, "mp3")
        val activity = open(3)
        val fragment = activity.page<MusicFragment>()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerMusic)
        val adapter = list.adapter as MusicAdapter
        waitFor { adapter.itemCount > 0 }

        more(list, fragment, 0, R.id.linearShare, R.id.imgMusicMore)
        assertShared(songs[0], "audio/*")
        list.row(0).findViewById<View>(R.id.imgMusicMore).performClick(); idle()
        // Songs offer no private-folder option; the dialog is then dismissed so the next `more`
        // opens a new one.
        assertFalse(dialog(fragment, "VideoMoreOptionDialog").requireView().findViewById<View>(R.id.linearPrivateFolder).isShown)
        dialog(fragment, "VideoMoreOptionDialog").dismissAllowingStateLoss()

        more(list, fragment, 0, R.id.linearRename, R.id.imgMusicMore)
        rename(fragment, "anthem")
        val renamed = File(File(songs[0]).parent, "anthem.mp3").path
        assertTrue(File(renamed).exists() && !File(songs[0]).exists())
        assertEquals(listOf(renamed) + songs.drop(1), adapter.currentList)

        more(list, fragment, 1, R.id.linearDelete, R.id.imgMusicMore)
        confirmDelete(fragment)
        assertFalse(File(songs[1]).exists())
        // Two songs remain, still in their first order.
        assertEquals(listOf(renamed, songs[2]), adapter.currentList)
    }

    /** [count] files in [dir] under external storage, newest first, as the media store lists them. */
    private fun media(dir: String, count: Int, ext: String): List<String> {
        // Each file is 100+i bytes long, so stored copies can be told apart by their length.
        val folder = File(Environment.getExternalStorageDirectory(), dir).apply { mkdirs() }
        return (0 until count).map { i ->
            File(folder, "${folder.name}_$i.$ext").apply { writeBytes(ByteArray(100 + i)); setLastModified(clock); clock -= 1000 }.path
        }
    }

    private fun open(page: Int): MyFilesActivity {
        val activity = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        // Tabs 0 to 3 are Download, Video, Image and Music.
        activity.findViewById<TabLayout>(R.id.tabMyFiles).getTabAt(page)!!.select()
        idle()
        return activity
    }

    /**
     * Returns the first fragment of the type among the activity's pages.
     */
    private inline fun <reified T : Fragment> MyFilesActivity.page() = supportFragmentManager.fragments.filterIsInstance<T>().first()

    /**
     * Puts a marker before positions 4, 8, 12 and so on of the file list; for example 10 paths
     * become 12 items.
     */
    private fun withAds(paths: List<String>) = paths.flatMapIndexed { i, p -> if (i % 4 == 0 && i != 0) listOf("here_is_ad", p) else listOf(p) }

    /**
     * Needs the row to be bound already; callers scroll to the position first.
     */
    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** From the list's top, a finger drag far upwards (one drag loads at most one page). */
    private fun drag(list: RecyclerView) {
        // Starts the drag from the top so that every drag covers the same distance.
        list.scrollToPosition(0); idle()
        val t = SystemClock.uptimeMillis()
        val x = list.width / 2f
        val y = list.height - 5f
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Sixty moves of 100 px each, then a lift 6000 px above the start.
        for (i in 1..60) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 100, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y - 6000, 0))
        idle()
    }

    /** The file's more options (its row's more button or long press), then one option. */
    private fun more(list: RecyclerView, host: Fragment, position: Int, option: Int, button: Int = R.id.imgVideoMore) {
        // Scrolls first so that the row has a bound view holder.
        list.scrollToPosition(position); idle()
        val view = list.row(position).findViewById<View>(button)
        // Image cells open their options by long press; a plain click would open the image viewer,
        // which the next check rules out.
        if (button == R.id.imgPhotos) longPress(view) else view.performClick()
        idle()
        assertEquals(null, host.childFragmentManager.findFragmentByTag("ImageDialog"))
        dialog(host, "VideoMoreOptionDialog").requireView().findViewById<View>(option).performClick()
        idle()
    }

    /** A finger held on [view] past the long-press timeout, then lifted (the release must not also open it). */
    private fun longPress(view: View) {
        val t = SystemClock.uptimeMillis()
        // The idle between down and up lets the long-press timeout pass on the emulated clock.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private fun dialog(host: Fragment, tag: String) = host.childFragmentManager.findFragmentByTag(tag) as DialogFragment

    private fun rename(host: Fragment, name: String) {
        val dialog = dialog(host, "RenameDialog").requireView()
        dialog.findViewById<EditText>(R.id.edtNewName).setText(name)
        dialog.findViewById<View>(R.id.btnRenameOk).performClick()
        idle()
    }

    private fun confirmDelete(host: Fragment) {
        dialog(host, "ConfirmDeleteDialog").requireView().findViewById<View>(R.id.btnDeleteOk).performClick()
        idle()
    }

    private fun assertShared(path: String, type: String) {
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(type, share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream must be a content URI from the app's file provider, not a file path.
        assertEquals("com.browser.videodownloader.free.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(path.substringAfterLast('/')))
    }

    /** A move to a private folder that is missing changes nothing. */
    private fun failedMove(list: RecyclerView, host: Fragment, button: Int = R.id.imgVideoMore) {
        // Counts adapter items before the attempt, so ad markers count on both sides.
        val rows = list.adapter!!.itemCount
        File(Constants.PRIVATE_LOCATION).deleteRecursively()
        more(list, host, 1, R.id.linearPrivateFolder, button)
        assertEquals(rows, list.adapter!!.itemCount)
        File(Constants.PRIVATE_LOCATION).mkdirs()
    }

    private fun assertMovedToPrivateFolder(path: String, isVideo: Boolean) {
        // The stored file takes the source name without its extension.
        val stored = File(Constants.PRIVATE_LOCATION, File(path).nameWithoutExtension).path
        assertTrue(File(stored).exists() && !File(path).exists())
        waitFor { privateRows().isNotEmpty() }
        // A single private row must exist, holding the stored path, the source path and the video
        // flag as text.
        assertEquals(listOf(listOf(stored, path, if (isVideo) "1" else "0")), privateRows())
    }

    /**
     * Reads the private_folder table with raw SQL, every column as a string, without going through
     * the DAO.
     */
    private fun privateRows() = AppDatabase.getInstance(app).openHelper.readableDatabase
        .query("SELECT storeTo, getFrom, isVideo FROM private_folder").use { c ->
            generateSequence { if (c.moveToNext()) (0..2).map { c.getString(it) } else null }.toList()
        }

    /**
     * Takes the next started intent off the application's queue, so each call sees a new one.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Polls for up to 5 seconds, running the main-looper tasks that are due; the last check makes
     * a timeout fail the test.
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
