/*
 * Gives each TabsViewModel it creates the TabsRepo passed in; modelClass is ignored, so the
 * unchecked cast holds only for TabsViewModel.
 */
package com.downloader.video.ins.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.ins.db.TabsRepo
import com.downloader.video.ins.viewmodels.TabsViewModel

class TabsViewModelFactory(private val tabsRepo: TabsRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TabsViewModel(tabsRepo) as T
    }
}
