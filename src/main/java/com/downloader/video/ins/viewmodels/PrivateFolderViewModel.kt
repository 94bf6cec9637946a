/*
 * Splits the private folder into two lists, both fetched once at construction: privateVideos asks
 * the repository with true, privateImages with false. Inserts and deletes run as coroutines that
 * are cancelled with the view model.
 */
package com.downloader.video.ins.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.db.PrivateFolderRepo
import kotlinx.coroutines.launch

class PrivateFolderViewModel(private val privateFolderRepo: PrivateFolderRepo) : ViewModel() {

    val privateVideos = privateFolderRepo.getPrivateFolder(true)
    val privateImages = privateFolderRepo.getPrivateFolder(false)

    fun insert(privateFolder: PrivateFolder) {
        viewModelScope.launch { privateFolderRepo.insert(privateFolder) }
    }

    fun delete(privateFolder: PrivateFolder) {
        viewModelScope.launch { privateFolderRepo.delete(privateFolder) }
    }
}
