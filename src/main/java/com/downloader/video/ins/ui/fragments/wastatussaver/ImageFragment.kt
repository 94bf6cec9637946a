/*
 * Shows the status images returned by ImageHelper in a paged grid and lets the user open, share,
 * copy or multi-select them. The path list is loaded on a background coroutine, cut into pages of
 * 15, and appended to the adapter one page per drag that reaches the end of the grid. Selection
 * state lives in adapter fields (selectionMode, isAllSelected, longPressPosition,
 * selectedImageList). Those fields are changed both by adapter callbacks and by the public methods
 * the host activity calls. After each change the adapter is redrawn and the selected count is sent
 * to the activity. Copies go to the download location from SharedPrefHelper settings and are then
 * passed to the media scanner.
 */
package com.downloader.video.ins.ui.fragments.wastatussaver

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.wastatussaver.SSImageAdapter
import com.downloader.video.ins.dialogs.ImageDialog
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.dialogs.wastatussaver.SSVideoMoreOptionDialog
import com.downloader.video.ins.helpers.ImageHelper
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.ui.activities.WhatsAppStatusSaverActivity

import java.io.File

import kotlinx.android.synthetic.main.fragment_ss_image.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ImageFragment : Fragment(R.layout.fragment_ss_image) {

    private lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * The full list of paths, replaced once the background load finishes; the open dialog and
     * selectAll read it, so they cover pages not yet appended.
     */
    private var imagePathList: List<String> = mutableListOf()
    private lateinit var ssImageAdapter: SSImageAdapter
    /**
     * Stays null until initControls has loaded the paths. getImageFifteenRecord is first reached
     * from that load, and the scroll path needs at least 10 items, which only exist after that
     * first call.
     */
    private var imagePathListChunked: List<List<String>>? = null
    /**
     * Holds every page appended so far, in order, so it is always a prefix of imagePathList and an
     * adapter position is also an index into imagePathList.
     */
    private val currentImageList: MutableList<String> = mutableListOf()

    // Pagination
    private var isImageLoading = false
    private var isImageLastPage = false
    /**
     * Set by a touch drag and cleared after a page loads, so one drag appends at most one page.
     */
    private var isImageScrolling = false

    /**
     * Index of the next chunk to append; it equals the chunk count once every page is shown.
     */
    private var imagePage: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        ssImageAdapter = SSImageAdapter(requireContext(), myFilesActionListener)
        recyclerSSImage.adapter = ssImageAdapter
        recyclerSSImage.addOnScrollListener(imageScrollListener)
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so the file scan
        // stays off the main thread; the adapter update is switched back to Main.
        GlobalScope.launch {
            imagePathList = ImageHelper(requireContext()).getStatusImage()
            // For example, 32 paths give chunks of 15, 15 and 2, which is three pages.
            imagePathListChunked = imagePathList.chunked(15)
            GlobalScope.launch(Dispatchers.Main) {
                getImageFifteenRecord()
            }
        }
    }

    private val imageScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount

                if (!isImageLoading && !isImageLastPage) {
                    // Fires when the last visible row reaches the end. For example, first visible
                    // 6 plus 9 children against 15 items gives 15 >= 15. A first position of -1
                    // means no visible item, and fewer than 10 items never pages.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= 10 && isImageScrolling) {
                        getImageFifteenRecord()
                        isImageScrolling = false
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // This AbsListView constant has the same value as RecyclerView's dragging state,
                // so only a finger drag arms paging, not a fling or settling.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isImageScrolling = true
                }
            }
        }

    // Appends the next chunk of status images to the adapter
    private fun getImageFifteenRecord() {
        // With 32 paths the fourth call ends here. With no paths, chunked returns an empty list,
        // so the first call marks the last page and nothing is submitted.
        if (this.imagePage == imagePathListChunked!!.size) {
            this.isImageLastPage = true
            return
        }
        currentImageList.addAll(imagePathListChunked!![this.imagePage])
        ssImageAdapter.submitList(currentImageList)
        this.imagePage++
    }

    private val myFilesActionListener = object :
        MyFilesActionListener {
        override fun onLongPress() {
            ssImageAdapter.isAllSelected = false
            ssImageAdapter.selectionMode = true
            ssImageAdapter.notifyDataSetChanged()
            (requireActivity() as WhatsAppStatusSaverActivity).startSelectionFromFragment()
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
        }

        // The passed path and list are ignored; position indexes imagePathList, which matches the
        // adapter order as noted on currentImageList.
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            ImageDialog().also {
                it.arguments = Bundle().apply {
                    putSerializable("image_path_list", imagePathList.toTypedArray())
                    putSerializable("image_selected_position", position)
                }
            }.show(childFragmentManager, ImageDialog::class.java.simpleName)
        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(position, videoPath)
        }

        override fun onSelectionChange() {
            (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
        }

        // Copies the file on the calling thread, named by the current millisecond, then shows the
        // toast and scans the copy.
        override fun onDownload(videoPath: String) {
            val saveFile = File(
                sharedPrefHelper.getSetting().downloadLocation,
                "WhatsAppStatus_" + System.currentTimeMillis() + ".jpg"
            )
            val fileToBeSave = File(videoPath)

            saveFile.createNewFile()
            saveFile.writeBytes(fileToBeSave.readBytes())

            Toast.makeText(requireContext(), R.string.status_saved_to_gallery, Toast.LENGTH_SHORT)
                .show()

            // Registers the copy so gallery apps can see it; the completion callback is ignored.
            MediaScannerConnection.scanFile(
                requireContext(),
                arrayOf(saveFile.absolutePath),
                arrayOf("image/jpg")
            ) { _, _ -> }
        }

        override fun onUnlock(videoPath: String) {

        }

        override fun onMoveToPrivateFolder(videoPath: String) {

        }

        override fun onRename(videoPath: String) {

        }

        override fun onDelete(videoPath: String) {
        }

        override fun onShare(videoPath: String) {
            // FileProvider throws IllegalArgumentException when the authority does not match a
            // provider declared in the manifest.
            val imageUri = FileProvider.getUriForFile(
                requireContext(),
                "com.browser.videodownloader.free.fileprovider",
                File(videoPath)
            )
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "image")
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            shareIntent.type = "image/*"

            startActivity(Intent.createChooser(shareIntent, "Share With"))
        }
    }

    /**
     * Unlike onLongPress, this empties the selection first, so the count sent to the activity is
     * zero.
     */
    fun startSelection() {
        ssImageAdapter.isAllSelected = false
        ssImageAdapter.selectionMode = true
        ssImageAdapter.selectedImageList.clear()
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
    }

    /**
     * A longPressPosition of -1 marks no long-pressed item; this method fully leaves selection
     * mode and returns the activity to its normal bar.
     */
    fun showSimpleView() {
        ssImageAdapter.isAllSelected = false
        ssImageAdapter.selectionMode = false
        ssImageAdapter.longPressPosition = -1
        ssImageAdapter.selectedImageList.clear()
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).showSimpleFromFragment()
    }

    /**
     * Selects imagePathList, so pages not yet scrolled into the grid are selected and counted too.
     */
    fun selectAll() {
        ssImageAdapter.isAllSelected = true
        ssImageAdapter.selectionMode = true
        ssImageAdapter.longPressPosition = -1
        ssImageAdapter.selectedImageList.clear()
        ssImageAdapter.selectedImageList.addAll(imagePathList)
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
    }

    fun unSelectAll() {
        ssImageAdapter.isAllSelected = false
        ssImageAdapter.selectionMode = true
        ssImageAdapter.longPressPosition = -1
        ssImageAdapter.selectedImageList.clear()
        ssImageAdapter.notifyDataSetChanged()
        (requireActivity() as WhatsAppStatusSaverActivity).setSelection(ssImageAdapter.selectedImageList.size)
    }

    fun downloadSelectedImage() {
        // An empty selection shows a toast and leaves selection mode without starting a copy.
        if (ssImageAdapter.selectedImageList.isEmpty()) {
            Toast.makeText(requireContext(), R.string.no_status_select_to_delete, Toast.LENGTH_SHORT)
                .show()
            showSimpleView()
            return
        }
        val dialog = LoadingDialog().also {
            it.arguments = Bundle().apply {
                putString("loading_message", "Downloading status")
            }
        }
        dialog.show(childFragmentManager, LoadingDialog::class.java.simpleName)

        // Each selected path is copied one after another off the main thread, from a copy of the
        // selection, which the screen may still change. The end is posted back to Main, unless the
        // screen was left meanwhile.
        val selectedImageList = ssImageAdapter.selectedImageList.toList()
        // The application context stays usable for the media scanner even if the fragment is
        // detached during the copy.
        val context = requireContext().applicationContext
        GlobalScope.launch {
            selectedImageList.forEach {
                // The source name is added after the millisecond so that two copies made in the
                // same millisecond get different names; abc.jpg becomes
                // WhatsAppStatus_<millis>_abc.jpg.
                val saveFile = File(
                    sharedPrefHelper.getSetting().downloadLocation,
                    "WhatsAppStatus_" + System.currentTimeMillis() + "_" + File(it).nameWithoutExtension + ".jpg"
                )
                val fileToBeSave = File(it)

                saveFile.createNewFile()
                saveFile.writeBytes(fileToBeSave.readBytes())
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(saveFile.absolutePath),
                    arrayOf("image/jpg")
                ) { _, _ -> }
            }
            GlobalScope.launch(Dispatchers.Main) {
                // Once the fragment is detached, requireContext would throw, so the finish step is
                // skipped.
                if (!isAdded) return@launch
                // The state may already be saved by this time, and a plain dismiss would then
                // throw.
                dialog.dismissAllowingStateLoss()
                showSimpleView()
                Toast.makeText(requireContext(), R.string.status_saved_to_gallery, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun showMoreOptionDialog(position: Int, videoPath: String) {
        SSVideoMoreOptionDialog().also {
            // Actions picked in that dialog go to the same handlers as adapter events, so
            // onDownload and onShare behave the same from both places.
            it.myFilesActionListener = myFilesActionListener
            it.arguments = Bundle().apply {
                putString("path", videoPath)
            }
        }.show(childFragmentManager, SSVideoMoreOptionDialog::class.java.simpleName)
    }
}
