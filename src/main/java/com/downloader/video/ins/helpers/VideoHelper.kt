/*
 * Lists video file paths from two sources: the media store's external videos, newest added first,
 * and the WhatsApp status folder, filtered to the listed video extensions and newest modified
 * first.
 */
package com.downloader.video.ins.helpers

import android.content.Context
import android.provider.MediaStore
import com.downloader.video.ins.objects.Constants
import java.io.File

/**
 * Video file paths: the device's videos from the media store, newest first, and the videos in
 * WhatsApp's status folder.
 */
class VideoHelper(private val context: Context) {

    fun getVideos(): MutableList<String> {
        val videoPathList = mutableListOf<String>()
        context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA),
            null, null,
            MediaStore.MediaColumns.DATE_ADDED + " DESC"
        )?.use { while (it.moveToNext()) videoPathList.add(it.getString(0)) }
        return videoPathList
    }

    fun getStatusVideo(): MutableList<String> {
        // A missing status folder gives an empty mutable list; extensions are lowercased before
        // matching, so "MP4" counts too.
        return (File(Constants.WHATSAPP_STATUS_LOCATION).listFiles() ?: arrayOf())
            .filter { it.extension.lowercase() in listOf("mp4", "3gp", "mkv", "webm") }
            .sortedByDescending { it.lastModified() }
            .map { it.path }
            .toMutableList()
    }
}
