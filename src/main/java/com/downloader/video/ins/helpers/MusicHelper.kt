/*
 * Lists the device's audio file paths by querying the media store's external audio table for the
 * path column, ordered by date added, newest first.
 */
package com.downloader.video.ins.helpers

import android.content.Context
import android.provider.MediaStore

/**
 * The device's audio file paths from the media store, newest first.
 */
class MusicHelper(private val context: Context) {

    fun getMusic(): MutableList<String> {
        val musicPathList = mutableListOf<String>()
        // A null cursor leaves the list empty.
        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA),
            null, null,
            MediaStore.MediaColumns.DATE_ADDED + " DESC"
        )?.use { while (it.moveToNext()) musicPathList.add(it.getString(0)) }
        return musicPathList
    }
}
