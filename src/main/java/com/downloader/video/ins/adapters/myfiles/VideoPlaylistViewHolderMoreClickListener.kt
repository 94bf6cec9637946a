/*
 * Forwards a tap on a video row's more action to the adapter's listener with the row's adapter
 * position and the video file's path.
 */
package com.downloader.video.ins.adapters.myfiles

import android.view.View
import java.io.File

internal class VideoPlaylistViewHolderMoreClickListener(private val videoFile: File, private val holder: VideoPlaylistAdapter.VideoPlaylistViewHolder, private val videoPath: String) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.adapter.myFilesActionListener.onMoreClick(holder.adapterPosition, videoFile.path)
    }

}
