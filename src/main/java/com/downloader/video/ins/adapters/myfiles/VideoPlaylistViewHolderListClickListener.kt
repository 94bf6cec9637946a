/*
 * Handles a tap on a video row. It strips the ad markers from the adapter's list and passes the
 * listener the path, the list without ads and the path's index in that list.
 */
package com.downloader.video.ins.adapters.myfiles

import android.view.View

internal class VideoPlaylistViewHolderListClickListener (private val holder: VideoPlaylistAdapter.VideoPlaylistViewHolder, private val videoPath: String) : View.OnClickListener {
    override fun onClick(view: View) {
        val currentFilteredList: MutableList<String> = mutableListOf()
        currentFilteredList.addAll(holder.adapter.currentList)
        // For example, with [v1, here_is_ad, v2], tapping v2 reports index 1.
        currentFilteredList.removeAll(holder.adapter.currentList.filter { it == "here_is_ad" })
        holder.adapter.myFilesActionListener.onClick(videoPath, currentFilteredList, (currentFilteredList.indexOf(videoPath)))

    }

}
