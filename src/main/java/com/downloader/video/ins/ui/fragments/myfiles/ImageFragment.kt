/*
 * Shows the device's images as a paged grid with ad slots mixed in, or grouped by folder, and lets
 * the user delete, share, rename, move to a private folder or open each image. A background scan
 * fills the full path list, which is split into pages of 15; the grid shows the pages loaded so
 * far, and a scroll listener adds one more page at a time. Delete, move and rename change the full
 * list, its pages, the shown list and the folder groups together, then update the system media
 * index. One listener object serves both adapters and the dialogs, so every action comes back
 * through it.
 */
package com.downloader.video.ins.ui.fragments.myfiles

import android.content.res.ColorStateList
import android.content.Intent
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.myfiles.ImageAdapter
import com.downloader.video.ins.adapters.myfiles.ImageFolderAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.dialogs.ConfirmDeleteDialog
import com.downloader.video.ins.dialogs.ImageDialog
import com.downloader.video.ins.dialogs.RenameDialog
import com.downloader.video.ins.dialogs.VideoMoreOptionDialog
import com.downloader.video.ins.extenstions.freeName
import com.downloader.video.ins.helpers.ImageHelper
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import com.google.android.material.snackbar.Snackbar

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The Photo and Album buttons switch a ViewFlipper between the grid (child 0) and the folder list
 * (child 1).
 */
class ImageFragment : Fragment(R.layout.fragment_image), View.OnClickListener {
    companion object

    private lateinit var recylerFolderImage: RecyclerView
    private lateinit var imageAdapter: ImageAdapter
    private lateinit var recyclerImage: RecyclerView
    private lateinit var imageFolderAdapterDropDown: ImageFolderAdapter
    /**
     * Paging state: the last-page flag stops loading, the scrolling flag means a drag began since
     * the last page loaded, and imagePage is the index of the next chunk to show.
     */
    private var isImageLastPage = false
    private var isImageScrolling = false
    private var isImageLoading = false
    private var imagePage = 0
    /**
     * Every image path found by the scan, in scan order; it is the source for the folder groups.
     */
    var imagePathList: MutableList<String> = mutableListOf()
    private var imageFolderList: MutableList<String> = mutableListOf()
    /**
     * Paths shown in the grid so far, without ad placeholders; ad slots are rebuilt from it each
     * time.
     */
    private var currentImageList: MutableList<String> = mutableListOf()
    private lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * The full list cut into pages of 15; null until the background scan has finished.
     */
    private var imagePathListChunked: List<List<String>>? = null

    /**
     * initControls must run first, because the later steps and the scan's main-thread callback use
     * the recycler views and adapters it sets up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        setListener()
        getImages()
        fillData()
    }

    override fun onClick(view: View?) {
        // Each branch compares the clicked view by identity with the button found again in the
        // layout.
        when (view) {
            requireView().findViewById<Button>(R.id.btnPhoto) -> {
                showImages()
            }
            requireView().findViewById<Button>(R.id.btnAlbum) -> {
                showImageFolders()
            }
        }
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        imageAdapter = ImageAdapter(requireContext(), myFilesActionListener)

        imageFolderAdapterDropDown = ImageFolderAdapter(
            requireContext(),
            mutableListOf(),
            mapOf(),
            mutableListOf(),
            myFilesActionListener
        )

        recyclerImage = requireView().findViewById(R.id.recycler_image)
        recylerFolderImage = requireView().findViewById(R.id.recyler_folder_image)
        recyclerImage.adapter = imageAdapter
        recylerFolderImage.adapter = imageFolderAdapterDropDown
    }

    private fun setListener() {
        requireView().findViewById<Button>(R.id.btnPhoto).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAlbum).setOnClickListener(this)
    }

    /**
     * The lists are cleared before the scan, so a second call does not add to an old result.
     */
    private fun getImages() {
        imagePage = 0
        imageFolderList.clear()
        imagePathList.clear()
        currentImageList.clear()
        // Taken here, while the fragment is attached; the scan may end after the user has left.
        val context = requireContext()
        // The scan and grouping run off the main thread; the inner launch moves back to Main
        // because only that thread may touch the adapters.
        GlobalScope.launch {
            imagePathList = ImageHelper(context).getImages()
            imagePathListChunked = imagePathList.chunked(15)
            val expandList = mutableListOf<Boolean>()
            // groupBy keeps folders in the order they first appear; each folder adds one false to
            // expandList at the same index, so the two lists line up.
            imagePathList.groupBy {
                File(it).parent
            }.map {
                expandList.add(false)
                imageFolderList.add(it.key)
            }
            // The first page is shown only here, after the chunks exist, since
            // getImageFifteenRecord needs imagePathListChunked to be non-null.
            GlobalScope.launch(Dispatchers.Main) {
                getImageFifteenRecord()
                imageFolderAdapterDropDown.setValue(imageFolderList, imagePathList.groupBy {
                    File(it).parent
                }, expandList)
            }
        }
    }

    /**
     * Starts on the grid; the scroll listener adds later pages as the user nears the end.
     */
    private fun fillData() {
        showImages()
        val viewFlipperImage = requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage)
        viewFlipperImage.displayedChild = 0
        recyclerImage.addOnScrollListener(imageScrollListener)
    }


    /**
     * Highlights Album with the primary colour and white text, and sets Photo back to white with
     * black text.
     */
    private fun showImageFolders() {

        requireView().findViewById<Button>(R.id.btnPhoto).backgroundTintList =
            ColorStateList.valueOf(Color.WHITE)

        requireView().findViewById<Button>(R.id.btnAlbum).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

        requireView().findViewById<Button>(R.id.btnAlbum).setTextColor(Color.WHITE)
        requireView().findViewById<Button>(R.id.btnPhoto).setTextColor(Color.BLACK)

        val viewFlipperImage = requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage)
        viewFlipperImage.displayedChild = 1
    }

    /**
     * Mirror of showImageFolders: Photo is highlighted and the flipper shows the grid.
     */
    private fun showImages() {
        requireView().findViewById<Button>(R.id.btnPhoto).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

        requireView().findViewById<Button>(R.id.btnAlbum).backgroundTintList =
            ColorStateList.valueOf(Color.WHITE)

        requireView().findViewById<Button>(R.id.btnAlbum).setTextColor(Color.BLACK)
        requireView().findViewById<Button>(R.id.btnPhoto).setTextColor(Color.WHITE)

        val viewFlipperImage = requireView().findViewById<ViewFlipper>(R.id.viewFlipperImage)
        viewFlipperImage.displayedChild = 0
    }


    /**
     * Loads the next page only when a drag has begun, no load is running, more pages remain, the
     * grid holds at least 10 items and its end is in view.
     */
    private val imageScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager

            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount

            val isNotLoadingAndNotLastPage = !isImageLoading && !isImageLastPage

            // For example, with the first visible item at 12, six items visible and 18 in total,
            // 12 + 6 >= 18, so the end is in view.
            val isAtLastItem = firstVisibleItemPosition + visibleItemCount >= totalItemCount

            val isNotAtBeginning = firstVisibleItemPosition >= 0

            val isTotalMoreThanLimit = totalItemCount >= 10

            val shouldPaginate =
                    isNotLoadingAndNotLastPage && isAtLastItem && isNotAtBeginning && isTotalMoreThanLimit && isImageScrolling
            if (shouldPaginate) {
                getImageFifteenRecord()
                // Clearing the flag means one drag loads at most one page, even though onScrolled
                // fires many times.
                isImageScrolling = false
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // The flag is set only when the user starts dragging; scrolls made by code do not set
            // it.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isImageScrolling = true
            }
        }
    }

    /**
     * Appends the next chunk to the shown list, rebuilds the grid with ad slots and moves
     * imagePage on by one.
     */
    internal fun getImageFifteenRecord() {
        // With 40 paths there are three chunks (15, 15, 10); the fourth call finds imagePage equal
        // to 3 and only sets the last-page flag. If the scan found no images, the first call does
        // just that and nothing is shown.
        if (imagePage == imagePathListChunked!!.size) {
            isImageLastPage = true
            return
        }
        currentImageList.addAll(imagePathListChunked!![imagePage].toMutableList())
        // Insert an ad placeholder every nativeAdCount items; it spans the full row
        val itemList = mutableListOf<String>()
        // Only real images are counted. With nativeAdCount 5 and 15 images, placeholders go before
        // indexes 5 and 10, giving 17 items.
        currentImageList.forEachIndexed { index, item ->
            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                itemList.add("here_is_ad")
            }
            itemList.add(item)
        }
        val manager = recyclerImage.layoutManager as GridLayoutManager
        // The lookup is replaced every time because it reads the itemList built here; positions
        // must match the list just submitted.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(pos: Int): Int = if (itemList[pos] == "here_is_ad") 3 else 1
        }
        imageAdapter.submitList(itemList)
        imagePage++
    }


    /**
     * The options dialog gets the path, a flag that turns on its private-folder entry, and this
     * fragment's listener, so its choices lead back to the handlers below.
     */
    internal  fun showImageMoreOptionDialog(videoPath: String) {
        val videoMoreOptionDialog = VideoMoreOptionDialog()
        val bundle = Bundle()
        bundle.putString("path", videoPath)
        bundle.putBoolean("show_private_folder_menu", true)
        videoMoreOptionDialog.arguments = bundle
        videoMoreOptionDialog.setMyFilesActionListener(myFilesActionListener)

        videoMoreOptionDialog.show(
            childFragmentManager,
            videoMoreOptionDialog.javaClass.simpleName
        )
    }

    /**
     * Created lazily on first use, with a factory from RepoProvider, and scoped to this fragment.
     */
    private val privateFolderViewModel by viewModels<PrivateFolderViewModel> {
        RepoProvider.providePrivateFolderViewModelFactory(
            requireContext()
        )
    }

    /**
     * Shared by the grid adapter, the folder adapter and the dialogs. Each change to the file set
     * updates the shown list, the full list, the chunks and the folder groups together.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        // Nothing changes until the user confirms in the dialog; the changes then run in okClick.
        override fun onDelete(videoPath: String) {
            val confirmDeleteDialog = ConfirmDeleteDialog()
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            confirmDeleteDialog.arguments = bundle
            confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    // find then indexOf gives the index of the first equal path, or -1 when the
                    // path is not among the pages shown so far.
                    val imageItemPositionFromCurrentList =
                        currentImageList.indexOf(currentImageList.find {
                            it == videoPath
                        })
                    if (imageItemPositionFromCurrentList != -1) {
                        currentImageList.removeAt(imageItemPositionFromCurrentList)
                        // The ad slots are rebuilt from the shorter list, because the removal
                        // shifts every later index. With nativeAdCount 5, the old image at index 6
                        // is now at 5 and gets the placeholder before it.
                        val itemList = mutableListOf<String>()
                        currentImageList.forEachIndexed { index, item ->
                            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                                itemList.add("here_is_ad")
                            }
                            itemList.add(item)
                        }
                        // A safe cast here: the span lookup is skipped if the grid has no
                        // GridLayoutManager, but the list is still submitted.
                        val manager = recyclerImage.layoutManager as? GridLayoutManager
                        if (manager != null) {
                            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                                override fun getSpanSize(pos: Int): Int =
                                    if (itemList[pos] == "here_is_ad") 3 else 1
                            }
                        }
                        imageAdapter.submitList(itemList)
                    }
                    val imageItemPosition = imagePathList.indexOf(imagePathList.find {
                        it == videoPath
                    })
                    imagePathList.removeAt(imageItemPosition)
                    // The path is taken out of its chunk, so the chunks keep the pages already
                    // shown and imagePage still names the next one.
                    imagePathListChunked = imagePathListChunked!!.map { it - videoPath }
                    // Folder groups are rebuilt from the full list, so a folder whose last image
                    // was removed drops out.
                    imageFolderList.clear()
                    imagePathList.groupBy {
                        File(it).parent
                    }.map {
                        imageFolderList.add(it.key)
                    }
                    imageFolderAdapterDropDown.setValue(imageFolderList, imagePathList.groupBy {
                        File(it).parent
                    })
                    // Removes the media index row whose DATA column equals the path. It uses the
                    // dialog's context because this callback runs from the dialog.
                    confirmDeleteDialog.requireContext().contentResolver.delete(
                        MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns.DATA + "=?", arrayOf(videoPath)
                    )
                }
            })
            confirmDeleteDialog.show(
                childFragmentManager,
                confirmDeleteDialog.javaClass.simpleName
            )
        }

        override fun onShare(videoPath: String) {
            // The file is shared through a FileProvider content URI instead of a file path.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "com.browser.videodownloader.free.fileprovider",
                File(videoPath)
            )
            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_SUBJECT, "image")
                putExtra(Intent.EXTRA_STREAM, uri)
                type = "image/*"
            }
            startActivity(Intent.createChooser(shareIntent, "Share With"))
        }

        override fun onMoveToPrivateFolder(videoPath: String) {
            // Moves the file with renameTo, then updates the same state as a delete, then records
            // the move.
            val src = File(videoPath)
            // The destination name drops the extension, so the private copy has no file type
            // suffix. A taken name gets a number, as in "name (1)", so no private file is replaced.
            val dst = File(Constants.PRIVATE_LOCATION, src.nameWithoutExtension).freeName()
            // A failed move (such as a missing folder) leaves the lists and records alone.
            if (!src.renameTo(dst)) return
            val imageItemPositionFromCurrentList =
                currentImageList.indexOf(currentImageList.find { it == videoPath })
            if (imageItemPositionFromCurrentList != -1) {
                currentImageList.removeAt(imageItemPositionFromCurrentList)
                val itemList = mutableListOf<String>()
                currentImageList.forEachIndexed { index, item ->
                    if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                        itemList.add("here_is_ad")
                    }
                    itemList.add(item)
                }
                val manager =
                    recyclerImage.layoutManager as GridLayoutManager
                manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(pos: Int): Int = if (itemList[pos] == "here_is_ad") 3 else 1
                }
                imageAdapter.submitList(itemList)
            }
            val imageItemPosition = imagePathList.indexOf(imagePathList.find { it == videoPath })
            imagePathList.removeAt(imageItemPosition)
            imagePathListChunked = imagePathListChunked!!.map { it - videoPath }
            imageFolderList.clear()
            imagePathList.groupBy {
                File(it).parent
            }.map {
                imageFolderList.add(it.key)
            }
            imageFolderAdapterDropDown.setValue(imageFolderList, imagePathList.groupBy {
                File(it).parent
            })
            // The old path's media index row is removed, so the file no longer shows up as a
            // device image.
            requireContext().contentResolver.delete(
                MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", arrayOf(videoPath)
            )
            // The record keeps both the private path and the original path.
            val privateFolder = PrivateFolder(null, dst.path, src.path, false)
            privateFolderViewModel.insert(privateFolder)
            Snackbar.make(
                recyclerImage,
                R.string.image_moved_to_private_folder,
                Snackbar.LENGTH_SHORT
            ).show()
        }

        override fun onDownload(videoPath: String) {
        }

        // The dialog's callback does all the work. On success, the new path takes the old one's
        // place at the same index in every list, so the order and the pages stay as they were.
        override fun onRename(videoPath: String) {
            val renameDialog = RenameDialog()
            renameDialog.setOnRenameOk(object : RenameDialog.OnRenameOk {
                override fun onNewName(newName: String) {
                    val imageItemPosition =
                        currentImageList.indexOf(currentImageList.find { it == videoPath })
                    val videoFile = File(videoPath)
                    // The new name keeps the old extension: "/a/b/pic.jpg" renamed to "trip"
                    // becomes "/a/b/trip.jpg".
                    val newFile = File(videoFile.parent, newName + "." + videoFile.extension)
                    // A taken name is refused (renameTo would replace that file); the else branch
                    // reports it as the name already existing.
                    if (!newFile.exists() && videoFile.renameTo(newFile)) {
                        Toast.makeText(
                            renameDialog.requireContext(),
                            R.string.image_rename_succes,
                            Toast.LENGTH_SHORT
                        ).show()
                        if (imageItemPosition != -1) {
                            currentImageList.removeAt(imageItemPosition)
                            currentImageList.add(imageItemPosition, newFile.path)
                            // Only this path changes in the shown list, so its ad placeholders
                            // and the span lookup built with them still match.
                            imageAdapter.submitList(imageAdapter.currentList.map { if (it == videoPath) newFile.path else it }.toMutableList())
                        }
                        val imageItemPositionFromData =
                            imagePathList.indexOf(imagePathList.find { it == videoPath })
                        imagePathList.removeAt(imageItemPositionFromData)
                        imagePathList.add(imageItemPositionFromData, newFile.path)
                        // Each chunk keeps its size, because the path is swapped, not removed.
                        imagePathListChunked = imagePathListChunked!!.map { chunk -> chunk.map { if (it == videoPath) newFile.path else it } }
                        imageFolderList.clear()
                        imagePathList.groupBy {
                            File(it).parent
                        }.map {
                            imageFolderList.add(it.key)
                        }
                        imageFolderAdapterDropDown.setValue(
                            imageFolderList,
                            imagePathList.groupBy {
                                File(it).parent
                            })

                        // The old path's media index row is removed and the new file is scanned as
                        // an image, so the media index lists it under its new name.
                        renameDialog.requireContext().contentResolver.delete(
                            MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?",
                            arrayOf(videoFile.absolutePath)
                        )
                        MediaScannerConnection.scanFile(
                            renameDialog.requireContext(),
                            arrayOf(newFile.absolutePath),
                            arrayOf("image/*"),
                            null
                        )
                    } else {
                        Toast.makeText(
                            renameDialog.requireContext(),
                            R.string.file_alread_exits,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            renameDialog.arguments = bundle
            renameDialog.show(
                childFragmentManager,
                renameDialog.javaClass.simpleName
            )
        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onLongPress() {
        }

        override fun onSelectionChange() {
        }

        // The viewer opens in the callback of the interstitial ad call, with the full list the
        // adapter passed and the tapped position, so it can page through that list from there.
        override fun onClick(
            videoPath: String,
            videoPathList: List<String>,
            position: Int
        ) {
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                val imageDialog = ImageDialog()
                val bundle = Bundle()
                bundle.putSerializable("image_path_list", videoPathList.toTypedArray())
                bundle.putSerializable("image_selected_position", position)
                imageDialog.arguments = bundle
                imageDialog.show(
                    childFragmentManager,
                    imageDialog.javaClass.simpleName
                )
            }
        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showImageMoreOptionDialog(videoPath)
        }

    }
}
