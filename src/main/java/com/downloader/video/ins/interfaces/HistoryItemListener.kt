/*
 * Callbacks that each receive the History entry being acted on, to delete, open in a new tab, copy
 * its link or share it.
 */
package com.downloader.video.ins.interfaces

import com.downloader.video.ins.db.History

interface HistoryItemListener {
    fun onDelete(history: History)
    fun onNewTab(history: History)
    fun onCopyLink(history: History)
    fun onShare(history: History)
}
