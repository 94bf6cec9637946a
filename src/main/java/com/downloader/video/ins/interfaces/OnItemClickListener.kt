/*
 * Declares one callback that receives only the clicked item's Int position.
 */
package com.downloader.video.ins.interfaces

interface OnItemClickListener {
    fun onClick(position: Int)
}
