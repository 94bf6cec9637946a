/*
 * Room row for the bookmark table; a null id lets Room assign the key on insert.
 */
package com.downloader.video.ins.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmark")
class Bookmark(
        @PrimaryKey(autoGenerate = true) var id: Int?,
        var icon: ByteArray?,
        var title: String?,
        var siteUrl: String?
)
