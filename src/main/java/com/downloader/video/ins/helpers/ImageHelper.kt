/*
 * Lists image file paths from two sources. A media store query over external images returns the
 * path column sorted by date added, newest first. A listing of the WhatsApp status folder is
 * filtered by extension and sorted by modification time, newest first.
 */
package com.downloader.video.ins.helpers

import android.content.Context
import android.provider.MediaStore
import com.downloader.video.ins.objects.Constants
import java.io.File

/**
 * Image file paths: the device's images from the media store, newest first, and the images in
 * WhatsApp's status folder.
 */
class ImageHelper(private val context: Context) {

    fun getImages(): MutableList<String> {
        val imagePathList = mutableListOf<String>()
        // ContentResolver.query may return null; then the list stays empty, and use closes the
        // cursor after reading.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.DATA),
            null, null,
            MediaStore.MediaColumns.DATE_ADDED + " DESC"
        )?.use { while (it.moveToNext()) imagePathList.add(it.getString(0)) }
        return imagePathList
    }

    fun getStatusImage(): List<String> {
        // listFiles gives null for a missing or unreadable folder, which yields an empty list.
        return (File(Constants.WHATSAPP_STATUS_LOCATION).listFiles() ?: arrayOf())
            .filter { it.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp", "gif") }
            .sortedByDescending { it.lastModified() }
            .map { it.path }
    }
}
