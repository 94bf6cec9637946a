package com.downloader.video.ins.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TabsDao {

    @Query("SELECT * FROM tabs")
    fun getAllTabs(): LiveData<List<Tabs>>

    @Query("SELECT * FROM tabs WHERE isPrivate == :isPrivate")
    fun getTabs(isPrivate: Boolean): LiveData<List<Tabs>>

    /**
     * A tab with an existing id replaces the stored row, so this also saves changes to a tab.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tabs: Tabs)

    @Delete
    suspend fun delete(tabs: Tabs)
}
