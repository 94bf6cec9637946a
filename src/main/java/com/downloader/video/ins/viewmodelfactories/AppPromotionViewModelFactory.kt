/*
 * Builds a new AppPromotionViewModel with no arguments, whatever modelClass asks for, so callers
 * must request that class.
 */
package com.downloader.video.ins.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.ins.viewmodels.AppPromotionViewModel

class AppPromotionViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AppPromotionViewModel() as T
    }
}
