/*
 * Callbacks mostly keyed by a video path string; onClick also receives the whole path list and the
 * tapped position, onMoreClick receives a position, and onLongPress and onSelectionChange take no
 * arguments.
 */
package com.downloader.video.ins.interfaces

interface MyFilesActionListener {
    fun onDownload(videoPath: String)
    fun onMoreClick(position: Int, videoPath: String)
    fun onClick(videoPath: String, videoPathList:List<String>, position: Int)
    fun onDelete(videoPath: String)
    fun onRename(videoPath: String)
    fun onShare(videoPath: String)
    fun onMoveToPrivateFolder(videoPath: String)
    fun onUnlock(videoPath: String)
    fun onLongPress()
    fun onSelectionChange()
}
