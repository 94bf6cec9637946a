package com.downloader.video.ins.models

import com.downloader.video.ins.objects.Constants

/**
 * The user's settings, stored as JSON by SharedPrefHelper; keys missing from the stored JSON keep
 * these defaults.
 */
data class Setting(
    var isDesktopMode: Boolean = false,
    var currentEngineUrl: String = "https://www.google.com/search?q=",
    var isDownloadOverWifi: Boolean = false,
    var downloadLocation: String = Constants.DOWNLOAD_PATH,
    var languageCode: String = "en"
)
