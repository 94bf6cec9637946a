/*
 * Reports a tap on a music row to the adapter's listener with the path, a copy of the adapter's
 * current list and the row position.
 */
package com.downloader.video.ins.adapters.myfiles

import android.view.View

internal class MusicViewHolderListClickListener(private val holder: MusicAdapter.MusicViewHolder, private val musicPath: String): View.OnClickListener {

    override fun onClick(view: View) {
        holder.adapter.myFilesActionListener.onClick(musicPath, holder.adapter.currentList.toMutableList(), holder.adapterPosition)
    }

}
