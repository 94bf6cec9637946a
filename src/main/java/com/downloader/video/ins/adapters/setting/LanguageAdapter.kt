/*
 * Shows a list of languages in a RecyclerView, one row per Triple, using the same row layout as
 * the search-engine list. Rows only display data and pass taps on by position to
 * OnItemClickListener. The adapter never changes the list, so a new selection must be written into
 * the list and the adapter notified before the rows show it.
 */
package com.downloader.video.ins.adapters.setting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.beInvisible
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.interfaces.OnItemClickListener
import kotlinx.android.synthetic.main.item_search_engine.view.*
import kotlin.Triple

class LanguageAdapter(
    private val mContext: Context,
    private val list: MutableList<Triple<String, String, Boolean>>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        return LanguageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_search_engine, null, false))
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    inner class LanguageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(languageTriple: Triple<String, String, Boolean>) {

            view.lblText.text = languageTriple.second

            // The third element picks the check mark: beVisible when true, beInvisible otherwise.
            // Both branches are needed because a recycled row may keep the previous item's state.
            if (languageTriple.third) view.imgChecked.beVisible() else view.imgChecked.beInvisible()

            view.setOnClickListener {
                onItemClickListener.onClick(adapterPosition)
            }

        }
    }
}
