package com.downloader.video.ins

import com.downloader.Pump

/**
 * A new process for the app's singletons: Robolectric keeps static fields between tests, while
 * each test gets a new Application and new files. Each test calls this before it starts the app.
 */
fun resetAppState() {
    listOf(
        "db.AppDatabase", "db.TabsRepo", "db.HistoryRepo", "db.BookmarkRepo", "db.DownloadsRepo",
        "db.PrivateFolderRepo", "helpers.PumpHelper", "ads.AdManger",
        "helpers.searchSuggestionHelper.SearchSuggestionHelper"
    ).forEach { name ->
        Class.forName("com.downloader.video.ins.$name").declaredFields
            .filter { it.name.equals("instance", ignoreCase = true) }
            .forEach { it.isAccessible = true; it.set(null, null) }
    }
    Pump.getDownloadingList().forEach { Pump.deleteByIdButNotFile(it.id) }
}
