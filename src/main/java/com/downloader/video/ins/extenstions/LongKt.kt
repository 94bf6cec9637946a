/*
 * Formats milliseconds as a clock-style duration and bytes as megabytes. The top-level wrappers
 * carry JvmName because each would otherwise compile to the same static signature as its
 * extension.
 */
package com.downloader.video.ins.extenstions

/**
 * 3723000 ms gives 1 hour, 2 minutes and 3 seconds, so "1:02:03". 83000 ms has no hours and gives
 * "01:23".
 */
fun Long.getReadableDuration(): String {
    val seconds = this / 1000 % 60
    val minutes = this / 1000 / 60 % 60
    val hours = this / 1000 / 3600

    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

@JvmName("readableDuration")
fun getReadableDuration(milliseconds: Long) = milliseconds.getReadableDuration()

/**
 * The receiver is in bytes, for example 1048576 gives "1.00 MB".
 */
fun Long.getReadableSize() = toDouble().getReadableSize()

@JvmName("readableSize")
fun getReadableSize(bytes: Long) = bytes.getReadableSize()

/**
 * The getter is renamed because its default name, getReadableSize(long), would clash with the
 * extension function above.
 */
val Long.readableSize: String
    @JvmName("readableSizeOf") get() = getReadableSize()
