/*
 * Shows the user's private videos in a list and lets them play, unlock or delete them, alone or as
 * a multi-selection driven together with the host PrivateFolderActivity. The view model's
 * privateVideos LiveData is copied into privateVideoList, with ad placeholders mixed in, and that
 * list is the same instance the adapter draws from. Selection state lives in the adapter: the
 * flags allSelected, selectionMode and longPressPosition, and the selectedPrivateFolder list. Each
 * selection method resets those, refreshes the adapter and reports the selected count to the
 * activity. Unlock puts a file back at its getFrom path, delete removes the storeTo file, and both
 * then drop the row through the view model.
 */
package com.downloader.video.ins.ui.fragments.privatefolder

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.privatefolder.PrivateVideoAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.dialogs.ConfirmDeleteDialog
import com.downloader.video.ins.dialogs.ConfirmDeletePrivateFileDialog
import com.downloader.video.ins.dialogs.ConfirmUnlockDialog
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.ui.activities.PrivateFolderActivity
import com.downloader.video.ins.ui.activities.VideoPlayerActivity
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import java.io.File

/**
 * The layout is inflated through the Fragment layout constructor, so the view already exists when
 * onViewCreated looks up the RecyclerView.
 */
class VideoFragment : Fragment(R.layout.fragment_private_video) {

    private lateinit var privateVideoAdapter: PrivateVideoAdapter
    private lateinit var sharedPrefHelper: SharedPrefHelper

    /**
     * The factory lambda runs lazily, on the first access in subscribeObserver, after the fragment
     * is attached, so requireContext succeeds there.
     */
    private val viewModel: PrivateFolderViewModel by viewModels {
        RepoProvider.providePrivateFolderViewModelFactory(requireContext())
    }

    /**
     * The adapter is given this exact list, so changing it here and calling notifyDataSetChanged
     * is what updates the screen.
     */
    private val privateVideoList = mutableListOf<PrivateFolder>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initControls must run first, because the observer registered next touches
        // privateVideoAdapter and sharedPrefHelper, and both are lateinit.
        initControls()
        subscribeObserver()
        setListener()
        fillData()
    }

    /**
     * Leaving the screen drops any selection in progress, so the fragment comes back in plain list
     * mode.
     */
    override fun onPause() {
        super.onPause()
        showSimpleView()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        privateVideoAdapter =
            PrivateVideoAdapter(requireContext(), privateVideoList, myFilesActionListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerPrivateVideos).adapter = privateVideoAdapter
    }

    private fun setListener() {
    }

    private fun fillData() {

    }

    /**
     * The list is rebuilt from scratch on every emission, so earlier ad placeholders are never
     * carried into the new list.
     */
    private fun subscribeObserver() {
        viewModel.privateVideos.observe(viewLifecycleOwner, {
            privateVideoList.clear()
            it.forEachIndexed { index, privateFolder ->
                // Insert a native ad placeholder after every nativeAdCount items
                if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                    // With nativeAdCount 3 and seven videos, placeholders go in before indexes 3
                    // and 6, giving v0 v1 v2 ad v3 v4 v5 ad v6, nine entries in all.
                    privateVideoList.add(PrivateFolder(null, null, null, true, true))
                }
                privateVideoList.add(privateFolder)
            }
            // A full refresh is used because the inserted placeholders shift every later position.
            privateVideoAdapter.notifyDataSetChanged()
        })
    }

    /**
     * Enters selection mode with nothing selected, so the activity is told the count is 0.
     */
    fun startSelection() {
        privateVideoAdapter.allSelected = false
        privateVideoAdapter.selectionMode = true
        privateVideoAdapter.selectedPrivateFolder.clear()
        privateVideoAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).setSelection(privateVideoAdapter.selectedPrivateFolder.size)
    }

    /**
     * Leaves selection mode and resets longPressPosition to -1. The activity is told to switch
     * back through showSimpleFromFragment, not through setSelection.
     */
    fun showSimpleView() {
        privateVideoAdapter.allSelected = false
        privateVideoAdapter.selectionMode = false
        privateVideoAdapter.longPressPosition = -1
        privateVideoAdapter.selectedPrivateFolder.clear()
        privateVideoAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).showSimpleFromFragment()

    }

    fun selectAll() {
        privateVideoAdapter.allSelected = true
        privateVideoAdapter.selectionMode = true
        privateVideoAdapter.longPressPosition = -1
        privateVideoAdapter.selectedPrivateFolder.clear()
        // Ad placeholders are filtered out, so seven videos plus two placeholders select seven
        // items and report 7.
        privateVideoAdapter.selectedPrivateFolder.addAll(privateVideoList.filter { !it.isAd })
        privateVideoAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).setSelection(privateVideoAdapter.selectedPrivateFolder.size)
    }

    /**
     * Stays in selection mode but clears the list, unlike showSimpleView, which also leaves the
     * mode.
     */
    fun unSelectAll() {
        privateVideoAdapter.allSelected = false
        privateVideoAdapter.selectionMode = true
        privateVideoAdapter.longPressPosition = -1
        privateVideoAdapter.selectedPrivateFolder.clear()
        privateVideoAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).setSelection(privateVideoAdapter.selectedPrivateFolder.size)
    }

    /**
     * An empty selection ends selection mode and shows a toast; otherwise nothing changes until
     * the user confirms in the dialog.
     */
    fun unlock() {
        val selectedPrivateFolder = privateVideoAdapter.selectedPrivateFolder
        if (selectedPrivateFolder.isEmpty()) {
            showSimpleView()
            Toast.makeText(
                requireContext(),
                R.string.no_files_select_to_unlock,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val dialog = ConfirmUnlockDialog()
        dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                loadingDialog.arguments = Bundle().apply {
                    putString("loading_message", "Unlocking video")
                }
                // The loading dialog is attached to the confirm dialog's child manager and
                // dismissed only after the loop, which does all the copying on the calling thread.
                loadingDialog.show(
                    dialog.childFragmentManager,
                    loadingDialog.javaClass.simpleName
                )
                privateVideoAdapter.selectedPrivateFolder.let { list ->
                    list.forEach {
                        // Selected items are matched back to the current list by storeTo, and
                        // items with no match are skipped.
                        privateVideoList.find { privateFolder ->
                            privateFolder.storeTo.equals(it.storeTo)
                        }?.let { deleteFile ->
                            val fromFile = File(deleteFile.getFrom)
                            val toFile = File(deleteFile.storeTo)
                            val parentDir: File = fromFile.parentFile!!
                            // The original folder may have been removed while the file was
                            // private, so it is recreated before the copy.
                            if (!parentDir.exists()) {
                                fromFile.parentFile!!.mkdirs()
                            }
                            fromFile.createNewFile()
                            // The video is streamed back, not read whole into memory. The private
                            // copy is deleted only after the copy is written.
                            toFile.copyTo(fromFile, true)
                            toFile.delete()
                            // The row is dropped only after the bytes are back and the private
                            // copy is gone, so a copy that throws leaves the row.
                            viewModel.delete(deleteFile)
                            // Scanning the restored path registers it with the media store, so
                            // galleries can list it again.
                            MediaScannerConnection.scanFile(
                                dialog.requireContext(),
                                arrayOf(fromFile.absolutePath),
                                arrayOf("video/mp4")
                            ) { _, _ ->
                            }
                        }
                    }
                }
                loadingDialog.dismissAllowingStateLoss()
                showSimpleView()

            }
        })
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)

    }

    /**
     * Works like unlock, but only removes the private file and its row, and nothing is restored to
     * getFrom.
     */
    fun delete() {
        val selectedPrivateFolder = privateVideoAdapter.selectedPrivateFolder
        if (selectedPrivateFolder.isEmpty()) {
            showSimpleView()
            Toast.makeText(
                requireContext(),
                R.string.no_file_select_delete,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val dialog = ConfirmDeletePrivateFileDialog()
        dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                loadingDialog.arguments = Bundle().apply {
                    putString("loading_message", "Deleting video")
                }
                loadingDialog.show(
                    dialog.childFragmentManager,
                    loadingDialog.javaClass.simpleName
                )
                privateVideoAdapter.selectedPrivateFolder.let { list ->
                    list.forEach {
                        // Unlike unlock, every selected item is expected to be in the current list
                        // here.
                        privateVideoList.find { privateFolder ->
                            privateFolder.storeTo.equals(it.storeTo)
                        }!!.let { deleteFile ->
                            File(deleteFile.storeTo).delete()
                            viewModel.delete(deleteFile)
                        }
                    }
                }
                loadingDialog.dismissAllowingStateLoss()
                showSimpleView()
            }
        })
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }

    /**
     * The adapter calls this for actions on a single row and for selection changes; rename, share,
     * more, move and download are left empty.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            // Playback starts only in the ad callback. The queue and position go through
            // SharedPrefHelper, and last_position 0 is the only intent extra.
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                (activity as PrivateFolderActivity).finishOnStop = false
                SharedPrefHelper(requireContext()).apply {
                    setPosition(position)
                    setQueue(videoPathList)
                }
                Intent(
                    requireContext(),
                    VideoPlayerActivity::class.java
                ).apply {
                    putExtra(
                        "last_position",
                        0
                    )
                }.also {
                    startActivity(it)
                }
            }
        }

        override fun onRename(videoPath: String) {
        }

        override fun onDelete(videoPath: String) {
            val dialog = ConfirmDeletePrivateFileDialog()
            dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    // The file at videoPath is deleted even when no list entry matches; the row is
                    // deleted only when one does.
                    val deleteFile = privateVideoList.find { it.storeTo.equals(videoPath) }
                    File(videoPath).delete()
                    deleteFile?.let {
                        viewModel.delete(it)
                    }
                }
            })
            dialog.show(childFragmentManager, dialog.javaClass.simpleName)
        }

        override fun onShare(videoPath: String) {
        }

        override fun onMoreClick(position: Int, videoPath: String) {
        }

        override fun onMoveToPrivateFolder(videoPath: String) {

        }

        override fun onDownload(videoPath: String) {
        }

        // Restores one file to its getFrom path once the user confirms.
        override fun onUnlock(videoPath: String) {
            val dialog = ConfirmUnlockDialog()
            dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    privateVideoList.find { it.storeTo.equals(videoPath) }
                        ?.let { deleteFile ->
                            val fromFile = File(deleteFile.getFrom)
                            val toFile = File(deleteFile.storeTo)
                            val parentDir: File = fromFile.parentFile!!
                            if (!parentDir.exists()) {
                                fromFile.parentFile!!.mkdirs()
                            }
                            // Single unlock moves the file with renameTo instead of copying bytes
                            // as the bulk unlock does. A failed move keeps the file and its row.
                            if (!toFile.renameTo(fromFile)) return
                            MediaScannerConnection.scanFile(
                                dialog.requireContext(),
                                arrayOf(fromFile.absolutePath),
                                arrayOf("video/mp4")
                            ) { _, _ ->
                            }
                            // This runs only after renameTo succeeds, since a failed move returns
                            // before the scan and the delete.
                            viewModel.delete(deleteFile)
                        }
                }
            })
            dialog.show(childFragmentManager, dialog.javaClass.simpleName)
        }

        // Unlike startSelection, selectedPrivateFolder is not cleared here, so the count sent to
        // the activity is whatever the adapter already holds.
        override fun onLongPress() {
            privateVideoAdapter.allSelected = false
            privateVideoAdapter.selectionMode = true
            privateVideoAdapter.notifyDataSetChanged()
            (requireActivity() as PrivateFolderActivity).startSelectionFromFragment()
            (requireActivity() as PrivateFolderActivity).setSelection(privateVideoAdapter.selectedPrivateFolder.size)
        }

        // Passes the adapter's current selection size on to the activity after each toggle.
        override fun onSelectionChange() {
            (requireActivity() as PrivateFolderActivity).setSelection(privateVideoAdapter.selectedPrivateFolder.size)
        }
    }
}
