/*
 * Lists status videos ten at a time as the user scrolls, and lets the user select, play, share and
 * copy them into the configured download folder. onViewCreated builds the adapter and then starts
 * a background coroutine that collects every path and splits the paths into chunks of ten. A
 * main-thread step then shows the first chunk and hides the loading view. The scroll listener asks
 * getPlaylistTenRecord for each later chunk, and that method keeps the page index and the end
 * flag. Selection state lives in the adapter; the fragment's public methods reset or fill it and
 * report the selected count to the hosting activity, which they cast to its own class.
 */
package com.downloader.video.ins.ui.fragments.wastatussaver

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.wastatussaver.SSVideoAdapter
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.dialogs.VideoPlayerDialog
import com.downloader.video.ins.dialogs.wastatussaver.SSVideoMoreOptionDialog
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.helpers.VideoHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.ui.activities.WhatsAppStatusSaverActivity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The layout is inflated through the Fragment constructor, so the view already exists when
 * onViewCreated runs.
 */
class VideoFragment : Fragment(R.layout.fragment_ss_video) {

    private lateinit var ssVideoAdapter: SSVideoAdapter
    /**
     * Every status video path the scan found, not only the pages shown so far; selectAll and the
     * player queue both read this full list.
     */
    var videoPathList: MutableList<String> = mutableListOf()
    /**
     * The full list split into chunks of ten; it stays null until the background scan has
     * finished.
     */
    var videoPathListChunked: List<List<String>>? = null
    /**
     * The paths already handed to the adapter; each new page is appended to this same list object,
     * which is then submitted again.
     */
    private var currentVideoPathList: MutableList<String> = mutableListOf()
    private var isPlaylistLoading = false
    private var isPlaylistLastPage = false
    /**
     * Index of the next chunk to show; it equals the chunk count once every chunk is shown.
     */
    private var playlistPage = 0
    /**
     * Set by a touch drag and cleared after a page loads, so a further page loads only after a
     * fresh drag and not from layout passes alone.
     */
    private var isPlaylistScrolling = false
    private lateinit var sharedPrefHelper: SharedPrefHelper

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and scroll listener are set up before the scan starts, because the scan's
        // main-thread step calls into the adapter.
        initControls()
        fetchStatusVideo()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        // The loading view stays visible until fetchStatusVideo has shown the first page.
        view!!.findViewById<RelativeLayout>(R.id.relLoading).beVisible()
        ssVideoAdapter = SSVideoAdapter(requireContext(), myFilesActionListener)
        view!!.findViewById<RecyclerView>(R.id.recyclerSSVideo).adapter = ssVideoAdapter
        view!!.findViewById<RecyclerView>(R.id.recyclerSSVideo).addOnScrollListener(this.videoPlaylistScrollListener)
    }

    private fun fetchStatusVideo() {
        GlobalScope.launch {
            // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so the file scan
            // stays off the main thread.
            videoPathList = VideoHelper(requireContext()).getStatusVideo()
            // Example: 23 paths give chunks of 10, 10 and 3, so at most three pages can be shown.
            videoPathListChunked = videoPathList.chunked(10)
            // The adapter and views must be touched on the main thread. The view is gone if the
            // screen was left before the scan finished.
            GlobalScope.launch(Dispatchers.Main) {
                getPlaylistTenRecord()
                view?.findViewById<RelativeLayout>(R.id.relLoading)?.beGone()
            }
        }

    }

    private val videoPlaylistScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only a drag sets the flag; settling and idle states leave it as it is.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isPlaylistScrolling = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast requires the list's layout manager to be a LinearLayoutManager or a
                // subclass of it; any other type fails here.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                if (!isPlaylistLoading && !isPlaylistLastPage) {
                    // A page loads when the last visible row reaches the end. Example: first
                    // visible 6 with 4 children and 10 items gives 10 >= 10, so the next chunk
                    // loads. Under ten items there is only one chunk, and it is already shown, so
                    // the list never pages.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= 10 && isPlaylistScrolling) {
                        getPlaylistTenRecord()
                        isPlaylistScrolling = false
                    }
                }
            }
        }

    // Appends the next chunk of status videos to the list shown by the adapter.
    fun getPlaylistTenRecord() {
        // Once the page index reaches the chunk count, the end flag stops the scroll listener from
        // calling again. With no videos there are zero chunks, so the first call only sets the
        // flag.
        if (playlistPage == videoPathListChunked!!.size) {
            isPlaylistLastPage = true
            return
        }
        currentVideoPathList.addAll(videoPathListChunked!![playlistPage].toMutableList())
        ssVideoAdapter.submitList(currentVideoPathList)
        playlistPage++
    }

    /**
     * Enters selection mode with nothing selected, so the activity is told a count of zero.
     */
    fun startSelection() {
        ssVideoAdapter.setAllSelected(false)
        ssVideoAdapter.setSelectionMode(true)
        ssVideoAdapter.getSelectedVideo().clear()
        ssVideoAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.getSelectedVideo().size)
    }

    /**
     * Leaves selection mode and clears both the long-press mark and the selection, then returns
     * the activity to its plain state.
     */
    fun showSimpleView() {
        ssVideoAdapter.setAllSelected(false)
        ssVideoAdapter.setSelectionMode(false)
        ssVideoAdapter.setLongPressPosition(-1)
        ssVideoAdapter.getSelectedVideo().clear()
        ssVideoAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).showSimpleFromFragment()
    }

    fun selectAll() {
        ssVideoAdapter.setAllSelected(true)
        ssVideoAdapter.setSelectionMode(true)
        ssVideoAdapter.setLongPressPosition(-1)
        ssVideoAdapter.getSelectedVideo().clear()
        // The selection takes every scanned path, including pages not yet shown, so the reported
        // count is the full video count.
        ssVideoAdapter.getSelectedVideo().addAll(videoPathList)
        ssVideoAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.getSelectedVideo().size)
    }

    /**
     * Unlike showSimpleView, this stays in selection mode and only empties the selection.
     */
    fun unSelectAll() {
        ssVideoAdapter.setAllSelected(false)
        ssVideoAdapter.setSelectionMode(true)
        ssVideoAdapter.setLongPressPosition(-1)
        ssVideoAdapter.getSelectedVideo().clear()
        ssVideoAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.getSelectedVideo().size)
    }

    fun downloadSelectedVideo() {
        // With nothing selected, it shows a message and leaves selection mode without copying
        // anything.
        if (ssVideoAdapter.getSelectedVideo().isEmpty()) {
            Toast.makeText(requireContext(), R.string.no_status_select_to_delete, LENGTH_SHORT)
                .show()
            showSimpleView()
            return
        }

        val loadingDialog = LoadingDialog()
        val bundle = Bundle()
        bundle.putString("loading_message", "Downloading status")
        loadingDialog.arguments = bundle
        loadingDialog.show(
            childFragmentManager,
            loadingDialog.javaClass.simpleName
        )
        // The copies run off the main thread, from a copy of the selection, which the screen may
        // still change. The end is posted back to Main, unless the screen was left meanwhile.
        val selectedVideoList = ssVideoAdapter.getSelectedVideo().toList()
        // The application context is used for the scanner calls, since the loop may outlive the
        // fragment's attachment.
        val context = requireContext().applicationContext
        GlobalScope.launch {
            for (video in selectedVideoList) {
                // Each copy gets a name from the current time in milliseconds and its source's name,
                // as two copies can fall in the same millisecond. Each source file is streamed.
                val downloadedLocation = File(
                    sharedPrefHelper.getSetting().downloadLocation,
                    "WhatsAppStatus_" + System.currentTimeMillis() + "_" + File(video).nameWithoutExtension + ".mp4"
                )
                val savingFile = File(video)
                downloadedLocation.createNewFile()
                // copyTo with overwrite set to true replaces the empty file that createNewFile
                // made just before.
                savingFile.copyTo(downloadedLocation, true)
                // Each copy is registered with the media scanner so that it shows up in gallery
                // apps; the completion callback does nothing.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(downloadedLocation.absolutePath),
                    arrayOf("video/mp4")
                ) { _, _ -> }
            }

            GlobalScope.launch(Dispatchers.Main) {
                // After detachment, requireContext would throw, so the screen reset, the dialog
                // dismissal and the toast are all skipped.
                if (!isAdded) return@launch
                showSimpleView()
                loadingDialog.dismissAllowingStateLoss()
                Toast.makeText(requireContext(), R.string.status_saved_to_gallery, LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The dialog gets the path under the key "path" and this fragment's listener; the position
     * argument is not put into the bundle.
     */
    private fun showMoreOptionDialog(position: Int, videoPath: String?) {
        val ssVideoMoreOptionDialog = SSVideoMoreOptionDialog()
        ssVideoMoreOptionDialog.myFilesActionListener = myFilesActionListener
        val bundle = Bundle()
        bundle.putString("path", videoPath)
        ssVideoMoreOptionDialog.arguments = bundle
        ssVideoMoreOptionDialog.show(
            childFragmentManager,
            ssVideoMoreOptionDialog.javaClass.simpleName
        )
    }

    private val myFilesActionListener = object : MyFilesActionListener {

        // The stored queue is the fragment's full scanned list, not the parameter of the same
        // name. The tapped position still matches it, because the shown items are a prefix of that
        // list in the same order.
        override fun onClick(video: String, videoPathList: List<String>, position: Int) {
            SharedPrefHelper(requireContext()).apply {
                this.setPosition(position)
                this.setQueue(this@VideoFragment.videoPathList)
            }

            val videoPlayerDialog = VideoPlayerDialog()
            videoPlayerDialog.show(
                childFragmentManager,
                videoPlayerDialog.javaClass.simpleName
            )
        }

        // Selection mode starts without clearing the current selection, and the activity is told
        // to begin selection and is given the current count.
        override fun onLongPress() {
            ssVideoAdapter.setAllSelected(false)
            ssVideoAdapter.setSelectionMode(true)
            ssVideoAdapter.notifyDataSetChanged()
            (requireActivity() as WhatsAppStatusSaverActivity).startSelectionFromFragment()
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.getSelectedVideo().size)
        }

        override fun onSelectionChange() {
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssVideoAdapter.getSelectedVideo().size)
        }

        override fun onShare(sharedPath: String) {
            // getUriForFile throws IllegalArgumentException if the file lies outside the paths
            // that this authority's FileProvider configuration exposes.
            val videoUri = FileProvider.getUriForFile(
                requireContext(),
                "com.browser.videodownloader.free.fileprovider",
                File(sharedPath)
            )
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "video")
            // The file goes in EXTRA_STREAM as a content URI with a video type, so the chooser
            // offers apps that accept video.
            sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri)
            sendIntent.type = "video/*"
            val shareIntentTitle = "Share With"
            startActivity(Intent.createChooser(sendIntent, shareIntentTitle))
        }

        // This saves one file under the same scanning rules as downloadSelectedVideo, named by the
        // time alone.
        override fun onDownload(downloadPath: String) {
            // This copy runs on the main thread when the listener calls it, unlike the batch copy.
            val downloadedLocation = File(
                sharedPrefHelper.getSetting().downloadLocation,
                "WhatsAppStatus_" + System.currentTimeMillis() + ".mp4"
            )
            val savingFile = File(downloadPath)
            // It uses the same two steps as the batch copy: an empty file is created, and then
            // copyTo overwrites it.
            downloadedLocation.createNewFile()
            savingFile.copyTo(downloadedLocation, true)
            // The toast is shown before the scan is requested, so the file may not have reached
            // gallery apps yet.
            Toast.makeText(requireContext(), R.string.status_saved_to_gallery, LENGTH_SHORT).show()
            MediaScannerConnection.scanFile(
                requireContext(),
                arrayOf(downloadedLocation.absolutePath),
                arrayOf("video/mp4")
            ) { _, _ -> }
        }

        override fun onMoveToPrivateFolder(movePath: String) {
        }

        override fun onUnlock(unLockPath: String) {
        }

        override fun onRename(renamePath: String) {
        }

        override fun onDelete(deletePath: String) {
        }

        // The position is passed on to showMoreOptionDialog together with the path.
        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(position, videoPath)
        }

    }
}
