package com.downloader.video.ins.extenstions

/**
 * The receiver is in bytes, for example 5242880 gives "5.00 MB".
 */
val Int.readableSize: String
    get() = toDouble().getReadableSize()
