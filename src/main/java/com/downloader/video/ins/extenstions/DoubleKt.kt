/*
 * Treats the receiver as bytes and gives megabytes to two decimals, in the default locale;
 * 1572864.0 gives "1.50 MB".
 */
package com.downloader.video.ins.extenstions

fun Double.getReadableSize(): String {
    val megabytes = this / 1024 / 1024
    return "%.2f MB".format(megabytes)
}
