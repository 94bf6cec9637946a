package com.downloader.video.ins.objects

import android.os.Environment
import java.util.regex.Pattern

object Constants {

    private val STORAGE_ROOT = Environment.getExternalStorageDirectory().absolutePath

    val DOWNLOAD_PATH = "$STORAGE_ROOT/VideoDownloader"
    val AUDIO_DOWNLOAD_LOCATION = "$DOWNLOAD_PATH/Audio"
    val IMAGE_DOWNLOAD_LOCATION = "$DOWNLOAD_PATH/Images"
    // The leading dot hides the folder from the media scanner, so private files stay out of
    // galleries.
    val PRIVATE_LOCATION = "$DOWNLOAD_PATH/.private"
    val WHATSAPP_STATUS_LOCATION = "$STORAGE_ROOT/WhatsApp/Media/.Statuses"

    /**
     * Input that already names a scheme: group 1 is the scheme with its separator (such as
     * "http://" or "javascript:"), group 2 the rest.
     */
    val ACCEPTED_URI_SCHEMA: Pattern = Pattern.compile(
        "(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)"
    )
}
