package com.downloader.video.ins.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryDao {

    /**
     * Re-emits the full, unordered list after every change to the history table.
     */
    @Query("SELECT * FROM history")
    fun getHistory(): LiveData<List<History>>

    /**
     * An entry with an existing primary key replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: History)

    /**
     * The latest entry of each url whose title or url matches the LIKE pattern, newest first, at
     * most 10.
     */
    @Query("SELECT * FROM history WHERE id IN (SELECT MAX(id) FROM history WHERE title LIKE :pattern OR url LIKE :pattern GROUP BY url) ORDER BY time DESC LIMIT 10")
    suspend fun search(pattern: String): List<History>

    @Query("DELETE FROM history")
    suspend fun deleteFullHistory()

    @Delete
    suspend fun delete(history: History)
}
