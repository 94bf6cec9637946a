/*
 * Lists the device's videos in two views, a playlist shown ten at a time and a list grouped by
 * folder, and carries out the actions chosen on a video. onViewCreated builds the adapters and
 * starts a background scan through VideoHelper; on the main thread it then shows the first page,
 * and the scroll listener asks getPlaylistTenRecord for each later page. Four lists are kept in
 * step: every scanned path, those paths cut into pages, the paths shown so far and the folder
 * names. Rename, delete and move to the private folder each change the file or its record, then
 * edit these lists, both adapters and the media store together.
 */
package com.downloader.video.ins.ui.fragments.myfiles

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.media.MediaScannerConnection
import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.adapters.myfiles.VideoFolderAdapterDropDown
import com.downloader.video.ins.adapters.myfiles.VideoPlaylistAdapter
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.dialogs.ConfirmDeleteDialog
import com.downloader.video.ins.dialogs.RenameDialog
import com.downloader.video.ins.dialogs.VideoMoreOptionDialog
import com.downloader.video.ins.dialogs.VideoPlayerDialog
import com.downloader.video.ins.extenstions.freeName
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.helpers.VideoHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.android.synthetic.main.fragment_video.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VideoFragment : Fragment(R.layout.fragment_video), View.OnClickListener {

    /**
     * Loads the next page when the user has touch-scrolled to the end of the list. For example,
     * with first visible position 5, 5 children and 10 items, 5 + 5 >= 10, so a page loads if the
     * other checks pass.
     */
    private val videoPlaylistScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager

            val firstVisibleItemPositions = layoutManager.findFirstVisibleItemPosition()
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount

            val isNotLoadingAndNotLastPage = !isPlaylistLoading && !isPlaylistLastPage
            val isAtLastItem = firstVisibleItemPositions + visibleItemCount >= totalItemCount
            val isNotAtBeginning = firstVisibleItemPositions >= 0
            // itemCount counts ad markers as well as videos, so it can exceed the number of paths
            // shown.
            val isTotalMoreThanVisible = totalItemCount >= 10
            val shouldPaginate =
                isNotLoadingAndNotLastPage && isAtLastItem && isNotAtBeginning && isTotalMoreThanVisible && isPlaylistScrolling
            if (shouldPaginate) {
                getPlaylistTenRecord()
                // Cleared so that one drag loads at most one page; onScrollStateChanged sets it
                // again on the next touch scroll.
                isPlaylistScrolling = false
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Only a finger drag sets the flag, so a list that reaches its end without being
            // dragged loads no further page.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                isPlaylistScrolling = true
        }
    }

    private lateinit var videoPlaylistAdapter: VideoPlaylistAdapter
    private lateinit var videoFolderAdapterDropDown: VideoFolderAdapterDropDown

    private lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * Every scanned path in scan order; getVideos replaces it, and rename, delete and move edit it
     * in place.
     */
    private var videoPathList = mutableListOf<String>()
    /**
     * videoPathList cut into pages of ten; it stays null until the first scan finishes, and
     * getPlaylistTenRecord reads it with !!, so that method must not run earlier.
     */
    private var videoPathListChunked: List<List<String>>? = null
    /**
     * Folder paths, one for each parent directory, in the order groupBy first meets them.
     */
    private var videoFolderList = mutableListOf<String>()
    /**
     * Index of the next page to append; it equals the chunk count once every page is shown.
     */
    private var playlistPage = 0

    private var isPlaylistLoading: Boolean = false
    private var isPlaylistLastPage: Boolean = false
    private var isPlaylistScrolling: Boolean = false

    /**
     * Paths shown in the playlist so far, without ad markers; the adapter's list is this list with
     * markers added.
     */
    private var currentVideoPathList = mutableListOf<String>()

    /**
     * Built through the factory from RepoProvider; used only to insert the record of a video moved
     * to the private folder.
     */
    private val privateFolderViewModel: PrivateFolderViewModel by viewModels {
        RepoProvider.providePrivateFolderViewModelFactory(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initControls must run before getVideos, because the main-thread callback in getVideos
        // uses both adapters.
        initControls()
        setListener()
        getVideos()
        fillData()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        videoPlaylistAdapter = VideoPlaylistAdapter(requireContext(), myFilesActionListener, Glide.with(requireActivity()))
        // Starts empty; getVideos fills it when the scan ends.
        videoFolderAdapterDropDown = VideoFolderAdapterDropDown(requireContext(), mutableListOf(), mapOf(), mutableListOf(), myFilesActionListener)
        recyclerVideoPlaylist.adapter = videoPlaylistAdapter
        recyclerVideoFolder.adapter = videoFolderAdapterDropDown
    }

    private fun setListener() {
        btnPlaylist.setOnClickListener(this)
        btnFolder.setOnClickListener(this)
    }

    private fun fillData() {
        showVideoPlaylist()
        viewFlipperVideo.displayedChild = 0
        recyclerVideoPlaylist.addOnScrollListener(videoPlaylistScrollListener)
    }


    private fun getVideos() {
        // Paging and every list are reset before a new scan, so pages from an earlier scan are not
        // mixed in.
        playlistPage = 0
        videoFolderList.clear()
        videoPathList.clear()
        currentVideoPathList.clear()
        // Taken here, while the fragment is attached; the scan may end after the user has left.
        val context = requireContext()
        // The scan runs off the main thread; the adapters are touched only in the nested launch on
        // Dispatchers.Main.
        GlobalScope.launch {
            videoPathList = VideoHelper(context).getVideos()
            // For example, 25 paths give pages of 10, 10 and 5.
            videoPathListChunked = videoPathList.chunked(10)
            // One false flag per folder, in the same order as videoFolderList.
            var switchList = mutableListOf<Boolean>()
            // groupBy keeps keys in first-seen order, so videoFolderList, the flags and the map
            // passed to setValue line up.
            videoPathList.groupBy { File(it).parent }
                .forEach {
                    switchList.add(false)
                    videoFolderList.add(it.key)
                }
            GlobalScope.launch(Dispatchers.Main) {
                // Shows the first page; until this point videoPathListChunked is null.
                getPlaylistTenRecord()
                videoFolderAdapterDropDown.setValue(
                    videoFolderList,
                    videoPathList.groupBy { File(it).parent },
                    switchList
                )
            }
        }
    }

    private fun showVideoFolderVideo() {
        btnPlaylist.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
        btnFolder.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        btnFolder.setTextColor(Color.WHITE)
        btnPlaylist.setTextColor(Color.BLACK)
        viewFlipperVideo.displayedChild = 1
    }

    /**
     * The dialog gets the path and a flag that shows the private-folder entry; the user's choice
     * comes back through myFilesActionListener.
     */
    private fun showMoreOptionDialog(videoPath: String) {
        VideoMoreOptionDialog().apply {
            arguments = Bundle().apply {
                putString("path", videoPath)
                putBoolean("show_private_folder_menu", true)
            }
            setMyFilesActionListener(myFilesActionListener)
        }.let { it.show(childFragmentManager, it.javaClass.simpleName) }
    }

    /**
     * Also called by the scroll listener. It appends the next chunk and resubmits the whole shown
     * list rebuilt with ad markers, so earlier items keep their positions.
     */
    fun getPlaylistTenRecord() {
        // Once playlistPage reaches the chunk count, the last page is marked so the scroll
        // listener stops asking. With no videos the chunk list is empty, so the first call already
        // ends here.
        if (playlistPage == videoPathListChunked!!.size) {
            isPlaylistLastPage = true
            return
        }
        currentVideoPathList.addAll(videoPathListChunked!![playlistPage].toMutableList())
        val playlistItems = mutableListOf<String>()
        // With nativeAdCount 3 and seven paths a to g, the shown list becomes a, b, c, marker, d,
        // e, f, marker, g.
        currentVideoPathList
            .forEachIndexed { i, item ->
                // an ad placeholder goes in before every nativeAdCount-th item
                if (i % sharedPrefHelper.getAdSetting().data.nativeAdCount == 0 && i != 0) {
                    playlistItems.add("here_is_ad")
                }
                playlistItems.add(item)
            }
        videoPlaylistAdapter.submitList(playlistItems)
        // Advanced only after a chunk is shown, so it always names the next chunk not yet shown.
        playlistPage++
    }

    /** The shown list rebuilt with its ad markers, placed as getPlaylistTenRecord places them. */
    private fun withAdMarkers(list: List<String>) = list.flatMapIndexed { index, item ->
        if (index % sharedPrefHelper.getAdSetting().data.nativeAdCount == 0 && index != 0) listOf("here_is_ad", item) else listOf(item)
    }

    /**
     * Shared by both adapters and the more-option dialog; each handler that changes a file then
     * brings the lists into step.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onLongPress() {
        }

        override fun onClick(
            videoPath: String,
            videoPathList: List<String>,
            position: Int,
        ) {
            // The player opens only inside the callback passed to showInterstitialAd.
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                // The queue and the position are saved before the dialog opens; the dialog itself
                // gets no arguments.
                with(SharedPrefHelper(requireContext())) {
                    setPosition(position)
                    setQueue(videoPathList)
                }
                VideoPlayerDialog().let {
                    it.show(
                        childFragmentManager,
                        it.javaClass.simpleName
                    )
                }
            }
        }

        override fun onShare(videoPath: String) {
            // getUriForFile throws IllegalArgumentException when no configured provider path
            // covers the file, and the authority must match a provider declared in the manifest.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "com.browser.videodownloader.free.fileprovider",
                File(videoPath)
            )
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_SUBJECT, "video")
                putExtra(Intent.EXTRA_STREAM, uri)
                type = "video/*"
            }
            // A chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(intent, "Share With"))
        }

        override fun onRename(videoPath: String) {
            val dialog = RenameDialog()
            dialog.setOnRenameOk(object : RenameDialog.OnRenameOk {
                override fun onNewName(newName: String) {
                    // Position of the path in the shown list, or -1 when its page has not been
                    // shown yet.
                    val Index = currentVideoPathList.indexOf(videoPath)

                    val oldFile = File(videoPath)
                    // The old extension is kept: renaming /a/clip.mp4 to trip gives /a/trip.mp4.
                    val newFile = File(oldFile.parent, "$newName.${oldFile.extension}")
                    // A taken name is refused (renameTo would replace that file). Nothing in the
                    // lists changes on false.
                    val renamed = !newFile.exists() && oldFile.renameTo(newFile)
                    if (renamed) {
                        Toast.makeText(
                            dialog.requireContext(),
                            R.string.video_rename_success,
                            Toast.LENGTH_SHORT
                        ).show()
                        if (Index != -1) {
                            currentVideoPathList.removeAt(Index)
                            // Replaced in place so the playlist order stays the same. The shown
                            // list keeps its ad markers, as only this path changes.
                            currentVideoPathList.add(Index, newFile.path)
                            videoPlaylistAdapter.submitList(videoPlaylistAdapter.currentList.map { if (it == videoPath) newFile.path else it })
                        }

                        val i = videoPathList.indexOf(videoPath)
                        videoPathList.removeAt(i)
                        videoPathList.add(i, newFile.path)
                        // The new path replaces the old one in its chunk, so later pages carry it
                        // and the chunks keep the pages already shown.
                        videoPathListChunked = videoPathListChunked!!.map { chunk -> chunk.map { if (it == videoPath) newFile.path else it } }

                        // The folder list is rebuilt from the changed paths, so the map passed
                        // next carries the new path; this setValue call gets no flag list.
                        videoFolderList.clear()
                        videoPathList.groupBy { File(it).parent }
                            .forEach {
                                videoFolderList.add(it.key)
                            }

                        videoFolderAdapterDropDown.setValue(
                            videoFolderList,
                            videoPathList.groupBy { File(it).parent })

                        // The media-store row for the old path is removed and the new path is
                        // scanned, so the media store lists the file under its new name.
                        dialog.requireContext().contentResolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            "_data=?",
                            arrayOf(oldFile.absolutePath)
                        )
                        MediaScannerConnection.scanFile(
                            dialog.requireContext(),
                            arrayOf(newFile.absolutePath),
                            arrayOf("video/*"),
                            null
                        )
                    } else {
                        Toast.makeText(
                            dialog.requireContext(),
                            R.string.file_alread_exits,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
            // The path goes in as an argument; the dialog hands back only the new name through
            // onNewName.
            dialog.arguments = Bundle().apply {
                putString("path", videoPath)
            }
            dialog.show(childFragmentManager, dialog.javaClass.simpleName)
        }

        override fun onSelectionChange() {
        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(videoPath)
        }

        override fun onUnlock(videoPath: String) {

        }

        override fun onMoveToPrivateFolder(videoPath: String) {
            val oldFile = File(videoPath)
            // Moves the file into PRIVATE_LOCATION under its name without the extension. For
            // example, /a/clip.mp4 becomes PRIVATE_LOCATION/clip, or PRIVATE_LOCATION/clip (1)
            // when that name is taken, so no private file is replaced.
            val newFile =
                File(Constants.PRIVATE_LOCATION, oldFile.nameWithoutExtension).freeName()
            // A failed move (such as a missing folder) leaves the lists and records alone.
            if (!oldFile.renameTo(newFile)) return

            // The path leaves the full list and every page, as in onDelete, so playlistPage still
            // names the next page.
            val i = videoPathList.indexOf(videoPath)
            videoPathList.removeAt(i)
            videoPathListChunked = videoPathListChunked!!.map { it - videoPath }

            val currentIndex = currentVideoPathList.indexOf(videoPath)
            if (currentIndex != -1) {
                currentVideoPathList.removeAt(currentIndex)
                // Markers are recomputed because the removal shifts later items. With
                // nativeAdCount 3, removing b from a, b, c, marker, d, e gives a, c, d, marker, e.
                videoPlaylistAdapter.submitList(withAdMarkers(currentVideoPathList))
            }

            videoFolderList.clear()
            videoPathList.groupBy { File(it).parent }
                .forEach {
                    videoFolderList.add(it.key)
                }

            videoFolderAdapterDropDown.setValue(
                videoFolderList,
                videoPathList.groupBy { File(it).parent })

            // The media-store row is looked up by the original path, since the file no longer
            // lives there.
            requireContext().contentResolver.delete(
                MediaStore.Files.getContentUri("external"),
                "_data=?",
                arrayOf(videoPath)
            )

            // The record is built from the new path and the original path.
            privateFolderViewModel.insert(
                PrivateFolder(null, newFile.path, oldFile.path, true)
            )
            Snackbar.make(
                recyclerVideoPlaylist,
                "Video moved to private folder",
                Snackbar.LENGTH_SHORT
            ).show()
        }

        override fun onDelete(videoPath: String) {
            ConfirmDeleteDialog().apply {
                arguments = Bundle().apply {
                    putString("path", videoPath)
                }
                setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                    override fun okClick() {
                        // All changes happen here, after the user confirms in the dialog.
                        val Index = currentVideoPathList.indexOf(videoPath)
                        if (Index != -1) {
                            currentVideoPathList.removeAt(Index)
                            // Markers are recomputed, as in onMoveToPrivateFolder, because later
                            // items shift by one.
                            videoPlaylistAdapter.submitList(withAdMarkers(currentVideoPathList))
                        }

                        val i = videoPathList.indexOf(videoPath)
                        videoPathList.removeAt(i)
                        // The path is taken out of its chunk, so the chunks keep the pages already
                        // shown and playlistPage still names the next one.
                        videoPathListChunked = videoPathListChunked!!.map { it - videoPath }

                        videoFolderList.clear()
                        videoPathList.groupBy { File(it).parent }
                            .forEach {
                                videoFolderList.add(it.key)
                            }

                        videoFolderAdapterDropDown.setValue(
                            videoFolderList,
                            videoPathList.groupBy { File(it).parent })

                        // Removes the media-store row whose _data column equals the deleted path.
                        requireContext().contentResolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            "_data=?",
                            arrayOf(videoPath)
                        )
                    }
                })
            }.let { it.show(childFragmentManager, it.javaClass.simpleName) }
        }

        override fun onDownload(videoPath: String) {
        }
    }

    /**
     * Colours the Playlist tab as selected and shows flipper child 0; showVideoFolderVideo does
     * the reverse and shows child 1.
     */
    private fun showVideoPlaylist() {
        btnPlaylist.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        btnFolder.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
        btnFolder.setTextColor(Color.BLACK)
        btnPlaylist.setTextColor(Color.WHITE)
        viewFlipperVideo.displayedChild = 0
    }

    override fun onClick(v: View?) {
        // The clicked view is compared with the two tab buttons; any other view is ignored.
        when (v) {
            btnFolder -> showVideoFolderVideo()
            btnPlaylist -> showVideoPlaylist()
        }
    }
}
