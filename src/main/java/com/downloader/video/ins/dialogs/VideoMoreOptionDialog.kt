/*
 * One click handler serves all four option rows. It matches the clicked view and calls the
 * matching MyFilesActionListener method with the path saved in onViewCreated. Only then does it
 * dismiss, so the listener runs while the dialog is still attached.
 */
package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.setVisible
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.dialog_video_more_option.*
import java.io.File

/**
 * Share, rename, delete and (when "show_private_folder_menu" is true) move-to-private-folder for the
 * file in the "path" argument. Each choice closes this dialog and is passed to the listener.
 */
class VideoMoreOptionDialog : AppDialog(), View.OnClickListener {
    private var myFilesActionListener: MyFilesActionListener? = null
    /**
     * Set in onViewCreated before any click listener is attached, so onClick always sees the
     * argument's path.
     */
    private var videoPath: String = ""

    fun setMyFilesActionListener(myFilesActionListener: MyFilesActionListener) {
        this.myFilesActionListener = myFilesActionListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_video_more_option, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoPath = arguments?.getString("path")!!
        lblFileName.text = File(videoPath).name
        // A missing flag reads as false, and "== true" also turns a missing arguments bundle
        // (null) into false, so the row stays hidden unless the caller asks for it.
        linearPrivateFolder.setVisible(arguments?.getBoolean("show_private_folder_menu") == true)
        linearShare.setOnClickListener(this)
        linearRename.setOnClickListener(this)
        linearDelete.setOnClickListener(this)
        linearPrivateFolder.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            linearShare -> myFilesActionListener?.onShare(videoPath)
            linearRename -> myFilesActionListener?.onRename(videoPath)
            linearDelete -> myFilesActionListener?.onDelete(videoPath)
            linearPrivateFolder -> myFilesActionListener?.onMoveToPrivateFolder(videoPath)
        }
        // Also reached when the view matches none of the rows, which then only closes the dialog.
        dismissAllowingStateLoss()
    }
}
