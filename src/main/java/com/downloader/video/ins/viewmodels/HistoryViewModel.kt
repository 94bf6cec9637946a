/*
 * Wraps HistoryRepo for the screen: historyList is read once when the view model is built. insert,
 * delete and deleteFullHistory each launch one repository call on viewModelScope without waiting
 * for it.
 */
package com.downloader.video.ins.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.downloader.video.ins.db.History
import com.downloader.video.ins.db.HistoryRepo
import kotlinx.coroutines.launch

class HistoryViewModel(private val historyRepo: HistoryRepo) : ViewModel() {

    val historyList = historyRepo.getHistory()

    fun insert(history: History) {
        viewModelScope.launch { historyRepo.insert(history) }
    }

    fun delete(history: History) {
        viewModelScope.launch { historyRepo.delete(history) }
    }

    fun deleteFullHistory() {
        viewModelScope.launch { historyRepo.deleteFullHistory() }
    }
}
