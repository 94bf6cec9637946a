/*
 * Treats a long press on a video row like the more action and passes the row position and file
 * path to the listener. Returning true consumes the press, so no click follows it.
 */
package com.downloader.video.ins.adapters.myfiles

import android.view.View
import java.io.File

internal class VideoPlaylistViewHolderMoreLongClickListener(private val videoFile: File, private val holder: VideoPlaylistAdapter.VideoPlaylistViewHolder, private val videoPath: String) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        holder.adapter.myFilesActionListener.onMoreClick(holder.adapterPosition, videoFile.path)
        return true
    }

}
