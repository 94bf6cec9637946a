/*
 * Gives the screen the downloads list read once from the repository, and deletes an entry in a
 * coroutine that is cancelled when the view model is cleared.
 */
package com.downloader.video.ins.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.downloader.video.ins.db.Downloads
import com.downloader.video.ins.db.DownloadsRepo
import kotlinx.coroutines.launch

class DownloadsViewModel(private val downloadsRepo: DownloadsRepo) : ViewModel() {

    val downloadsList = downloadsRepo.getDownloads()

    fun delete(downloads: Downloads) {
        viewModelScope.launch { downloadsRepo.delete(downloads) }
    }
}
