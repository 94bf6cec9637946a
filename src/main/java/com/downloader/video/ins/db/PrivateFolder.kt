package com.downloader.video.ins.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * storeTo is the file's path inside the private folder, getFrom the path it was moved from.
 * isVideo puts the row on the videos page, otherwise on the images page. Rows with isAd are only
 * list placeholders for a native ad and are never stored.
 */
@Entity(tableName = "private_folder")
class PrivateFolder(
        @PrimaryKey(autoGenerate = true) var id: Int?,
        var storeTo: String?,
        var getFrom: String?,
        var isVideo: Boolean,
        var isAd: Boolean = false
)
