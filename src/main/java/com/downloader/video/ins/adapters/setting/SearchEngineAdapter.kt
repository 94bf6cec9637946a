/*
 * Lists search engines as labelled rows with a check mark, each Pair holding the shown name and
 * whether it is the chosen one. The listener gets only the row position. Because bind reads the
 * flag only when a row is bound, a changed choice appears only after the list is updated and the
 * adapter notified.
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
import kotlin.Pair

class SearchEngineAdapter(
    private val mContext: Context,
    private var list: MutableList<Pair<String, Boolean>>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<SearchEngineAdapter.SearchEngineViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchEngineViewHolder {
        return SearchEngineViewHolder(
            LayoutInflater.from(mContext).inflate(
                R.layout.item_search_engine,
                null,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: SearchEngineViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    inner class SearchEngineViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(pair: Pair<String, Boolean>) {
            view.lblText.text = pair.first
            if (pair.second) view.imgChecked.beVisible() else view.imgChecked.beInvisible()

            view.setOnClickListener {
                // adapterPosition is read when the tap happens, not at bind time, so it follows
                // later moves. It is RecyclerView.NO_POSITION (-1) while the row has no current
                // position.
                onItemClickListener.onClick(adapterPosition)
            }
        }
    }
}
