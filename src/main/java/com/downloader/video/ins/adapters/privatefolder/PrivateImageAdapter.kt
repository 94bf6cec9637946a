/*
 * Exposes the selection state kept in PrivateFileAdapter (all-selected flag, selection mode,
 * long-pressed position, selected files) through plain setter and getter methods that read and
 * write the base fields directly.
 */
package com.downloader.video.ins.adapters.privatefolder

import android.content.Context
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.interfaces.MyFilesActionListener

/**
 * The private images. Its callers use the method form (setX/getX).
 */
class PrivateImageAdapter(
    mContext: Context,
    privateImageList: MutableList<PrivateFolder>,
    myFilesActionListener: MyFilesActionListener
) : PrivateFileAdapter(mContext, privateImageList, myFilesActionListener) {

    /**
     * Same base flag that PrivateVideoAdapter.allSelected reads and writes, only in method form.
     */
    fun setAllSelected(allSelected: Boolean) {
        allFilesSelected = allSelected
    }

    fun setSelectionMode(selectionMode: Boolean) {
        inSelection = selectionMode
    }

    fun setLongPressPosition(longPressPosition: Int) {
        pressedPosition = longPressPosition
    }

    fun getSelectedPrivateFolder() = selectedFiles
}
