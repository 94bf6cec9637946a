package com.downloader.video.ins.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id lets Room generate the key on insert; image is the path of the tab's screenshot and
 * lastPage the URL it shows (null for the home screen).
 */
@Entity(tableName = "tabs")
class Tabs(
        @PrimaryKey(autoGenerate = true) var id: Int?,
        var title: String?,
        var image: String?,
        var lastPage: String?,
        var isPrivate: Boolean
)
