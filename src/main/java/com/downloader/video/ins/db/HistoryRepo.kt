/*
 * Passes history reads and writes straight through to HistoryDao and is kept as one process-wide
 * instance created by getInstance.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData

class HistoryRepo private constructor(private val historyDao: HistoryDao) {

    fun getHistory(): LiveData<List<History>> {
        return historyDao.getHistory()
    }

    suspend fun insert(history: History) {
        historyDao.insert(history)
    }

    suspend fun deleteFullHistory() {
        historyDao.deleteFullHistory()
    }

    suspend fun delete(history: History) {
        historyDao.delete(history)
    }

    companion object {

        @Volatile
        private var INSTANCE: HistoryRepo? = null

        /**
         * Double-checked locking: the volatile field skips the lock once it is set, and later
         * calls ignore their historyDao argument.
         */
        fun getInstance(historyDao: HistoryDao) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: HistoryRepo(historyDao).also { INSTANCE = it }
        }
    }

}
