package com.downloader.video.ins.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * icon holds the page's favicon bytes; time is when the page was visited, in milliseconds.
 */
@Entity(tableName = "history")
class History(
        @PrimaryKey(autoGenerate = true) var id: Int?,
        var icon: ByteArray?,
        var title: String?,
        var url: String?,
        var time: Long
)
