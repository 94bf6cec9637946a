/*
 * Process-wide singleton around DownloadsDao that forwards each call unchanged, so every screen
 * shares one repository and one source of download LiveData.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData

class DownloadsRepo private constructor(private val downloadsDao: DownloadsDao) {

    fun getDownloads(): LiveData<List<Downloads>> {
        return downloadsDao.getDownloads()
    }

    suspend fun insertDownload(downloads: Downloads) {
        downloadsDao.insertDownload(downloads)
    }

    suspend fun deleteDownload(downloadLocation: String) {
        downloadsDao.deleteDownload(downloadLocation)
    }

    suspend fun delete(downloads: Downloads) {
        downloadsDao.delete(downloads)
    }

    companion object {

        @Volatile
        private var INSTANCE: DownloadsRepo? = null

        /**
         * Only the DAO from the first call is kept. Later calls return the existing instance and
         * ignore their argument.
         */
        fun getInstance(downloadsDao: DownloadsDao) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: DownloadsRepo(downloadsDao).also { INSTANCE = it }
        }
    }

}
