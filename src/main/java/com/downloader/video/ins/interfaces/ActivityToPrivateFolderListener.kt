/*
 * Declares four no-argument, no-result operations: select all, unselect all, unlock and delete.
 */
package com.downloader.video.ins.interfaces

interface ActivityToPrivateFolderListener {
    fun selectAll()
    fun unSelectAll()
    fun unlock()
    fun delete()
}
