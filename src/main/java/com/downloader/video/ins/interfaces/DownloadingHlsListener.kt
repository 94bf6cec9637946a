/*
 * Callbacks that take an Int position to pause, resume or remove a download.
 */
package com.downloader.video.ins.interfaces

interface DownloadingHlsListener {
    fun pauseDownload(position:Int)
    fun resumeDownload(position:Int)
    fun onRemove(position:Int)

}
