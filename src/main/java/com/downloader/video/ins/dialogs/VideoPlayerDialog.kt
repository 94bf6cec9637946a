package com.downloader.video.ins.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.downloader.video.`in`.R
import com.downloader.video.ins.helpers.QueueVideoPlayer
import kotlinx.android.synthetic.main.dialog_video_player.view.*

/**
 * Full-screen player of SharedPrefHelper's queue, starting at its position; callers store both
 * before showing it.
 */
class VideoPlayerDialog : DialogFragment() {
    lateinit var queueVideoPlayer: QueueVideoPlayer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_video_player, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        queueVideoPlayer = QueueVideoPlayer(requireActivity() as AppCompatActivity, dialog!!.window!!, view, 0)
        view.imgClose.setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onPause() {
        super.onPause()
        queueVideoPlayer.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        queueVideoPlayer.player.release()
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
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }
}
