/*
 * Room queries for the bookmark table. getBookMark returns LiveData that re-emits the whole list
 * after every change. The suspend writes must be called from a coroutine.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BookmarkDao {

    @Query("SELECT * FROM bookmark")
    fun getBookMark(): LiveData<List<Bookmark>>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bookmark: Bookmark)

    @Query("DELETE FROM bookmark")
    suspend fun deleteAllBookmark()

    @Delete
    suspend fun delete(bookmark: Bookmark)

    /**
     * Deletes every bookmark whose siteUrl matches exactly; no match deletes nothing.
     */
    @Query("DELETE FROM bookmark WHERE siteUrl == :siteUrl")
    suspend fun delete(siteUrl: String)
}
