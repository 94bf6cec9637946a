/*
 * Hosts QueueVideoPlayer in a full activity: the player is built in onCreate on the activity's
 * window, paused in onPause and released in onDestroy, and the close image finishes the activity.
 */
package com.downloader.video.ins.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.helpers.QueueVideoPlayer
import kotlinx.android.synthetic.main.activity_video_player.*

/**
 * Plays SharedPrefHelper's queue from its position, the first video from the "last_position"
 * extra (ms).
 */
class VideoPlayerActivity : AppCompatActivity() {
    lateinit var queueVideoPlayer: QueueVideoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // The decor view is the root in which QueueVideoPlayer finds playerView and its controls;
        // the extra is read as an Int and widened to a Long offset in ms.
        queueVideoPlayer = QueueVideoPlayer(
            this, window, window.decorView,
            intent.getIntExtra("last_position", 0).toLong()
        )
        imgClose.setOnClickListener { finish() }
    }

    override fun onPause() {
        super.onPause()
        queueVideoPlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        queueVideoPlayer.player.release()
    }
}
