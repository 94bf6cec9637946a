/*
 * Shows the user's downloaded files in a RecyclerView and handles opening, sharing, moving to the
 * private folder and deleting them. Each resume builds the adapter over downloadsList and observes
 * DownloadsViewModel; every database emission rebuilds that list, skipping empty or missing files
 * and inserting ad placeholder rows. Adapter positions therefore index downloadsList with
 * placeholders included, and every action looks its entry up there. Row taps go through
 * myFilesActionListener to showClickedMedia or to DownloadsMoreOptionDialog, whose callbacks
 * update the list, MediaStore and the database. MyFilesActivity drives multi-select through the
 * public selection methods and delete(), and is told the selection count after each change.
 */
package com.downloader.video.ins.ui.fragments.myfiles

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.myfiles.DownloadsAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.db.Downloads
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.dialogs.AudioPlayingDialog
import com.downloader.video.ins.dialogs.ConfirmDeleteDialog
import com.downloader.video.ins.dialogs.ConfirmDeletePrivateFileDialog
import com.downloader.video.ins.dialogs.DownloadsMoreOptionDialog
import com.downloader.video.ins.dialogs.ImageDialog
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.dialogs.VideoPlayerDialog
import com.downloader.video.ins.extenstions.freeName
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.ui.activities.MainActivity
import com.downloader.video.ins.ui.activities.MyFilesActivity
import com.downloader.video.ins.viewmodels.DownloadsViewModel
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import com.google.android.material.snackbar.Snackbar
import java.io.File

/**
 * Casts requireActivity() to MyFilesActivity for every selection update, so hosting it in any
 * other activity fails with a ClassCastException at those points.
 */
class DownloadsFragment :
  Fragment(R.layout.fragments_downloads),
  View.OnClickListener {
  private lateinit var sharedPrefHelper: SharedPrefHelper
  /**
   * Created lazily on first access, so requireContext() only runs once the fragment is attached;
   * the factory comes from RepoProvider.
   */
  internal val viewModel: DownloadsViewModel by viewModels {
    RepoProvider.provideDownloadsViewModelFactory(requireContext())
  }
  internal val privateFolderViewModel: PrivateFolderViewModel by viewModels {
    RepoProvider.providePrivateFolderViewModelFactory(requireContext())
  }
  private lateinit var downloadsAdapter: DownloadsAdapter
  /**
   * The adapter is built over this same list, so it is changed in place with clear, add and
   * removeAt and then followed by notifyDataSetChanged, never replaced.
   */
  private var downloadsList: MutableList<Downloads> = mutableListOf()

  /**
   * Adapter callbacks; only click, long press, more and selection change act, the remaining
   * members are empty.
   */
  private val myFilesActionListener = object : MyFilesActionListener {
    // position indexes downloadsList with ad placeholders included; the path arguments are not
    // used.
    override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
      showClickedMedia(position)
    }

    // Turns on selection mode without clearing selectedDownloadList, unlike startSelection, so
    // whatever the adapter already holds there is counted in the total sent to the activity.
    override fun onLongPress() {
      downloadsAdapter.isAllSelected = false
      downloadsAdapter.isSelectionMode = true
      downloadsAdapter.notifyDataSetChanged()
      (requireActivity() as MyFilesActivity).startSelectionFromFragment()
      (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
    }

    override fun onMoreClick(position: Int, videoPath: String) {

      showMoreOptionDialog(position)
    }

    override fun onDownload(videoPath: String) {

    }

    override fun onShare(videoPath: String) {}

    override fun onMoveToPrivateFolder(videoPath: String) {}

    override fun onDelete(videoPath: String) {}

    override fun onSelectionChange() {
      (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
    }

    override fun onRename(videoPath: String) {}

    override fun onUnlock(videoPath: String) {}
  }


  /**
   * All set-up runs on every resume rather than once, so returning to the fragment builds a fresh
   * adapter over the same list and registers another observer on the view lifecycle.
   */
  override fun onResume() {
    super.onResume()
    initControls()
    subscribeObserver()
    setListener()
    fillData()
  }

  private fun initControls() {
    // Must be set before the observer fires, since onChanged reads the ad interval from it.
    sharedPrefHelper= SharedPrefHelper(requireContext())
    downloadsAdapter = DownloadsAdapter(requireContext(), downloadsList, myFilesActionListener)
    requireView().findViewById<RecyclerView>(R.id.recyclerDownloads).adapter = downloadsAdapter
  }

  private fun subscribeObserver() {
    viewModel.downloadsList.observe(
      viewLifecycleOwner,
      object : Observer<List<Downloads>> {
        // Rebuilds downloadsList on every emission. With nativeAdCount 3 and five rows: indexes 0
        // to 2 are added, a placeholder goes in before index 3, then indexes 3 and 4, giving six
        // entries. The interval counts database rows, not shown rows, so skipped files do not
        // shift where placeholders land, and the count must be non-zero because it is a divisor.
        override fun onChanged(listFromDb: List<Downloads>) {
          downloadsList.clear()

          listFromDb.forEachIndexed { index, downloads ->
            if (index % sharedPrefHelper.adSetting.data.nativeAdCount==0 && index != 0) {
              // placeholder entry where a native ad is shown
              downloadsList.add(
                Downloads(
                  id = null,
                  videoTitle = null,
                  downloadId = null,
                  downloadLocation = null,
                  downloadUrl = null,
                  downloadFrom = null,
                  isAd = true
                )
              )
            }
            // File.length() is 0 both for an empty file and for one that no longer exists, so such
            // rows are hidden from the list but stay in the database.
            if (File(downloads.downloadLocation).length() > 0) {
              downloadsList.add(downloads)
            }
          }
          downloadsAdapter.notifyDataSetChanged()
        }
      }
    )
  }

  private fun setListener() {}
  private fun fillData() {}

  override fun onClick(v: View?) {
  }

  /**
   * Passes the clicked entry as a Serializable argument; the dialog reports back through the
   * MoreOptionToFragment below, whose handlers use the dialog's own context and view.
   */
  private fun showMoreOptionDialog(position: Int) {
    val downloadsMoreOptionDialog = DownloadsMoreOptionDialog()
    val bundle = Bundle()
    bundle.putSerializable("download_details", downloadsList[position])
    downloadsMoreOptionDialog.arguments = bundle
    downloadsMoreOptionDialog.setOnMoreOptionToFragment(object :
      DownloadsMoreOptionDialog.MoreOptionToFragment {
      // Order: move the file, drop the row, delete its MediaStore entry matched on the absolute
      // path in the DATA column, add a PrivateFolder record linking the old path to the new one,
      // then delete the download record.
      override fun onMoveToPrivateFolder(downloads: Downloads) {
        val file = File(downloads.downloadLocation)
        // The file goes into PRIVATE_LOCATION without its extension, for example clip.mp4 becomes
        // PRIVATE_LOCATION/clip, or PRIVATE_LOCATION/clip (1) when that name is taken.
        val privateFile = File(Constants.PRIVATE_LOCATION, file.nameWithoutExtension).freeName()
        // A failed move (such as a missing folder) leaves the row and records alone.
        if (!file.renameTo(privateFile)) return

        // Matched by downloadLocation, not identity, so the first row with the same path is the
        // one removed.
        val downloadsChecked = downloadsList.firstOrNull { it.downloadLocation == downloads.downloadLocation }
        val indexToDelete = downloadsList.indexOf(downloadsChecked)

        downloadsList.removeAt(indexToDelete)
        downloadsAdapter.notifyDataSetChanged()

        downloadsMoreOptionDialog.requireContext().contentResolver.delete(
          MediaStore.Files.getContentUri("external"),
          MediaStore.MediaColumns.DATA + "=?",
          arrayOf(downloadsChecked!!.downloadLocation)
        )

        // isVideo is always true here, whatever kind of file was moved.
        val privateFolder = PrivateFolder(
          id = null, storeTo = privateFile.path,
          getFrom = file.path, isVideo = true
        )
        privateFolderViewModel.insert(privateFolder)
        // Anchored to the dialog's view, so the dialog has to still be showing when this handler
        // runs.
        Snackbar.make(
          downloadsMoreOptionDialog.requireView(),
          R.string.file_moved_to_private_folder,
          Snackbar.LENGTH_SHORT
        ).show()

        viewModel.delete(downloadsChecked)


      }
      // Removes the entry from the list, MediaStore and the database; unlike delete(), this
      // handler does not call File.delete on the file itself.
      override fun onDelete(downloads: Downloads) {
        val downloadsChecked = downloadsList.firstOrNull { it.downloadLocation == downloads.downloadLocation }
        val indexToDelete = downloadsList.indexOf(downloadsChecked)

        downloadsList.removeAt(indexToDelete)
        downloadsAdapter.notifyDataSetChanged()

        val selectionArgs = arrayOf(downloads.downloadLocation)
        val contentResolver = downloadsMoreOptionDialog.requireContext().contentResolver
        contentResolver.delete(
          MediaStore.Files.getContentUri("external"),
          MediaStore.MediaColumns.DATA + "=?",
          selectionArgs
        )
        if (downloadsChecked != null) {
          viewModel.delete(downloadsChecked)
        }

      }

      override fun onGotoWeb(downloads: Downloads) {
        // The tab opens only inside AdManger's callback. It reopens the page the file came from
        // through the static MainActivity.mainActivity, then finishes the activity holding the
        // dialog.
        AdManger.getInstance().showInterstitialAd(downloadsMoreOptionDialog.requireContext()) {
          val tabsModel = Tabs(
            id = null,
            title = "Homepage",
            image = null,
            lastPage = downloads.downloadFrom,
            isPrivate = false
          )
          MainActivity.mainActivity.openInNewTab(tabsModel)
          downloadsMoreOptionDialog.activity?.finish()
        }
      }

      override fun onShare(downloads: Downloads) {
        val path = FileProvider.getUriForFile(
          downloadsMoreOptionDialog.requireContext(),
          "com.browser.videodownloader.free.fileprovider",
          File(downloads.downloadLocation)
        )

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, "video")
        intent.putExtra(Intent.EXTRA_STREAM, path)
        intent.type = "video/*"
        downloadsMoreOptionDialog.startActivity(Intent.createChooser(intent, "Share With"))
      }
    })
    downloadsMoreOptionDialog.show(childFragmentManager, downloadsMoreOptionDialog.javaClass.simpleName)
  }

  /**
   * Picks a viewer by substring tests on the path, in the order video, image, audio, apk, then
   * anything else; contains matches anywhere in the path, so a folder name containing mp4 sends
   * every file in it to the video player.
   */
  private fun showClickedMedia(selectedPosition:Int){
    val downloads=downloadsList[selectedPosition]
    if (downloads.downloadLocation!!.contains("mp4")){
      // Builds the playback queue from every path containing mp4. Example: entries a.mp4, b.jpg,
      // c.mp4 with c.mp4 clicked give the queue [a.mp4, c.mp4] and position 1.
      val videoList= mutableListOf<String>()
      downloadsList.forEach { entry ->
        if (entry.downloadLocation?.contains("mp4")==true){
          videoList.add(entry.downloadLocation!!)
        }
      }
      // Position and queue are written to SharedPrefHelper before the dialog is shown;
      // VideoPlayerDialog is given no arguments of its own.
      SharedPrefHelper(requireContext()).apply {
        this.position= videoList.indexOfFirst { it==downloads.downloadLocation }
        this.queue=videoList
      }

      AdManger.getInstance().showInterstitialAd(requireContext()) {
        val videoPlayerDialog = VideoPlayerDialog()
        videoPlayerDialog.show(childFragmentManager, videoPlayerDialog.javaClass.simpleName)
      }


      return
    }
    if (downloads.downloadLocation!!.contains("jpg") || downloads.downloadLocation!!.contains("jpeg") || downloads.downloadLocation!!.contains(
        "png"
      ) || downloads.downloadLocation!!.contains("gif")
    ){

      // The starting 0 is always replaced by indexOfFirst below; with duplicate paths the first
      // match wins.
      var imageSelectedPosition=0
      val imageList = mutableListOf<String>()


      downloadsList.forEach { entry ->
        if (
          entry.downloadLocation?.contains("jpg") == true ||
          entry.downloadLocation?.contains("jpeg") == true ||
          entry.downloadLocation?.contains("png") == true ||
          entry.downloadLocation?.contains("gif") == true
        ) {
          entry.downloadLocation?.let { imageList.add(it) }
        }
      }
      imageSelectedPosition  = imageList.indexOfFirst { it == downloads.downloadLocation }
      AdManger.getInstance().showInterstitialAd(requireContext()) {
        val imageDialog = ImageDialog()
        val bundle = Bundle()
        // Sent as a String array plus the index into it, both as Serializable arguments.
        bundle.putSerializable("image_path_list", imageList.toTypedArray())
        bundle.putSerializable("image_selected_position", imageSelectedPosition)
        imageDialog.arguments = bundle
        imageDialog.show(childFragmentManager, imageDialog.javaClass.simpleName)
      }
      return

    }

    if (downloads.downloadLocation!!.contains("mp3")){
      AdManger.getInstance().showInterstitialAd(requireContext()) {
        val audioPlayingDialog = AudioPlayingDialog()
        val bundle = Bundle()
        bundle.putString("audio_path", downloads.downloadLocation)
        audioPlayingDialog.arguments = bundle
        audioPlayingDialog.show(childFragmentManager, audioPlayingDialog.javaClass.simpleName)
      }
      return
    }

    // Opens the package installer directly, with no chooser; FLAG_ACTIVITY_NEW_TASK is added on
    // every Android version.
    if (downloads.downloadLocation!!.contains("apk")){
      val intent = Intent(Intent.ACTION_VIEW)
      val myNewFile = File(downloads.downloadLocation)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(
          FileProvider.getUriForFile(
            requireContext(),
            "com.browser.videodownloader.free.fileprovider",
            myNewFile
          ), "application/vnd.android.package-archive"
        )
      } else {
        val uriNewFile = Uri.fromFile(myNewFile)
        intent.setDataAndType(uriNewFile, "application/vnd.android.package-archive")
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(intent)

      return
    }

    let {
      val file = File(downloads.downloadLocation)

      // The MIME type comes from the file's extension and is null when the extension is unknown;
      // the user then picks an app through a chooser that gets read access to the content URI.
      val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)

      val path = FileProvider.getUriForFile(requireContext(),
        "com.browser.videodownloader.free.fileprovider", file)

      val intent = Intent(Intent.ACTION_VIEW, path)

      intent.setDataAndType(path, mimeType)
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      val chooser=Intent.createChooser(intent, "Open file with")

      startActivity(chooser)

    }


  }

  /**
   * Called from the activity: clears any earlier selection, enters selection mode and reports a
   * count of 0.
   */
  fun startSelection() {
    downloadsAdapter.isAllSelected = false
    downloadsAdapter.isSelectionMode = true
    downloadsAdapter.selectedDownloadList.clear()
    downloadsAdapter.notifyDataSetChanged()
    (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
  }

  /**
   * Leaves selection mode, empties the selection and resets longPressPosition, then hands control
   * back to the activity through showSimpleFromFragment.
   */
  fun showSimpleView() {
    downloadsAdapter.isAllSelected = false
    downloadsAdapter.isSelectionMode = false
    downloadsAdapter.longPressPosition = -1
    downloadsAdapter.selectedDownloadList.clear()
    downloadsAdapter.notifyDataSetChanged()
    (requireActivity() as MyFilesActivity).showSimpleFromFragment()
  }

  /**
   * Example: five files and one placeholder make six entries and a reported count of 5.
   */
  fun selectAll() {
    downloadsAdapter.isAllSelected = true
    downloadsAdapter.isSelectionMode = true
    downloadsAdapter.longPressPosition = -1
    downloadsAdapter.selectedDownloadList.clear()
    // downloadsList holds ad placeholders; they are left out of the selection.
    downloadsAdapter.selectedDownloadList.addAll(downloadsList.filter { !it.isAd })
    downloadsAdapter.notifyDataSetChanged()
    (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)

  }

  /**
   * Stays in selection mode with nothing selected, unlike showSimpleView, which leaves the mode.
   */
  fun unSelectAll() {
    downloadsAdapter.isAllSelected = false
    downloadsAdapter.isSelectionMode = true
    downloadsAdapter.longPressPosition = -1
    downloadsAdapter.selectedDownloadList.clear()
    downloadsAdapter.notifyDataSetChanged()
    (requireActivity() as MyFilesActivity).setSelection(downloadsAdapter.selectedDownloadList.size)
  }

  /**
   * An empty selection ends selection mode and shows a toast instead of asking for confirmation.
   */
  fun delete() {

    if (downloadsAdapter.selectedDownloadList.isEmpty()) {
      showSimpleView()
      Toast.makeText(
        requireContext(),
        R.string.no_file_select_delete,
        Toast.LENGTH_SHORT
      )
        .show()
    } else {

      val dialog = ConfirmDeletePrivateFileDialog()

      dialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
        override fun okClick() {
          // Shown on the confirmation dialog's child fragment manager; the loop below runs on the
          // calling thread, so the dismissal follows straight after the last deletion.
          val loadingDialog = LoadingDialog()
          val bundle = Bundle()
          bundle.putString("loading_message", "Deleting video")
          loadingDialog.arguments = bundle
          loadingDialog.show(
            dialog.childFragmentManager,
            loadingDialog.javaClass.simpleName
          )
          // For each selected entry: delete the file, remove the row, delete its MediaStore row by
          // path and delete the database record. Entries no longer found in downloadsList are
          // skipped.
          downloadsAdapter.selectedDownloadList.forEach { downloads ->
            val downloadChecked = downloadsList.firstOrNull { it.downloadLocation == downloads.downloadLocation }
            val indexToDelete = downloadsList.indexOf(downloadChecked)

            if (downloadChecked != null) {
              File(downloadChecked.downloadLocation).delete()
              downloadsList.removeAt(indexToDelete)
              downloadsAdapter.notifyDataSetChanged()
              val selectionArgs = arrayOf(downloads.downloadLocation)
              val contentResolver = dialog.requireContext().contentResolver
              contentResolver.delete(
                MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?",
                selectionArgs
              )
              viewModel.delete(downloadChecked)

            }


          }
          loadingDialog.dismissAllowingStateLoss()
          // Has to come after the loop, because showSimpleView clears selectedDownloadList, the
          // list being iterated.
          showSimpleView()
        }


      })
      dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }
  }



}
