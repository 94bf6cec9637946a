/*
 * Builds an ExoPlayer over the paths stored as SharedPrefHelper's queue and starts it at the
 * stored index and a given offset. A swipe listener on the PlayerView is wired to playback,
 * seeking, zoom, volume and window brightness. The listener and the play/pause button share
 * togglePlayPause, which keeps the button icon in step. Hosts call pause from onPause and release
 * player when they are torn down; the class itself never releases it.
 */
package com.downloader.video.ins.helpers

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.interfaces.OnSwipeTouchListener
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
// Aliased because SimpleExoPlayer has member play/pause/isPlaying, which would win over the
// extensions of the same names.
import com.downloader.video.ins.extenstions.isPlaying as isPlayingOrBuffering
import com.downloader.video.ins.extenstions.pause as pausePlayback
import com.downloader.video.ins.extenstions.play as startPlayback

/**
 * Plays SharedPrefHelper's queue from its position in a layout holding playerView, imgPlayPause
 * and lblSeekTime (dialog_video_player, activity_video_player). Gestures on the video: double tap
 * on the right or left zone goes to the next or previous video, on the middle zone plays/pauses;
 * horizontal drags seek, vertical drags change volume (right half) or brightness (left half).
 */
class QueueVideoPlayer(
    private val activity: AppCompatActivity,
    private val window: Window,
    root: View,
    startPositionMs: Long
) {
    /**
     * Public so hosts can release it; each instance builds its own player.
     */
    val player: SimpleExoPlayer = SimpleExoPlayer.Builder(activity).build()
    private val playerView = root.findViewById<PlayerView>(R.id.playerView)
    private val imgPlayPause = root.findViewById<ImageView>(R.id.imgPlayPause)
    private val lblSeekTime = root.findViewById<TextView>(R.id.lblSeekTime)

    init {
        val sharedPrefHelper = SharedPrefHelper(activity)
        // Each stored path becomes one media item, in queue order.
        player.setMediaItems(sharedPrefHelper.queue.map { MediaItem.fromUri(it) })
        // Jumps to the stored index before prepare: for example, position 2 and startPositionMs
        // 15000 start the third video 15 s in.
        player.seekTo(sharedPrefHelper.position, startPositionMs)
        player.prepare()
        player.startPlayback()
        // The built-in controller is off; the swipe listener and imgPlayPause take its place.
        playerView.useController = false
        playerView.player = player
        imgPlayPause.setOnClickListener { togglePlayPause() }
        playerView.setOnTouchListener(object : OnSwipeTouchListener() {
            override fun onClick() {
                // A single tap only shows or hides the play/pause button.
                imgPlayPause.visibility = if (imgPlayPause.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }

            override fun onDoubleClickBackward() {
                player.previous()
            }

            override fun onDoubleClickForward() {
                player.next()
            }

            override fun onPlayPause() {
                togglePlayPause()
            }

            override fun onZoom(scaleFactor: Float) {
                // Scales the video surface, not the PlayerView, so the view's bounds and touch
                // area stay as they are.
                playerView.videoSurfaceView?.scaleX = scaleFactor
                playerView.videoSurfaceView?.scaleY = scaleFactor
            }

            override fun adjustVolume(isRaise: Boolean) {
                (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (isRaise) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI
                )
            }

            override fun adjustBrightness(brightnessStep: Int) {
                val attributes = window.attributes
                // screenBrightness is negative (system value) until first set here.
                val current = if (attributes.screenBrightness < 0) 0.5f else attributes.screenBrightness
                // Each step moves brightness by a twentieth of the full range, clamped above zero:
                // from the default 0.5, a step of 2 gives 0.6, and a step of -12 gives 0.01 rather
                // than -0.1.
                attributes.screenBrightness = (current + brightnessStep / 20f).coerceIn(0.01f, 1f)
                window.attributes = attributes
            }

            override fun onVideoSeek(finalTime: Float, progressText: String) {
                player.seekTo(finalTime.toLong())
                // The next drag step then starts from here.
                currentPosition = finalTime.toLong()
                lblSeekTime.text = progressText
                beVisible(lblSeekTime)
            }

            override fun onBeforeTouch() {
                // Snapshots duration and position when a touch starts, so the listener's seek
                // steps start from the player's state at that touch.
                duration = player.duration
                currentPosition = player.currentPosition
            }

            override fun onAfterTouch() {
                // Hides the seek label that onVideoSeek showed during the drag.
                beGone(lblSeekTime)
            }
        }.apply {
            context = activity
            initScaleListener()
        })
    }

    fun pause() {
        player.pausePlayback()
        imgPlayPause.setImageResource(R.drawable.ic_play)
    }

    private fun togglePlayPause() {
        if (player.isPlayingOrBuffering()) {
            pause()
        } else {
            player.startPlayback()
            // The icon shows what the next tap does: pause while playing, play while paused.
            imgPlayPause.setImageResource(R.drawable.ic_pause)
        }
    }
}
