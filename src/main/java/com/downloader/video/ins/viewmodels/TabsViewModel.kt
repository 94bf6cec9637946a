/*
 * Holds the tab lists from TabsRepo (all tabs, getTabs(false) and getTabs(true)) plus a currentTab
 * value that the screen sets. Tab writes go through the repository on viewModelScope.
 */
package com.downloader.video.ins.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.db.TabsRepo
import kotlinx.coroutines.launch

class TabsViewModel(private val tabsRepo: TabsRepo) : ViewModel() {

    val allTabs = tabsRepo.getAllTabs()
    val tabs = tabsRepo.getTabs(false)
    val privateTabs = tabsRepo.getTabs(true)
    val currentTab = MutableLiveData<Tabs>()

    /**
     * Inserts a new tab, or saves the changes of a tab that already has an id.
     */
    fun insertTab(tab: Tabs) {
        viewModelScope.launch { tabsRepo.insert(tab) }
    }

    /**
     * Builds a tab titled "Homepage" that differs from insertPrivateTab's only in its last
     * argument, false against true.
     */
    fun insertTab() {
        insertTab(Tabs(null, "Homepage", null, null, false))
    }

    fun insertPrivateTab() {
        insertTab(Tabs(null, "Homepage", null, null, true))
    }

    /**
     * A null tab is ignored.
     */
    fun removeTab(tab: Tabs?) {
        tab?.let { viewModelScope.launch { tabsRepo.delete(it) } }
    }
}
