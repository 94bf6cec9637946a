/*
 * Gives each DownloadsViewModel it creates the DownloadsRepo passed in, ignoring modelClass, so
 * the unchecked cast holds only when DownloadsViewModel is requested.
 */
package com.downloader.video.ins.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.ins.db.DownloadsRepo
import com.downloader.video.ins.viewmodels.DownloadsViewModel

class DownloadsViewModelFactory(private val downloadsRepo: DownloadsRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DownloadsViewModel(downloadsRepo) as T
    }
}
