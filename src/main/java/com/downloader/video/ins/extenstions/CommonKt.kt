package com.downloader.video.ins.extenstions

import android.os.Build

fun isOreoPlus() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * Runs the block and ignores whatever it throws.
 */
fun riskyCode(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
    }
}
