/*
 * Room access to the private_folder table; reads are split by the isVideo flag and come back as
 * LiveData that updates when the table changes.
 */
package com.downloader.video.ins.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrivateFolderDao {

    @Query("SELECT * FROM private_folder WHERE isVideo == :isVideo")
    fun getPrivateFolder(isVideo: Boolean): LiveData<List<PrivateFolder>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(privateFolder: PrivateFolder)

    @Delete
    suspend fun delete(privateFolder: PrivateFolder)
}
