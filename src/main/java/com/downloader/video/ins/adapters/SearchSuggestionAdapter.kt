/*
 * Lists search suggestions whose data lives only in an AsyncListDiffer, so new lists are compared
 * row by row before the view is updated. Callers submit lists through the public differ, and
 * binding and the item count both read its current list. Tap and write actions go to two optional
 * lambdas that can be set at any time after construction.
 */
package com.downloader.video.ins.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.models.SearchSuggestion

import kotlinx.android.synthetic.main.item_search_suggestion.view.*

/**
 * Rows show the icon, title and url of a suggestion. A row click and the arrow ("write into the
 * bar") go to their own listeners.
 */
class SearchSuggestionAdapter(private val context: Context) :
        RecyclerView.Adapter<SearchSuggestionAdapter.SuggestionViewHolder>() {

    // Public so callers submit lists through it; SearchSuggestionAdapterDifferCallback decides
    // which rows count as the same or changed, so only those rows are updated.
    val differ = AsyncListDiffer(this, SearchSuggestionAdapterDifferCallback())

    // Both are null until set and are invoked with ?., so a tap before registration does nothing.
    private var onItemClickListener: ((SearchSuggestion) -> Unit)? = null
    private var onItemWriteListener: ((SearchSuggestion) -> Unit)? = null

    fun setOnItemClickListener(listener: (SearchSuggestion) -> Unit) {
        onItemClickListener = listener
    }

    fun setOnItemWriteListener(listener: (SearchSuggestion) -> Unit) {
        onItemWriteListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        return SuggestionViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_search_suggestion, parent, false))
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        // currentList is the list the differ last applied; getItemCount reads the same list, so
        // the position and the count stay consistent.
        holder.bind(differ.currentList[position])
    }

    override fun getItemCount() = differ.currentList.size

    inner class SuggestionViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(suggestion: SearchSuggestion) {
            view.lblSuggestionTitle.text = suggestion.title
            view.lblSuggestionUrl.text = suggestion.url
            // A missing icon shows the search icon
            Glide.with(context).load(suggestion.icon).placeholder(R.drawable.ic_search).into(view.imgSuggestionIcon)
            view.setOnClickListener { onItemClickListener?.invoke(suggestion) }
            view.imgSuggestionWrite.setOnClickListener { onItemWriteListener?.invoke(suggestion) }
        }
    }
}
