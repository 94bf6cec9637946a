/*
 * Loads audio file paths from MusicHelper on a background coroutine, mixes in ad placeholder
 * entries, and shows the result in a RecyclerView through MusicAdapter. The adapter and the
 * more-options dialog both report user actions to one MyFilesActionListener, which shares,
 * deletes, renames or plays a file. musicPathList is the state they share: the scan fills it, and
 * the delete and rename callbacks edit it in place and then resubmit it to the adapter. Playback
 * opens only from the callback of the interstitial ad request.
 */
package com.downloader.video.ins.ui.fragments.myfiles

import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.adapters.myfiles.MusicAdapter
import com.downloader.video.ins.dialogs.AudioPlayingDialog
import com.downloader.video.ins.dialogs.ConfirmDeleteDialog
import com.downloader.video.ins.dialogs.RenameDialog
import com.downloader.video.ins.dialogs.VideoMoreOptionDialog
import com.downloader.video.ins.helpers.MusicHelper
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MusicFragment : Fragment(R.layout.fragment_music) {

    /**
     * Holds both real file paths and "here_is_ad" markers, so positions from the adapter index
     * into this mixed list.
     */
    var musicPathList: MutableList<String> = mutableListOf()
    lateinit var musicAdapter: MusicAdapter
    lateinit var sharedPrefHelper: SharedPrefHelper


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before getMusic, whose coroutine reads sharedPrefHelper and submits to
        // musicAdapter; both are lateinit and throw if read before this sets them.
        initControls()
        setListener()
        getMusic()
        fillData()
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext());
        musicAdapter = MusicAdapter(requireContext(), myFilesActionListener)
    }

    private fun getMusic() {
        // Taken here, while the fragment is attached; the scan may end after the user has left.
        val context = requireContext()
        // With no dispatcher given, this runs on Dispatchers.Default, off the main thread.
        GlobalScope.launch {
            musicPathList.clear()
            val musicHelper = MusicHelper(context)
            val list = musicHelper.getMusic()
            // The index counts every path from the helper, including zero-length files skipped
            // below. With nativeAdCount 3, markers go before entries 3, 6 and so on. A
            // nativeAdCount of 0 makes the % throw ArithmeticException.
            list.forEachIndexed { index, s ->
                // An ad placeholder goes in after every nativeAdCount entries
                if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                    musicPathList.add("here_is_ad")
                }
                val file = File(s);
                // File.length() is also 0 for a path that no longer exists, so such paths are left
                // out too.
                if (file.length() > 0) {
                    musicPathList.add(s)
                }
            }
            // The adapter is updated only on the main thread, after the whole list is built.
            GlobalScope.launch(Dispatchers.Main) {
                musicAdapter.submitList(musicPathList)
            }
        }
    }

    private fun fillData() {
        // Runs after getMusic has started, so the list may reach the adapter before or after this
        // line.
        requireView().findViewById<RecyclerView>(R.id.recyclerMusic).adapter = musicAdapter
    }

    /**
     * Hides the private-folder entry and passes the same listener, so the dialog's actions come
     * back to the callbacks below.
     */
    internal fun showMoreOptionDialog(videoPath: String) {
        val moreOptionDialog = VideoMoreOptionDialog()
        val bundle = Bundle()
        bundle.putString("path", videoPath)
        bundle.putBoolean("show_private_folder_menu", false)
        moreOptionDialog.arguments = bundle
        moreOptionDialog.setMyFilesActionListener(myFilesActionListener)
        moreOptionDialog.show(childFragmentManager, moreOptionDialog.javaClass.simpleName)
    }

    private fun setListener() {

    }

    /**
     * Callbacks with empty bodies do nothing for audio files.
     */
    private val myFilesActionListener = object : MyFilesActionListener {
        override fun onMoreClick(position: Int, videoPath: String) {
            showMoreOptionDialog(videoPath)
        }

        override fun onLongPress() {
        }

        override fun onSelectionChange() {
        }

        override fun onShare(videoPath: String) {
            // The authority must match a FileProvider declared for the app; getUriForFile throws
            // IllegalArgumentException for a file outside its configured paths.
            val contentUri = FileProvider.getUriForFile(
                requireContext(), "com.browser.videodownloader.free.fileprovider", File(videoPath)
            )
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "audios")
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "audio/*"
            startActivity(Intent.createChooser(shareIntent, "Share With"))
        }

        override fun onDownload(videoPath: String) {
        }

        override fun onUnlock(videoPath: String) {
        }

        override fun onDelete(videoPath: String) {
            val confirmDeleteDialog = ConfirmDeleteDialog()
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            confirmDeleteDialog.arguments = bundle
            // On confirm, the entry leaves the list and the adapter before the MediaStore row
            // whose DATA column equals the path is deleted.
            confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    // indexOf gives -1 for a path not in the list, and removeAt(-1) then throws.
                    val index: Int = musicPathList.indexOf(videoPath)
                    musicPathList.removeAt(index)
                    musicAdapter.submitList(musicPathList)
                    confirmDeleteDialog.requireContext().contentResolver.delete(
                        MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?",
                        arrayOf(videoPath)
                    )
                }
            })
            confirmDeleteDialog.show(childFragmentManager, confirmDeleteDialog.javaClass.simpleName)
        }

        override fun onRename(videoPath: String) {
            val renameDialog = RenameDialog()
            renameDialog.setOnRenameOk(object : RenameDialog.OnRenameOk {
                override fun onNewName(newName: String) {
                    val index: Int = musicPathList.indexOf(videoPath)

                    val file = File(videoPath)

                    // The old extension is kept and the folder is unchanged: "a/song.mp3" renamed
                    // to "track" becomes "a/track.mp3".
                    val newFile = File(file.parent, newName + "." + file.extension)

                    // A taken name is refused (renameTo would replace that file); then nothing else
                    // changes.
                    if (!newFile.exists() && file.renameTo(newFile)) {
                        Toast.makeText(renameDialog.requireContext(), R.string.music_rename_success, Toast.LENGTH_SHORT).show()
                        // The entry is replaced at the same index, so the ad markers keep their
                        // positions.
                        musicPathList.removeAt(index)
                        musicPathList.add(index, newFile.path)
                        musicAdapter.submitList(musicPathList)
                        renameDialog.requireContext().contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", arrayOf(file.absolutePath))

                        MediaScannerConnection.scanFile(
                            renameDialog.requireContext(), arrayOf(newFile.absolutePath),
                            arrayOf("audio/*"), null
                        )
                    } else {
                        Toast.makeText(renameDialog.requireContext(), R.string.file_alread_exits, Toast.LENGTH_SHORT).show()
                    }
                }
            })
            val bundle = Bundle()
            bundle.putString("path", videoPath)
            renameDialog.arguments = bundle
            renameDialog.show(childFragmentManager, renameDialog.javaClass.simpleName)
        }

        override fun onMoveToPrivateFolder(videoPath: String) {
        }

        override fun onClick(
            videoPath: String,
            videoPathList: List<String>,
            position: Int
        ) {
            // The audio dialog is opened from the ad callback, so playback starts only once
            // AdManger calls back.
            AdManger.getInstance().showInterstitialAd(requireContext()) {
                var audioPlayingDialog = AudioPlayingDialog()
                val bundle = Bundle()
                bundle.putString("audio_path", videoPath)
                audioPlayingDialog.arguments = bundle
                audioPlayingDialog.show(childFragmentManager, audioPlayingDialog.javaClass.simpleName)
            }
        }


    }



}
