/*
 * Shows saved bookmarks as rows with a title, site url and icon, and hands every user action to
 * the BookmarkItemListener instead of acting on the data itself. The list is replaced whole
 * through submitList and read by position when binding. Each bind installs fresh click listeners
 * that capture that row's bookmark, so a recycled row always reports the bookmark it currently
 * shows.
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
import com.downloader.video.ins.db.Bookmark
import com.downloader.video.ins.interfaces.BookmarkItemListener
import kotlinx.android.synthetic.main.item_bookmark.view.*

/**
 * A row click opens the bookmark in a new tab; the more button offers edit, delete, copy link and
 * share.
 */
class BookmarkAdapter(
    private val mContext: Context,
    private val bookmarkItemListener: BookmarkItemListener
) : RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>() {

    // Starts empty, so no rows appear until submitList is first called.
    private var list: List<Bookmark> = listOf()

    fun submitList(newList: List<Bookmark>) {
        // The reference is swapped and every row is redrawn, with no diffing, so changing one
        // bookmark rebinds them all.
        list = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        return BookmarkViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_bookmark, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    inner class BookmarkViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(bookmark: Bookmark) {
            view.lblTitle.text = bookmark.title
            view.lblUrl.text = bookmark.siteUrl
            // The icon loads asynchronously; a rebind of a recycled row starts a new load into the
            // same view.
            Glide.with(mContext).load(bookmark.icon).into(view.imgIcon)
            view.setOnClickListener { bookmarkItemListener.onNewTab(bookmark) }
            view.lblMore.setOnClickListener {
                // A new popup is built on each tap, anchored to the more button, so nothing is
                // kept between taps.
                val popup = PopupMenu(mContext, view.lblMore)
                popup.menuInflater.inflate(R.menu.menu_bookmark_item, popup.menu)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.action_edit_bookmark -> bookmarkItemListener.editBookmark(bookmark)
                        R.id.action_delete_bookmark -> bookmarkItemListener.onDelete(bookmark)
                        R.id.action_copy_link -> bookmarkItemListener.onCopyLink(bookmark)
                        R.id.action_share -> bookmarkItemListener.onShare(bookmark)
                    }
                    // True marks every menu click as handled, including an id that matches none of
                    // the branches.
                    true
                }
                popup.show()
            }
        }
    }
}
