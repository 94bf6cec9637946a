package com.downloader.video.ins.util

/**
 * State of a network result: Loading while it runs, then Success with the data or Error with a
 * message.
 */
sealed class Resource<T>(val data: T? = null, val message: String? = null) {
    class Success<T>(data: T) : Resource<T>(data)
    class Error<T>(message: String) : Resource<T>(message = message)
    class Loading<T> : Resource<T>()
}
