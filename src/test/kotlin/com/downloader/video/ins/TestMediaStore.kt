/*
 * Stands in for the platform media store: each query walks external storage and returns media
 * files of the requested kind as a cursor, newest first. A delete removes the file named in its
 * first selection argument. `register` installs the provider under the media authority.
 */
package com.downloader.video.ins

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The host's media store for tests and runs (Robolectric has none): it indexes the files on external
 * storage, as the scanner would, skipping hidden folders; a row deleted by its _data deletes the file.
 */
class TestMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // The kind comes from the URI path: "video" is checked first, then "images", then "audio",
        // and any other path lists all three kinds.
        val kinds = when {
            "video" in uri.path!! -> VIDEO
            "images" in uri.path!! -> IMAGE
            "audio" in uri.path!! -> AUDIO
            else -> VIDEO + IMAGE + AUDIO
        }
        // `onEnter` prunes dot-named directories, such as .Statuses, but a dot-named file inside a
        // visible folder is still listed.
        val files = Environment.getExternalStorageDirectory().walk()
            .onEnter { !it.name.startsWith(".") }
            .filter { it.isFile && it.extension.lowercase() in kinds }
            .sortedByDescending { it.lastModified() }
        // With no projection, the cursor has only the _data column.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DATA)
        return MatrixCursor(columns).apply {
            // Every column other than _data is filled with the file name.
            files.forEach { file -> addRow(columns.map { if (it == MediaStore.MediaColumns.DATA) file.absolutePath else file.name }) }
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (selectionArgs?.firstOrNull()?.let { File(it).delete() } == true) 1 else 0

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        val VIDEO = listOf("mp4", "3gp", "mkv", "webm")
        val IMAGE = listOf("jpg", "jpeg", "png", "gif", "webp")
        val AUDIO = listOf("mp3", "m4a", "wav", "ogg")

        fun register() {
            Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        }
    }
}
