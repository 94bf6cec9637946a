/*
 * Forwards a tap on a music row's more action to the adapter's listener with the row position and
 * the path.
 */
package com.downloader.video.ins.adapters.myfiles

import android.view.View

internal class MusicViewHolderMoreClickListener(private val holder: MusicAdapter.MusicViewHolder, private val musicPath: String): View.OnClickListener {
    override fun onClick(view: View) {
        holder.adapter.myFilesActionListener.onMoreClick(holder.adapterPosition, musicPath)
    }
}
