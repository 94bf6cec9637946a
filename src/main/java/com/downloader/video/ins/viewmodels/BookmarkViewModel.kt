/*
 * Exposes the repository's bookmark list, read once when the view model is built. Each write is
 * launched on viewModelScope, so the caller returns at once and the write is cancelled when the
 * view model is cleared.
 */
package com.downloader.video.ins.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.downloader.video.ins.db.Bookmark
import com.downloader.video.ins.db.BookmarkRepo
import kotlinx.coroutines.launch

class BookmarkViewModel(private val bookmarkRepo: BookmarkRepo) : ViewModel() {

    val bookMarkList = bookmarkRepo.getBookMark()

    fun insert(bookmark: Bookmark) {
        viewModelScope.launch { bookmarkRepo.insert(bookmark) }
    }

    /**
     * Insert replaces the row with the same id, so it also stores an edited bookmark.
     */
    fun update(bookmark: Bookmark) {
        insert(bookmark)
    }

    fun delete(bookmark: Bookmark) {
        viewModelScope.launch { bookmarkRepo.delete(bookmark) }
    }

    /**
     * A null URL is ignored; otherwise the repository deletes by site URL instead of by Bookmark
     * object.
     */
    fun delete(siteUrl: String?) {
        siteUrl?.let { viewModelScope.launch { bookmarkRepo.delete(it) } }
    }
}
