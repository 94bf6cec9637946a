/*
 * Shows a full-screen dialog that plays the stored queue through QueueVideoPlayer, built only once
 * the view exists because it needs the dialog's window and the inflated layout. Pausing the dialog
 * pauses playback, the close image dismisses it, and destroying the view releases the player.
 */
package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.helpers.QueueVideoPlayer
import kotlinx.android.synthetic.main.dialog_video_player.view.*

/**
 * Full-screen player of SharedPrefHelper's queue, starting at its position; callers store both
 * before showing it.
 */
class VideoPlayerDialog : AppDialog(fullScreen = true) {
    lateinit var queueVideoPlayer: QueueVideoPlayer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_video_player, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The start offset is 0 ms, so the first video plays from its beginning; the dialog's own
        // window is passed, so brightness drags change this dialog rather than the activity behind
        // it.
        queueVideoPlayer = QueueVideoPlayer(requireActivity() as AppCompatActivity, dialog!!.window!!, view, 0)
        view.imgClose.setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onPause() {
        super.onPause()
        queueVideoPlayer.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released with the view, since onViewCreated makes a new QueueVideoPlayer, with its own
        // player, for each new view.
        queueVideoPlayer.player.release()
    }
}
