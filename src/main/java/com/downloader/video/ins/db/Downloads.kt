/*
 * Room entity for one row of the downloads table. id stays null until Room generates it on insert.
 * The class is Serializable so a row can travel in an Intent extra or a Bundle.
 */
package com.downloader.video.ins.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "downloads")
class Downloads (
        @PrimaryKey(autoGenerate = true) var id: Int?,
        var downloadFrom: String?,
        var downloadLocation: String?,
        var videoTitle: String?,
        var downloadId: String?,
        var downloadUrl: String?,
        var isAd: Boolean = false
): Serializable
