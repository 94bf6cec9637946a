/*
 * Forwards private-folder queries and changes to PrivateFolderDao unchanged; one shared instance
 * is made lazily by getInstance.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData

class PrivateFolderRepo private constructor(private val privateFolderDao: PrivateFolderDao) {

    fun getPrivateFolder(isVideo: Boolean): LiveData<List<PrivateFolder>> {
        return privateFolderDao.getPrivateFolder(isVideo)
    }

    suspend fun insert(privateFolder: PrivateFolder) {
        privateFolderDao.insert(privateFolder)
    }

    suspend fun delete(privateFolder: PrivateFolder) {
        privateFolderDao.delete(privateFolder)
    }

    companion object {

        @Volatile
        private var INSTANCE: PrivateFolderRepo? = null

        /**
         * Only the first call's dao is kept; the lock plus the second null check stops two threads
         * from each creating an instance.
         */
        fun getInstance(privateFolderDao: PrivateFolderDao) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: PrivateFolderRepo(privateFolderDao).also { INSTANCE = it }
        }
    }

}
