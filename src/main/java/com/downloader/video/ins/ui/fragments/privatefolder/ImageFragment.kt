/*
 * Lists the images held in the app's private folder, places native-ad placeholder entries among
 * them, and lets the user view, unlock or delete them one at a time or as a selection. The view
 * model's privateImages data fills privateImageList, which is the list handed to the adapter, so
 * the observer rebuilds it in place and then notifies the adapter. Actions on a single item come
 * back through the MyFilesActionListener given to the adapter. The public selection, unlock and
 * delete methods act on the adapter's selected set and report the selected count to
 * PrivateFolderActivity. Each removed image also has its record deleted through the view model.
 */
package com.downloader.video.ins.ui.fragments.privatefolder

import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.privatefolder.PrivateImageAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.dialogs.ConfirmDeleteDialog
import com.downloader.video.ins.dialogs.ConfirmDeletePrivateFileDialog
import com.downloader.video.ins.dialogs.ConfirmUnlockDialog
import com.downloader.video.ins.dialogs.ImageDialog
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.ui.activities.PrivateFolderActivity
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import java.io.File

class ImageFragment : Fragment(R.layout.fragment_private_images) {

    /**
     * The view model is scoped to this fragment and built by the factory that RepoProvider
     * supplies.
     */
    private val viewModel: PrivateFolderViewModel by viewModels(
        factoryProducer = { RepoProvider.providePrivateFolderViewModelFactory(requireContext()) })

    private lateinit var sharedPrefHelper: SharedPrefHelper

    private lateinit var privateImageAdapter: PrivateImageAdapter

    /**
     * This list is given to the adapter when it is built, so the observer clears and refills it
     * rather than assigning a new list.
     */
    private var privateImageList = mutableListOf<PrivateFolder>()

    /**
     * initControls must run before subscribeObserver, because the observer uses the lateinit
     * sharedPrefHelper and privateImageAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
        subscribeObserver()
        setListener()
        fillData()
    }

    /**
     * Each pause leaves selection mode, so the activity's toolbar and the adapter's selection are
     * both reset.
     */
    override fun onPause() {
        super.onPause()
        showSimpleView()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
        privateImageAdapter = PrivateImageAdapter(
            requireContext(),
            privateImageList,
            object : MyFilesActionListener {
                // Opening the viewer is passed as the callback to showInterstitialAd; the viewer
                // gets the whole path list plus the tapped position so it can page between images.
                override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
                    AdManger.getInstance().showInterstitialAd(requireContext()) {
                        val imageDialog = ImageDialog()
                        val bundle = Bundle()
                        bundle.putSerializable(
                            "image_path_list",
                            videoPathList.toTypedArray()
                        )
                        // The position is boxed and stored as a Serializable, so whatever reads it
                        // must use this same key.
                        bundle.putSerializable("image_selected_position", position)
                        imageDialog.arguments = bundle
                        imageDialog.show(childFragmentManager, imageDialog.javaClass.simpleName)
                    }
                }

                // The count sent to the activity is the size of the adapter's selected set after
                // the change.
                override fun onSelectionChange() {
                    (requireActivity() as PrivateFolderActivity).setSelection(
                        privateImageAdapter.getSelectedPrivateFolder().size
                    )
                }

                // A long press clears any earlier selection flags, turns on selection mode, and
                // switches the activity into selection before reporting the count.
                override fun onLongPress() {
                    privateImageAdapter.setAllSelected(false)
                    privateImageAdapter.setSelectionMode(true)
                    privateImageAdapter.notifyDataSetChanged()
                    (requireActivity() as PrivateFolderActivity).startSelectionFromFragment()
                    (requireActivity() as PrivateFolderActivity).setSelection(
                        privateImageAdapter.getSelectedPrivateFolder().size
                    )
                }

                // storeTo is the path of the file inside the private folder, and getFrom is where
                // it came from; unlocking moves the file from storeTo back to getFrom.
                override fun onUnlock(videoPath: String) {
                    val dialog = ConfirmUnlockDialog()
                    dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                        override fun okClick() {
                            val imagePrivateFolder =
                                privateImageList.find { it.storeTo == videoPath }
                            if (imagePrivateFolder != null) {
                                val fromFile = File(imagePrivateFolder.getFrom)
                                val toFile = File(imagePrivateFolder.storeTo)
                                // The original folder may no longer exist, so it is recreated
                                // before the move.
                                if (!fromFile.parentFile!!.exists()) {
                                    fromFile.parentFile!!.mkdirs()
                                }
                                // A failed move leaves the file and its record in the private folder.
                                if (!toFile.renameTo(fromFile)) return
                                // The scan makes the restored image visible to other apps through
                                // the media store; its completion callback does nothing.
                                MediaScannerConnection.scanFile(
                                    dialog.requireContext(),
                                    arrayOf<String>(fromFile.absolutePath),
                                    arrayOf<String>("image/*")
                                ) { path, uri ->

                                }
                                // The record is removed only after the rename succeeds, because
                                // the early return skips this line.
                                viewModel.delete(imagePrivateFolder)
                            }
                        }

                    })
                    dialog.show(childFragmentManager, dialog.javaClass.simpleName)
                }

                // The file at the given path is deleted whether or not a matching record is found,
                // and the result of delete is not checked.
                override fun onDelete(videoPath: String) {
                    val dialog = ConfirmDeletePrivateFileDialog()
                    dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                        override fun okClick() {
                            val imagePrivateFolder =
                                privateImageList.find { it.storeTo == videoPath }
                            val file = File(videoPath)
                            file.delete()
                            if (imagePrivateFolder != null) {
                                viewModel.delete(imagePrivateFolder)
                            }
                        }

                    })
                    dialog.show(childFragmentManager, dialog.javaClass.simpleName)
                }

                override fun onDownload(videoPath: String) {

                }

                override fun onShare(videoPath: String) {

                }

                override fun onMoveToPrivateFolder(videoPath: String) {

                }

                override fun onMoreClick(position: Int, videoPath: String) {


                }

                override fun onRename(videoPath: String) {

                }

            })
        requireView().findViewById<RecyclerView>(R.id.recyclerPrivateImages).adapter =
            privateImageAdapter
    }

    private fun subscribeObserver() {
        viewModel.privateImages.observe(viewLifecycleOwner, {
            privateImageList.clear()

            // Worked example: with nativeAdCount 3 and seven images at indexes 0 to 6, a
            // placeholder goes before indexes 3 and 6, giving i0 i1 i2 ad i3 i4 i5 ad i6.
            it.forEachIndexed { index, privateFolder ->
                // Insert a native ad placeholder after every nativeAdCount items
                if (index % sharedPrefHelper.getAdSetting().data.nativeAdCount == 0 &&
                    index != 0
                ) {
                    // The placeholder has null paths, so lookups that compare storeTo with a real
                    // path never match it.
                    privateImageList.add(
                        PrivateFolder(
                            null,
                            null,
                            null,
                            false,
                            true
                        )
                    )
                }

                privateImageList.add(privateFolder)
            }
            privateImageAdapter.notifyDataSetChanged()
        })
    }

    private fun fillData() {

    }

    private fun setListener() {

    }

    /**
     * Entering selection from the activity starts with nothing selected and reports a count of
     * zero.
     */
    fun startSelection() {
        privateImageAdapter.setAllSelected(false)
        privateImageAdapter.setSelectionMode(true)
        privateImageAdapter.getSelectedPrivateFolder().clear()
        privateImageAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).setSelection(
            privateImageAdapter.getSelectedPrivateFolder().size
        )
    }

    /**
     * A long-press position of -1 clears the adapter's long-press marker; the activity is then
     * told to show its normal, non-selection view.
     */
    fun showSimpleView() {
        privateImageAdapter.setAllSelected(false)
        privateImageAdapter.setSelectionMode(false)
        privateImageAdapter.setLongPressPosition(-1)
        privateImageAdapter.getSelectedPrivateFolder().clear()
        privateImageAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).showSimpleFromFragment()
    }

    /**
     * Ad placeholders are filtered out, so the selected set and the reported count include only
     * real images.
     */
    fun selectAll() {
        privateImageAdapter.setAllSelected(true)
        privateImageAdapter.setSelectionMode(true)
        privateImageAdapter.setLongPressPosition(-1)
        privateImageAdapter.getSelectedPrivateFolder().clear()
        privateImageAdapter.getSelectedPrivateFolder().addAll(privateImageList.filter { !it.isAd })
        privateImageAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).setSelection(
            privateImageAdapter.getSelectedPrivateFolder().size
        )
    }

    /**
     * Unlike showSimpleView, this keeps selection mode on and only empties the selection.
     */
    fun unSelectAll() {
        privateImageAdapter.setAllSelected(false)
        privateImageAdapter.setSelectionMode(true)
        privateImageAdapter.setLongPressPosition(-1)
        privateImageAdapter.getSelectedPrivateFolder().clear()
        privateImageAdapter.notifyDataSetChanged()
        (requireActivity() as PrivateFolderActivity).setSelection(
            privateImageAdapter.getSelectedPrivateFolder().size
        )
    }


    /**
     * With nothing selected, the fragment leaves selection mode and shows a message instead of
     * asking for confirmation.
     */
    fun unlock() {
        if (privateImageAdapter.getSelectedPrivateFolder().isEmpty()) {
            showSimpleView()
            Toast.makeText(
                requireContext(), R.string.no_files_select_to_unlock, Toast.LENGTH_SHORT
            ).show()
            return
        }
        val dialog = ConfirmUnlockDialog()
        dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                val bundle = Bundle()
                bundle.putString("loading_message", "Unlocking video")
                loadingDialog.arguments = bundle
                // The loading dialog is attached to the confirm dialog's child manager; the loop
                // below runs inside okClick on the calling thread before the loading dialog is
                // dismissed.
                loadingDialog.show(dialog.childFragmentManager, loadingDialog.javaClass.simpleName)
                privateImageAdapter.getSelectedPrivateFolder().let {
                    for (item in it) {
                        val imagePrivateFolder =
                            privateImageList.find { it.storeTo == item.storeTo }
                        if (imagePrivateFolder != null) {
                            val fromFile = File(imagePrivateFolder.getFrom)
                            val toFile = File(imagePrivateFolder.storeTo)
                            if (!fromFile.parentFile!!.exists()) {
                                fromFile.parentFile!!.mkdirs()
                            }
                            // Unlike the single-item unlock, which renames the file, this copies
                            // the whole file through memory and then deletes the private copy.
                            fromFile.createNewFile()
                            fromFile.writeBytes(toFile.readBytes())
                            toFile.delete()
                            // The record is deleted before the media scan is requested for the
                            // restored path.
                            viewModel.delete(imagePrivateFolder)
                            MediaScannerConnection.scanFile(
                                dialog.requireContext(),
                                arrayOf<String>(fromFile.absolutePath),
                                arrayOf<String>("image/*")
                            ) { path, uri ->

                            }
                        }
                    }
                }
                loadingDialog.dismissAllowingStateLoss()
                // Returning to the simple view also clears the adapter's selected set that the
                // loop just walked.
                showSimpleView()
            }
        })
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }


    /**
     * The empty-selection path matches unlock: it leaves selection mode and shows a toast.
     */
    fun delete() {
        if (privateImageAdapter.getSelectedPrivateFolder().isEmpty()) {
            showSimpleView()
            Toast.makeText(
                requireContext(), R.string.no_file_select_delete, Toast.LENGTH_SHORT
            ).show()
            return
        }
        val dialog = ConfirmDeletePrivateFileDialog()
        dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                val loadingDialog = LoadingDialog()
                val bundle = Bundle()
                bundle.putString("loading_message", "Deleting video")
                loadingDialog.arguments = bundle
                loadingDialog.show(dialog.childFragmentManager, loadingDialog.javaClass.simpleName)
                privateImageAdapter.getSelectedPrivateFolder().let {
                    for (item in it) {
                        val imagePrivateFolder =
                            privateImageList.find { it.storeTo == item.storeTo }!!
                        val file = File(imagePrivateFolder.storeTo)
                        file.delete()
                        viewModel.delete(imagePrivateFolder)
                    }
                }
                // The loading dialog is dismissed allowing state loss, and showSimpleView then
                // clears the selection and leaves selection mode.
                loadingDialog.dismissAllowingStateLoss()
                showSimpleView()
            }
        })
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }
}
