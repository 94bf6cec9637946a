package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.video.`in`.R
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import kotlinx.android.synthetic.main.dialog_audio_playing.view.*
import java.io.File

/**
 * Plays the file at "audio_path"; the control view gives play/pause and a seek bar. Closing the
 * dialog releases the player.
 */
class AudioPlayingDialog : AppDialog() {
    lateinit var player: SimpleExoPlayer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_audio_playing, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val audioPath = arguments?.getString("audio_path")!!
        view.lblAudioName.text = File(audioPath).name
        player = SimpleExoPlayer.Builder(requireContext()).build()
        player.setMediaItem(MediaItem.fromUri(audioPath))
        player.prepare()
        player.playWhenReady = true
        // 0 keeps the controls on screen instead of hiding them after a timeout.
        view.audioControlView.showTimeoutMs = 0
        view.audioControlView.player = player
    }

    override fun onDestroyView() {
        super.onDestroyView()
        player.release()
    }
}
