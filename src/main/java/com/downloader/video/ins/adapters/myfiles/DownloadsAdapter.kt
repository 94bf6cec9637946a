/*
 * Lists downloaded files from a list the caller owns, showing each isAd entry as a native ad row
 * and each other entry as a row built from the file at its downloadLocation. Selection state lives
 * here: the selected items, the long-pressed row and the all-selected flag are public for the
 * screen to read and reset. The adapter only reads isSelectionMode, so check boxes appear once
 * outside code sets it and rebinds the rows. Outside selection, taps, long presses and the more
 * button are forwarded to MyFilesActionListener.
 */
package com.downloader.video.ins.adapters.myfiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.NativeAd
import com.downloader.video.ins.application.GlideApp
import com.downloader.video.ins.db.Downloads
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.item_downloads.view.*
import java.io.File

/**
 * Finished downloads; entries with isAd are shown as native ad rows. Positions reported to the
 * listener index downloadsList, ad entries included.
 */
class DownloadsAdapter(
    private val mContext: Context,
    private val downloadsList: MutableList<Downloads>,
    val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One NativeAd instance is shared by every ad row.
     */
    private val nativeAd = NativeAd(mContext)
    /**
     * View type ids, 0 for ad rows and 1 for file rows; getItemViewType and onCreateViewHolder
     * must use the same values.
     */
    private val adViewHolder = 0
    private val contentViewHolder = 1

    /**
     * Cleared here when an item is unchecked, but never set to true by this class.
     */
    var isAllSelected = false
    var isSelectionMode = false
    /**
     * Row that started selection by a long press, -1 when none.
     */
    var longPressPosition = -1
    /**
     * Membership is tested with contains and remove, so it follows whatever equality Downloads
     * defines.
     */
    val selectedDownloadList: MutableList<Downloads> = mutableListOf()

    inner class AdViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            nativeAd.loadPrimaryAd(view as RelativeLayout)
        }
    }

    inner class DownloadsViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(downloads: Downloads) {
            // File rows need a downloadLocation; a null one throws here while binding.
            val path = downloads.downloadLocation!!
            val file = File(path)
            view.lblDownloadsTitle.text = file.name
            // The size is read from disk on every bind; a file that no longer exists shows a
            // length of 0.
            view.lblDownloadsSize.text = file.length().getReadableSize()
            // Images and videos get a frame of the file; other types fall back to an icon.
            GlideApp.with(mContext)
                .load(file)
                .centerCrop()
                .error(if (path.contains("mp3")) R.drawable.file_music else R.drawable.file_doc)
                .into(view.imgDownloadsThumb)

            // The check box and the more button swap visibility, so in selection mode a row offers
            // only the check box.
            view.checkDownloads.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
            view.imgDownloadsMore.visibility = if (isSelectionMode) View.GONE else View.VISIBLE
            // The check state is recomputed on every bind, so a recycled row never keeps a
            // previous item's tick.
            view.checkDownloads.isChecked = selectedDownloadList.contains(downloads)

            view.setOnClickListener {
                if (isSelectionMode) {
                    // A tap toggles membership; with five items all selected, unchecking one
                    // leaves four selected and isAllSelected false, while adding an item never
                    // sets it back.
                    if (selectedDownloadList.contains(downloads)) {
                        selectedDownloadList.remove(downloads)
                        isAllSelected = false
                    } else {
                        selectedDownloadList.add(downloads)
                    }
                    // Only this row is redrawn, and the listener then reads the new selection.
                    notifyItemChanged(adapterPosition)
                    myFilesActionListener.onSelectionChange()
                } else {
                    // Passes this path, the downloadLocation of every entry that has one, and the
                    // row's adapter position.
                    myFilesActionListener.onClick(
                        path,
                        downloadsList.mapNotNull { it.downloadLocation },
                        adapterPosition
                    )
                }
            }
            view.setOnLongClickListener {
                if (!isSelectionMode) {
                    // The long-pressed row is remembered and preselected before the listener is
                    // told; in selection mode a long press does nothing.
                    longPressPosition = adapterPosition
                    selectedDownloadList.add(downloads)
                    myFilesActionListener.onLongPress()
                }
                // Returning true consumes the long press, so no click follows it.
                true
            }
            view.imgDownloadsMore.setOnClickListener {
                myFilesActionListener.onMoreClick(adapterPosition, path)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (downloadsList[position].isAd) adViewHolder else contentViewHolder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewHolder) {
            AdViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false))
        } else {
            DownloadsViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_downloads, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class, not the view type, picks the branch; every other holder is cast to
        // AdViewHolder.
        if (holder is DownloadsViewHolder) {
            holder.bind(downloadsList[position])
        } else {
            (holder as AdViewHolder).bind()
        }
    }

    override fun getItemCount(): Int {
        return downloadsList.size
    }
}
