/*
 * Shows browsing history entries as rows with a title, url and icon, and passes every action to
 * the HistoryItemListener without touching the data itself. submitList replaces the whole list and
 * redraws it. Click handlers are set again on every bind and capture the entry being bound, so a
 * recycled row never acts on an earlier entry.
 */
package com.downloader.video.ins.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.db.History
import com.downloader.video.ins.interfaces.HistoryItemListener
import kotlinx.android.synthetic.main.item_history.view.*

/**
 * A row click opens the entry in a new tab; the more button offers delete, copy link and share.
 */
class HistoryAdapter(
    private val mContext: Context,
    private val historyItemListener: HistoryItemListener
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    // Empty until the first submitList, so the list starts with no rows.
    private var list: List<History> = listOf()

    fun submitList(newList: List<History>) {
        // The reference is replaced and all rows rebind; a change to one entry still redraws
        // everything.
        list = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        return HistoryViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_history, parent, false)
        )
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    inner class HistoryViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(history: History) {
            view.lblTitle.text = history.title
            view.lblUrl.text = history.url
            // The icon request runs asynchronously into imgIcon and is started again on each
            // rebind of the row.
            Glide.with(mContext).load(history.icon).into(view.imgIcon)
            view.setOnClickListener { historyItemListener.onNewTab(history) }
            view.lblMore.setOnClickListener {
                // The popup is created per tap and anchored to the more button; it keeps no state
                // between taps.
                val popup = PopupMenu(mContext, view.lblMore)
                popup.menuInflater.inflate(R.menu.menu_history_item, popup.menu)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.action_delete_history -> historyItemListener.onDelete(history)
                        R.id.action_copy_link -> historyItemListener.onCopyLink(history)
                        R.id.action_share -> historyItemListener.onShare(history)
                    }
                    // The click counts as handled for every item, even one whose id has no branch
                    // above.
                    true
                }
                popup.show()
            }
        }
    }
}
