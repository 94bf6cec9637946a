/*
 * Callbacks to select or remove a Tabs entry, which, unlike TabActionListener, pass no position.
 */
package com.downloader.video.ins.interfaces

import com.downloader.video.ins.db.Tabs

interface TabActivityToMainListener {
    fun onSelect(tabs: Tabs)
    fun onRemove(tabs: Tabs)
}
