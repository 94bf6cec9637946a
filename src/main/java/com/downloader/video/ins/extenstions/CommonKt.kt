package com.downloader.video.ins.extenstions

import android.os.Build
import java.io.File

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

/**
 * This file, or the first free "name (n)" beside it when the name is taken, so that nothing there
 * is replaced.
 */
fun File.freeName(): File {
    var file = this
    var fileNo = 1
    while (file.exists()) file = File(parentFile, "$name (${fileNo++})")
    return file
}
