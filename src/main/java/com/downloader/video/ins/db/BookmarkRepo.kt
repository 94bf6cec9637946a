/*
 * Process-wide singleton around BookmarkDao that forwards each call unchanged, so every caller
 * shares one repository and one source of bookmark LiveData.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData

class BookmarkRepo private constructor(private val bookmarkDao: BookmarkDao) {

    fun getBookMark(): LiveData<List<Bookmark>> {
        return bookmarkDao.getBookMark()
    }

    suspend fun insert(bookmark: Bookmark) {
        bookmarkDao.insert(bookmark)
    }

    suspend fun deleteAllBookmark() {
        bookmarkDao.deleteAllBookmark()
    }

    suspend fun delete(bookmark: Bookmark) {
        bookmarkDao.delete(bookmark)
    }

    suspend fun delete(siteUrl: String) {
        bookmarkDao.delete(siteUrl)
    }


    companion object {

        @Volatile
        private var INSTANCE: BookmarkRepo? = null

        /**
         * Only the DAO from the first call is kept. Later calls return the existing instance and
         * ignore their argument.
         */
        fun getInstance(bookmarkDao: BookmarkDao) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: BookmarkRepo(bookmarkDao).also { INSTANCE = it }
        }
    }

}
