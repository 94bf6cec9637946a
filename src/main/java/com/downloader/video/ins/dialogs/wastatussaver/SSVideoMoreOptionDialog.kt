/*
 * Offers share and download actions for one video path and forwards the chosen action to
 * myFilesActionListener. The path is read from the "path" argument once the view exists. Each
 * option then hands that path to the listener and closes the dialog. Window styling and show work
 * as in the other dialogs: a transparent, full-width window, added with a commit that allows state
 * loss.
 */
package com.downloader.video.ins.dialogs.wastatussaver

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.downloader.video.`in`.R
import com.downloader.video.ins.interfaces.MyFilesActionListener

class SSVideoMoreOptionDialog : DialogFragment(), View.OnClickListener {
    /**
     * The caller assigns this before showing the dialog; while it is null, a tap only closes the
     * dialog.
     */
    var myFilesActionListener: MyFilesActionListener? = null
    private var videoPath: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_ss_video_more_option,null,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments must hold a "path" string. If it is missing or there are no arguments, the
        // !! throws here.
        videoPath = arguments?.getString("path")!!
        setListener()
        fillData()
    }

    private fun fillData() {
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

    /**
     * A view that matches neither option does nothing, and the dialog stays open.
     */
    override fun onClick(v: View?) {
        when(v){
            requireView().findViewById<LinearLayout>(R.id.linearShare)->{
                myFilesActionListener?.onShare(videoPath)
                dismissAllowingStateLoss()
            }
            requireView().findViewById<LinearLayout>(R.id.linearDownload)->{
                myFilesActionListener?.onDownload(videoPath)
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Only these two rows get this dialog as their click listener.
     */
    private fun setListener() {
        requireView().findViewById<LinearLayout>(R.id.linearShare).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linearDownload).setOnClickListener(this)
    }
}
