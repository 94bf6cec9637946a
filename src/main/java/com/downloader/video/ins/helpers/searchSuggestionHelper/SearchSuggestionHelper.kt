package com.downloader.video.ins.helpers.searchSuggestionHelper

import android.content.Context

import com.downloader.video.ins.db.AppDatabase
import com.downloader.video.ins.models.SearchSuggestion

/**
 * Suggests pages from the app's history whose title or url contains the typed text.
 */
class SearchSuggestionHelper private constructor(context: Context) {

    private val historyDao = AppDatabase.getInstance(context).historyDao()

    /**
     * The latest visit of each matching url, newest first. A page without a title uses its url as
     * title.
     */
    suspend fun getSuggestions(text: String): List<SearchSuggestion> {
        return historyDao.search("%$text%").filter { it.url != null }.map {
            SearchSuggestion(it.icon, it.url!!, it.title ?: it.url!!)
        }
    }

    companion object {
        @Volatile
        private var instance: SearchSuggestionHelper? = null

        fun getInstance(context: Context): SearchSuggestionHelper {
            return instance ?: synchronized(this) {
                instance ?: SearchSuggestionHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}
