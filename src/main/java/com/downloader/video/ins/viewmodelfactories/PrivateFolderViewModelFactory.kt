/*
 * Gives each PrivateFolderViewModel it creates the PrivateFolderRepo passed in; modelClass is
 * ignored, so the unchecked cast holds only when PrivateFolderViewModel is the requested class.
 */
package com.downloader.video.ins.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.ins.db.PrivateFolderRepo
import com.downloader.video.ins.viewmodels.PrivateFolderViewModel

class PrivateFolderViewModelFactory(private val privateFolderRepo: PrivateFolderRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PrivateFolderViewModel(privateFolderRepo) as T
    }
}
