/*
 * Callbacks that each receive the Bookmark being acted on, to delete, edit, open in a new tab,
 * copy its link or share it.
 */
package com.downloader.video.ins.interfaces

import com.downloader.video.ins.db.Bookmark

interface BookmarkItemListener {
    fun onDelete(bookmark: Bookmark)
    fun editBookmark(bookmark: Bookmark)
    fun onNewTab(bookmark: Bookmark)
    fun onCopyLink(bookmark: Bookmark)
    fun onShare(bookmark: Bookmark)
}
