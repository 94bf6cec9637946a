/*
 * Pause and resume by toggling playWhenReady, and treat the player as playing only when playback
 * is both wanted and possible.
 */
package com.downloader.video.ins.extenstions

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

fun SimpleExoPlayer.pause() {
    playWhenReady = false
    playbackState
}

fun SimpleExoPlayer.play() {
    playWhenReady = true
    playbackState
}

/**
 * A buffering or ready player counts as playing when playWhenReady is true; an ended or idle one
 * never counts.
 */
fun SimpleExoPlayer.isPlaying(): Boolean {
    return playbackState != Player.STATE_ENDED
            && playbackState != Player.STATE_IDLE
            && playWhenReady
}
