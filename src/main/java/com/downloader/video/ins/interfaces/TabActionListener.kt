/*
 * Callbacks for clicking or removing a Tabs entry, each also given its Int position.
 */
package com.downloader.video.ins.interfaces

import com.downloader.video.ins.db.Tabs

interface TabActionListener {
    fun onClick(position: Int, tabs: Tabs)
    fun onRemove(position: Int, tabs: Tabs)
}
