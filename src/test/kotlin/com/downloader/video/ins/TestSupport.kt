package com.downloader.video.ins

import androidx.core.content.FileProvider
import com.downloader.Pump
import org.robolectric.util.ReflectionHelpers

/**
 * A new process for the app's singletons: Robolectric keeps static fields between tests, while
 * each test gets a new Application and new files (FileProvider's cached roots would point at an
 * earlier test's storage). Each test calls this before it starts the app.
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
    ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())
    Pump.getDownloadingList().forEach { Pump.deleteByIdButNotFile(it.id) }
}
