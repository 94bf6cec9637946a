/*
 * Shows two lists of downloads: the ones still in progress, read from Pump's downloading list, and
 * the finished ones, fed by the DownloadsViewModel LiveData with native ad placeholders mixed in.
 * onCreate builds both view models, then the adapters and click listeners, and only then
 * subscribes the observer, so the observer finds the adapter and preferences ready. Row actions
 * arrive through two MyFilesActionListener objects. The in-progress one confirms and cancels a
 * download. The finished one opens the file in a matching viewer, or offers share, open source
 * page, delete and move to private folder. The in-progress count and badge are read again from
 * Pump after each change made here.
 */
package com.downloader.video.ins.ui.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.downloader.Pump
import com.downloader.core.DownloadInfo
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.DownloadingAdapter
import com.downloader.video.ins.adapters.myfiles.DownloadsAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.db.Downloads
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.dialogs.AudioPlayingDialog
import com.downloader.video.ins.dialogs.ConfirmCancelDownloadDialog
import com.downloader.video.ins.dialogs.DownloadsMoreOptionDialog
import com.downloader.video.ins.dialogs.ImageDialog
import com.downloader.video.ins.dialogs.VideoPlayerDialog
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.extenstions.freeName
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.DialogButtonClickListener
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.viewmodels.DownloadsViewModel
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_downloading.*
import java.io.File

class DownloadingActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        /**
         * Set in onCreate to the most recently created instance, so it refers to whichever
         * DownloadingActivity was created last.
         */
        lateinit var downloadingActivity: DownloadingActivity
        var fromHome = false
    }

    lateinit var viewModel: DownloadsViewModel
    lateinit var privateFolderViewModel: PrivateFolderViewModel
    private lateinit var sharedPrefHelper: SharedPrefHelper
    lateinit var downloadingAdapter: DownloadingAdapter
    lateinit var downloadsAdapter: DownloadsAdapter
    /**
     * Snapshot of Pump's downloading list, taken in initControls and taken again when a single
     * download is cancelled. Pause all, resume all and delete all act only on the entries in this
     * snapshot.
     */
    var downloadingDownloadInfo = mutableListOf<DownloadInfo>()
    /**
     * Backing list of downloadsAdapter; it is cleared and refilled in place on every observer
     * update, so the adapter keeps the same list object and only needs notifyDataSetChanged.
     */
    var downloadsList = mutableListOf<Downloads>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloading)
        downloadingActivity = this
        viewModel = ViewModelProvider(
            this,
            RepoProvider.provideDownloadsViewModelFactory(this)
        ).get(DownloadsViewModel::class.java)
        privateFolderViewModel = ViewModelProvider(
            this,
            RepoProvider.providePrivateFolderViewModelFactory(this)
        ).get(PrivateFolderViewModel::class.java)
        // Order matters: subscribeObserver uses downloadsAdapter and sharedPrefHelper, which are
        // lateinit and assigned in initControls; observing first would throw
        // UninitializedPropertyAccessException when the first value arrives.
        initControls()
        setListener()
        fillData()
        subscribeObserver()
    }

    override fun onClick(view: View?) {
        when (view) {
            imgBack -> {
                finish()
            }
            imgMoreMenu -> {
                showMorePopUpMenu()
            }
            relBottomHome -> {
                // The intent is handed to AdManger instead of being started here, and this
                // activity finishes right after the call in all three bottom tabs.
                val intent = Intent(this, MainActivity::class.java)
                AdManger.getInstance().showInterstitialAd(
                    this, intent
                )
                finish()
            }
            relBottomMyFiles -> {
                val intent = Intent(this, MyFilesActivity::class.java)
                AdManger.getInstance().showInterstitialAd(
                    this, intent
                )
                finish()
            }
            relBottomTabs -> {
                val intent = Intent(this, TabsActivity::class.java)
                AdManger.getInstance().showInterstitialAd(
                    this, intent
                )
                finish()
            }
        }
    }

    private fun initControls() {
        // The field keeps its own snapshot, while the adapter below is given the result of a
        // separate call to getDownloadingList.
        downloadingDownloadInfo = Pump.getDownloadingList()
        downloadingAdapter = DownloadingAdapter(
            this,
            myFilesActionListenerForDownloading,
            Pump.getDownloadingList()
        )
        recyclerDownloading.adapter = downloadingAdapter
        // Needs recyclerDownloading set up first so the section and badge reflect the list just
        // shown.
        showDownloadingCount()
        sharedPrefHelper = SharedPrefHelper(this)
        downloadsAdapter = DownloadsAdapter(
            this,
            downloadsList, myFilesActionListenerForDownloaded
        )
        recyclerDownloads.adapter = downloadsAdapter
    }

    private fun setListener() {
        imgBack.setOnClickListener(this)
        imgMoreMenu.setOnClickListener(this)
        relBottomHome.setOnClickListener(this)
        relBottomMyFiles.setOnClickListener(this)
        relBottomTabs.setOnClickListener(this)
    }

    private fun subscribeObserver() {
        viewModel.downloadsList.observe(this, object : Observer<List<Downloads>> {
            override fun onChanged(list: List<Downloads>?) {
                // The list is rebuilt from scratch on each change, so placeholders from the
                // previous pass never pile up.
                downloadsList.clear()
                // An empty result hides the whole finished section; otherwise the header shows the
                // raw database count, which includes files skipped below for being empty.
                if (list!!.isEmpty()) {
                    beGone(relDownloaded)
                } else {
                    beVisible(relDownloaded)
                    lblDownloadedNumber.text = list.size.toString()
                }
                showDownloadingCount()
                // Worked example with nativeAdCount 3 and seven rows d0 to d6: a placeholder is
                // added before d3 and before d6, giving d0 d1 d2 ad d3 d4 d5 ad d6. The index i
                // counts database rows, so skipped empty files still advance the spacing.
                for ((i, downloads) in list.withIndex()) {
                    // Insert a native ad placeholder every nativeAdCount items
                    if (i % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && i != 0) {
                        // A placeholder is a Downloads with every field null except the last flag
                        // set to true; positions passed back from the adapter index this mixed
                        // list, placeholders included.
                        downloadsList.add(
                            Downloads(
                                null, null,
                                null, null, null, null, true
                            )
                        )
                    }
                    // A missing file also reports length 0, so rows whose file is gone or empty
                    // are left out of the list shown.
                    if (File(downloads.downloadLocation).length() > 0) {
                        downloadsList.add(downloads)
                    }
                }
                downloadsAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun fillData() {

    }

    private fun showMorePopUpMenu() {
        val menu = PopupMenu(this, imgMoreMenu)
        menu.menuInflater.inflate(R.menu.downloading_toolbar_menu, menu.menu)
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                // Each action returns true, marking the click as handled whichever item was
                // chosen.
                when (item!!.itemId) {
                    R.id.action_pause_all -> {
                        pauseAll()
                    }
                    R.id.action_resume_all -> {
                        resumeAll()
                    }
                    R.id.action_delete_all -> {
                        deleteAll()
                    }
                }
                return true
            }
        })
        menu.show()
    }

    private fun resumeAll() {
        // Walks the snapshot, not a fresh Pump list, so downloads started after the last snapshot
        // are not resumed; pauseAll below does the same.
        for (downloadInfo in downloadingDownloadInfo) {
            Pump.resume(downloadInfo.id)
        }
    }

    private fun pauseAll() {
        for (downloadInfo in downloadingDownloadInfo) {
            Pump.pause(downloadInfo.id)
        }
    }

    private fun deleteAll() {
        // Iterates over a copy because the loop body removes from downloadingDownloadInfo;
        // removing while iterating the list itself would throw ConcurrentModificationException.
        for (downloadInfo in downloadingDownloadInfo.toList()) {
            Pump.deleteById(downloadInfo.id)
            // The notification id is the download's createTime cut to Int, the same key used when
            // a single download is cancelled.
            getNotificationManager().cancel(downloadInfo.createTime.toInt())
            val info = downloadingDownloadInfo.find { it.id == downloadInfo.id }
            downloadingDownloadInfo.remove(info)
            downloadingAdapter.submitList(downloadingDownloadInfo)
        }
        // Called once after the loop to refresh the section and badge from Pump's list.
        showDownloadingCount()
    }

    /**
     * The badge shows the exact count from 1 to 9, "9+" from 10 up, and is hidden at 0; for 12
     * active downloads it reads "9+" while the tag stores 12.
     */
    fun showDownloadingBadge() {
        val downloadingList = Pump.getDownloadingList()
        beVisible(lblDownloadingCount)
        if (downloadingList.size >= 10) {
            lblDownloadingCount.text = "9+"
        } else if (downloadingList.size == 0) {
            beGone(lblDownloadingCount)
        } else {
            lblDownloadingCount.text = downloadingList.size.toString()
        }
        // The tag keeps the real number because the text cannot hold it once it becomes "9+".
        lblDownloadingCount.tag = downloadingList.size
    }

    /**
     * Increments the count kept in the tag, not the text: a tag of 9 becomes 10 and shows "9+", a
     * tag of 3 becomes 4 and shows "4".
     */
    fun showDownloadedBadge() {
        var count = lblDownloadedCount.tag.toString().toInt()
        count += 1
        beVisible(lblDownloadedCount)
        if (count >= 10) {
            lblDownloadedCount.text = "9+"
        } else if (count == 0) {
            beGone(lblDownloadedCount)
        } else {
            lblDownloadedCount.text = count.toString()
        }
        lblDownloadedCount.tag = count
    }

    fun removeDownloadedBadge() {
        // Resets the tag to 0 so the next showDownloadedBadge starts counting again from 1.
        lblDownloadedCount.tag = 0
        beGone(lblDownloadedCount)
    }

    /**
     * Hides the in-progress section when Pump reports nothing running, otherwise shows its size,
     * and in both cases updates the badge from the same source.
     */
    fun showDownloadingCount() {
        val downloadingList = Pump.getDownloadingList()
        if (downloadingList.isEmpty()) {
            beGone(relDownloading)
        } else {
            beVisible(relDownloading)
            lblDownloadingNumber.text = downloadingList.size.toString()
        }
        showDownloadingBadge()
    }

    private val myFilesActionListenerForDownloading = object : MyFilesActionListener {
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {

        }

        override fun onDownload(videoPath: String) {

        }

        // For this list, the second argument carries the download id, not a file path.
        override fun onMoreClick(position: Int, videoPath: String) {
            val dialog = ConfirmCancelDownloadDialog()
            dialog.setOnDialogButtonClickListener(object : DialogButtonClickListener {
                override fun onPositiveButtonClick() {
                    // The row is found by its id (passed as videoPath) among the live downloads;
                    // a row that has left them (a failed one) just goes from the list.
                    downloadingDownloadInfo = Pump.getDownloadingList()
                    val downloadInfo = downloadingDownloadInfo.firstOrNull { it.id == videoPath } ?: run { downloadingAdapter.submitList(downloadingDownloadInfo); return }
                    // Removed from the local list before submitList so the adapter receives the
                    // list without the cancelled row; the notification is cancelled with the same
                    // createTime key as in deleteAll.
                    downloadingDownloadInfo.remove(downloadInfo)
                    Pump.deleteById(downloadInfo.id)
                    downloadingAdapter.submitList(downloadingDownloadInfo)
                    getNotificationManager().cancel(downloadInfo.createTime.toInt())
                    // Refreshes the count from Pump after deleteById, so the section hides once
                    // the last download is cancelled.
                    showDownloadingCount()
                }

                override fun onNegativeButtonClick() {
                }
            })
            dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
        }

        override fun onLongPress() {
        }

        override fun onSelectionChange() {
        }

        override fun onDelete(videoPath: String) {
        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onMoveToPrivateFolder(videoPath: String) {
        }

        override fun onShare(videoPath: String) {
        }

        override fun onRename(videoPath: String) {
        }
    }

    private val myFilesActionListenerForDownloaded = object : MyFilesActionListener {
        override fun onClick(videoPath: String, videoPathList: List<String>, position: Int) {
            // The position indexes downloadsList, ad placeholders included.
            showClickedMedia(position)
        }

        override fun onDownload(videoPath: String) {
        }

        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(position)
        }

        override fun onLongPress() {
        }

        override fun onSelectionChange() {
        }

        override fun onDelete(videoPath: String) {
        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onMoveToPrivateFolder(videoPath: String) {
        }

        override fun onShare(videoPath: String) {
        }

        override fun onRename(videoPath: String) {
        }
    }

    private fun showMoreOptionDialog(position: Int) {
        val dialog = DownloadsMoreOptionDialog()
        val bundle = Bundle()
        // The whole Downloads row is passed to the dialog as a Serializable under
        // "download_details"; the callbacks below receive a Downloads back and match it by
        // downloadLocation.
        bundle.putSerializable("download_details", downloadsList[position])
        dialog.arguments = bundle
        dialog.setOnMoreOptionToFragment(object : DownloadsMoreOptionDialog.MoreOptionToFragment {
            override fun onShare(downloads: Downloads) {
                val photoURI = FileProvider.getUriForFile(
                    dialog.requireContext(),
                    "com.browser.videodownloader.free.fileprovider", File(
                        downloads.downloadLocation
                    )
                )
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "video"
                )
                sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                sharingIntent.type = "video/*"
                dialog.startActivity(Intent.createChooser(sharingIntent, "Share With"))
            }

            override fun onGotoWeb(downloads: Downloads) {
                // The new tab is opened only inside the ad callback; it loads the row's
                // downloadFrom address in MainActivity and then closes the activity that hosts the
                // dialog.
                AdManger.getInstance().showInterstitialAd(
                    dialog.requireContext()
                ) {
                    val tabs = Tabs(
                        null,
                        "Homepage", null,
                        downloads.downloadFrom, false
                    )
                    MainActivity.mainActivity.openInNewTab(tabs)
                    dialog.activity?.finish()
                }

            }

            override fun onMoveToPrivateFolder(downloads: Downloads) {
                val file = File(downloads.downloadLocation)
                // The moved file loses its extension, and takes a number, as in "name (1)", when
                // that name is taken, so it never replaces a private file; the original path is
                // kept in PrivateFolder next to the new one. A failed move leaves everything as it was.
                val newFile = File(
                    Constants.PRIVATE_LOCATION,
                    file.nameWithoutExtension
                ).freeName()
                if (!file.renameTo(newFile)) return
                // The row is looked up by path only after a successful rename, so a failed move
                // leaves downloadsList untouched.
                val downloadsDb = downloadsList
                    .firstOrNull { it.downloadLocation.equals(downloads.downloadLocation) }
                val index = downloadsList.indexOf(downloadsDb)
                downloadsList.removeAt(index)
                downloadsAdapter.notifyDataSetChanged()
                // The MediaStore entry is deleted by the old path stored in the DATA column, so
                // media listings stop showing a file that now lives in the private location.
                dialog.requireContext().contentResolver.delete(
                    MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", arrayOf(downloadsDb!!.downloadLocation)
                )
                val privateFolder = PrivateFolder(
                    null, newFile.path,
                    file.path, true
                )
                // The database row in Downloads is deleted last, after the private record is
                // inserted; that deletion reaches the observer, which rebuilds downloadsList.
                privateFolderViewModel.insert(privateFolder)
                Snackbar.make(
                    dialog.requireView(),
                    R.string.file_moved_to_private_folder,
                    Snackbar.LENGTH_SHORT
                ).show()
                viewModel.delete(downloadsDb)
            }

            override fun onDelete(downloads: Downloads) {
                // The list entry is removed and the adapter refreshed right away, without waiting
                // for the database deletion to reach the observer.
                val downloadsDb = downloadsList
                    .firstOrNull { it.downloadLocation.equals(downloads.downloadLocation) }
                val index = downloadsList.indexOf(downloadsDb)
                downloadsList.removeAt(index)
                downloadsAdapter.notifyDataSetChanged()
                dialog.requireContext().contentResolver.delete(
                    MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", arrayOf(downloads.downloadLocation)
                )
                // The database delete runs only when a list row matched the path.
                if (downloadsDb != null)
                    viewModel.delete(downloadsDb)
            }
        })
        dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
    }

    private fun showClickedMedia(position: Int) {
        val downloads = downloadsList[position]
        // The type is chosen by a substring anywhere in the path, checked in this order: mp4, then
        // jpg, jpeg, png or gif, then mp3, then apk, else a generic viewer. A path containing both
        // "mp4" and "jpg" opens as video.
        if (downloads.downloadLocation!!.contains("mp4")) {
            // Builds the queue of every video path in the list, in list order, so the player can
            // move between them.
            val videoList = mutableListOf<String>()
            for (download in downloadsList) {
                if (download.downloadLocation != null && download.downloadLocation!!.contains("mp4")) {
                    if (download.downloadLocation != null)
                        videoList.add(download.downloadLocation!!)
                }
            }
            val helper = SharedPrefHelper(this)
            var selectedVideoPath: String? = null
            for (videoPath in videoList) {
                if (videoPath == downloads.downloadLocation) {
                    selectedVideoPath = videoPath
                    break
                }
            }
            // The start index and queue are stored in SharedPrefHelper instead of dialog
            // arguments; the VideoPlayerDialog is created with no arguments.
            helper.position = videoList.indexOf(selectedVideoPath)
            helper.queue = videoList
            AdManger.getInstance().showInterstitialAd(this) {
                val dialog = VideoPlayerDialog()
                dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
            }
        } else if (downloads.downloadLocation!!.contains("jpg") || downloads.downloadLocation!!
                .contains("jpeg")
            || downloads.downloadLocation!!.contains("png") || downloads.downloadLocation!!.contains(
                "gif"
            )
        ) {
            // Same idea for images: all image paths in list order plus the index of the tapped
            // one, passed to ImageDialog as arguments under "image_path_list" and
            // "image_selected_position".
            val imagePathListFiltered = mutableListOf<String>()
            for (download in downloadsList) {
                if (download.downloadLocation != null && (download.downloadLocation!!.contains(
                        "jpg"
                    )
                            || download.downloadLocation!!.contains("jpeg") || download.downloadLocation!!.contains(
                        "png"
                    ) || download.downloadLocation!!.contains("gif"))
                ) {
                    if (download.downloadLocation != null)
                        imagePathListFiltered.add(download.downloadLocation!!)
                }
            }

            var selectedImagePath: String? = null
            for (imagePath in imagePathListFiltered) {
                if (imagePath == downloads.downloadLocation) {
                    selectedImagePath = imagePath
                    break
                }
            }
            // indexOf returns -1 when no path matched; the tapped row always matches here because
            // it passed the same filter.
            val selectedPosition = imagePathListFiltered.indexOf(selectedImagePath)
            AdManger.getInstance().showInterstitialAd(this) {
                val dialog = ImageDialog()
                val bundle = Bundle()
                bundle.putSerializable("image_path_list", imagePathListFiltered.toTypedArray())
                bundle.putSerializable("image_selected_position", selectedPosition)
                dialog.arguments = bundle
                dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
            }
        } else if (downloads.downloadLocation!!.contains("mp3")) {
            // Audio gets only its own path, with no queue.
            AdManger.getInstance().showInterstitialAd(this) {
                val dialog = AudioPlayingDialog()
                val bundle = Bundle()
                bundle.putString("audio_path", downloads.downloadLocation)
                dialog.arguments = bundle
                dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
            }

        } else if (downloads.downloadLocation!!.contains("apk")) {
            val i = Intent(Intent.ACTION_VIEW)
            val file = File(downloads.downloadLocation)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val contentUri = FileProvider.getUriForFile(
                    this,
                    "com.browser.videodownloader.free.fileprovider",
                    file
                )
                i.setDataAndType(contentUri, "application/vnd.android.package-archive")
            } else {
                val apkUri = Uri.fromFile(file)
                i.setDataAndType(apkUri, "application/vnd.android.package-archive")
            }
            // NEW_TASK lets the package installer start in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
        } else {
            val file = File(downloads.downloadLocation)
            val mime = MimeTypeMap.getSingleton()
            val ext = file.extension
            // getMimeTypeFromExtension returns null for an unknown extension, in which case the
            // intent carries no type.
            val type = mime.getMimeTypeFromExtension(ext)
            val photoURI = FileProvider.getUriForFile(
                this,
                "com.browser.videodownloader.free.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW, photoURI)
            intent.setDataAndType(photoURI, type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser lets the user pick an app even when one is set as default for this type.
            startActivity(Intent.createChooser(intent, "Open file with"))
        }
    }

    /**
     * Shared by the cancel paths above to remove a download's notification by its createTime key.
     */
    internal fun getNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
