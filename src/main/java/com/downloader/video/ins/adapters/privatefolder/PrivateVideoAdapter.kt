/*
 * Exposes the selection state kept in PrivateFileAdapter as Kotlin properties whose getters and
 * setters go straight to the base fields, mirroring PrivateImageAdapter's set/get methods.
 */
package com.downloader.video.ins.adapters.privatefolder

import android.content.Context
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.interfaces.MyFilesActionListener

/**
 * The private videos. Its callers use the property form.
 */
class PrivateVideoAdapter(
    mContext: Context,
    privateVideoList: MutableList<PrivateFolder>,
    myFilesActionListener: MyFilesActionListener
) : PrivateFileAdapter(mContext, privateVideoList, myFilesActionListener) {

    var allSelected: Boolean
        get() = allFilesSelected
        set(value) { allFilesSelected = value }
    var selectionMode: Boolean
        get() = inSelection
        set(value) { inSelection = value }
    var longPressPosition: Int
        get() = pressedPosition
        set(value) { pressedPosition = value }
    /**
     * Read-only here: there is no setter, so callers cannot replace selectedFiles through this
     * adapter.
     */
    val selectedPrivateFolder get() = selectedFiles
}
