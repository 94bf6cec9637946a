package com.downloader.video.ins.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.setVisible
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.dialog_video_more_option.*
import java.io.File

/**
 * Share, rename, delete and (when "show_private_folder_menu" is true) move-to-private-folder for the
 * file in the "path" argument. Each choice closes this dialog and is passed to the listener.
 */
class VideoMoreOptionDialog : DialogFragment(), View.OnClickListener {
    private var myFilesActionListener: MyFilesActionListener? = null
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
        linearPrivateFolder.setVisible(arguments?.getBoolean("show_private_folder_menu") == true)
        linearShare.setOnClickListener(this)
        linearRename.setOnClickListener(this)
        linearDelete.setOnClickListener(this)
        linearPrivateFolder.setOnClickListener(this)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ex: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            linearShare -> myFilesActionListener?.onShare(videoPath)
            linearRename -> myFilesActionListener?.onRename(videoPath)
            linearDelete -> myFilesActionListener?.onDelete(videoPath)
            linearPrivateFolder -> myFilesActionListener?.onMoveToPrivateFolder(videoPath)
        }
        dismissAllowingStateLoss()
    }
}
