/*
 * Thin pass-through from callers to TabsDao, with one shared instance created on the first
 * getInstance call.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData

class TabsRepo private constructor(private val tabsDao: TabsDao) {

    fun getAllTabs(): LiveData<List<Tabs>> {
        return tabsDao.getAllTabs()
    }

    /**
     * Returns only the private tabs or only the normal ones; getAllTabs returns both together.
     */
    fun getTabs(isPrivate: Boolean): LiveData<List<Tabs>> {
        return tabsDao.getTabs(isPrivate)
    }

    suspend fun insert(tabs: Tabs) {
        tabsDao.insert(tabs)
    }

    suspend fun delete(tabs: Tabs) {
        tabsDao.delete(tabs)
    }

    companion object {

        @Volatile
        private var INSTANCE: TabsRepo? = null

        fun getInstance(tabsDao: TabsDao) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: TabsRepo(tabsDao).also { INSTANCE = it }
        }
    }

}
