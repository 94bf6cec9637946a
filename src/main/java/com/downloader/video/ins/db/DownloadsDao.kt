/*
 * Room access to the downloads table: all rows as LiveData, insert that replaces a row with the
 * same id, and delete by row or by file location.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DownloadsDao {

    @Query("SELECT * FROM downloads")
    fun getDownloads(): LiveData<List<Downloads>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(downloads: Downloads)

   /**
    * Removes every row stored at that exact location, so duplicate entries for one file all go at
    * once.
    */
   @Query("DELETE FROM downloads where downloadLocation == :downloadLocation")
    suspend fun deleteDownload(downloadLocation: String)

    @Delete
    suspend fun delete(downloads: Downloads)

}
