/*
 * Gives each HistoryViewModel it creates the HistoryRepo passed in; modelClass is ignored, so the
 * unchecked cast holds only for HistoryViewModel requests.
 */
package com.downloader.video.ins.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.ins.db.HistoryRepo
import com.downloader.video.ins.viewmodels.HistoryViewModel

class HistoryViewModelFactory(private val historyRepo: HistoryRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return HistoryViewModel(historyRepo) as T
    }
}
