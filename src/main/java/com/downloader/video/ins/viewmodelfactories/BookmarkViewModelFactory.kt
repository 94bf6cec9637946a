/*
 * Gives each BookmarkViewModel it creates the BookmarkRepo passed in, ignoring modelClass, so the
 * unchecked cast holds only when BookmarkViewModel is requested.
 */
package com.downloader.video.ins.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.ins.db.BookmarkRepo
import com.downloader.video.ins.viewmodels.BookmarkViewModel

class BookmarkViewModelFactory(private val bookmarkRepo: BookmarkRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BookmarkViewModel(bookmarkRepo) as T
    }
}
