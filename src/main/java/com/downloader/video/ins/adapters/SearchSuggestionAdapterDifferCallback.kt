/*
 * DiffUtil callback for SearchSuggestion lists. Both checks return false, so every diff treats
 * each entry as removed and reinserted, and all rows are rebound.
 */
package com.downloader.video.ins.adapters

import androidx.recyclerview.widget.DiffUtil
import com.downloader.video.ins.models.SearchSuggestion

class SearchSuggestionAdapterDifferCallback: DiffUtil.ItemCallback<SearchSuggestion>(){
    override fun areItemsTheSame(oldItem: SearchSuggestion, newItem: SearchSuggestion): Boolean {
        return false
    }

    override fun areContentsTheSame(
        oldItem: SearchSuggestion,
        newItem: SearchSuggestion
    ): Boolean {
        return false
    }
}
