/*
 * Lists Tabs records held by an AsyncListDiffer, showing each title and optional image. Close taps
 * and row taps go to TabActionListener with the current position and the bound item. New lists are
 * submitted through differ, and getItemCount and onBindViewHolder read its currentList. The row
 * whose id equals the current tab id from SharedPrefHelper gets the selected background. That id
 * is read again on every bind, so a change shows only after rows are rebound.
 */
package com.downloader.video.ins.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.downloader.video.`in`.R
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.TabActionListener
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File

class TabAdapter(
    private val mContext: Context,
    val onTabActionListener: TabActionListener
) :
    RecyclerView.Adapter<TabAdapter.TabViewHolder>() {

    /**
     * Returning false from both checks means no old row matches a new one, so each submitted list
     * removes and reinserts every row instead of animating moves or changes.
     */
    private val differCallback = object : DiffUtil.ItemCallback<Tabs>() {
        override fun areItemsTheSame(oldItem: Tabs, newItem: Tabs): Boolean {
            return false
        }

        override fun areContentsTheSame(oldItem: Tabs, newItem: Tabs): Boolean {
            return false
        }
    }

    /**
     * The diff runs off the main thread and currentList is swapped on the main thread. Changes
     * must go through submitList, because currentList is read-only.
     */
    val differ = AsyncListDiffer(this, differCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        return TabViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_tabs, null, false)
        )
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        holder.bind(differ.currentList[position])
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class TabViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(
            tabs: Tabs
        ) {
            view.findViewById<TextView>(R.id.lblTabName).text = tabs.title
            view.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
                // The position is read at click time, while tabs is the item captured at bind, so
                // both refer to the row as currently shown.
                onTabActionListener.onRemove(adapterPosition, tabs)
            }
            val image = tabs.image
            // The load skips both memory and disk caches, so every bind reads the file from
            // storage again and a file rewritten in place shows its new content.
            if (image != null) {
                Glide.with(mContext).load(File(image)).apply(
                    RequestOptions.skipMemoryCacheOf(true)
                ).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(view.findViewById<RoundedImageView>(R.id.imgTabs))
            }
            view.setOnClickListener {
                onTabActionListener.onClick(adapterPosition, tabs)
            }
            val id = tabs.id
            // A new SharedPrefHelper is made on each bind. A tab with a null id never gets the
            // selected background.
            val currentTabId = SharedPrefHelper(mContext).currentTabId
            if (id != null && id == currentTabId) {
                view.findViewById<RelativeLayout>(R.id.relTabMain).background =
                    ContextCompat.getDrawable(mContext, R.drawable.selected_tab)
            } else {
                view.findViewById<RelativeLayout>(R.id.relTabMain).background =
                    ContextCompat.getDrawable(mContext, R.drawable.unselected_tab)
            }
        }

    }

}
