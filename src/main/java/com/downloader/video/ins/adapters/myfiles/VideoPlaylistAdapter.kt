/*
 * Shows video files for the playlist page from a list of path strings, with the literal
 * "here_is_ad" marking native ad rows. File rows get a thumbnail from the given Glide
 * RequestManager along with the file name and size on disk. Tap, long-press and more-button
 * handling go to listener objects built on each bind, and submitList replaces the whole list and
 * redraws it.
 */
package com.downloader.video.ins.adapters.myfiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.NativeAd
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.item_playlist_video.view.*
import java.io.File

/**
 * Video rows for the playlist page; "here_is_ad" entries are native ad rows.
 */
class VideoPlaylistAdapter(
    private val mContext: Context,
    val myFilesActionListener: MyFilesActionListener,
    private val requestManager: RequestManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One NativeAd instance serves every ad row.
     */
    private val nativeAd = NativeAd(mContext)
    private val adViewHolder = 0
    private val contentViewHolder = 1

    /**
     * Public and assignable directly; assigning it skips the notifyDataSetChanged that submitList
     * performs.
     */
    var currentList: List<String> = listOf()

    inner class VideoAdViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class VideoPlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Lets code that holds only the view holder reach this adapter.
        val adapter: VideoPlaylistAdapter get() = this@VideoPlaylistAdapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewHolder) {
            VideoAdViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false))
        } else {
            VideoPlaylistViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_playlist_video, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VideoPlaylistViewHolder) {
            val videoPath = currentList[position]
            val file = File(videoPath)
            // The RequestManager comes from the caller, so its lifecycle controls these loads;
            // asBitmap decodes a still image of the file, cropped to fill the view.
            requestManager.asBitmap().load(file).centerCrop().into(holder.itemView.imgVideo)
            holder.itemView.lblVideoTitle.text = file.name
            holder.itemView.lblVideoSize.text = file.length().getReadableSize()
            // Three listener objects are created per bind with the current path; the long-press
            // and more-button ones also receive the File.
            holder.itemView.setOnClickListener(VideoPlaylistViewHolderListClickListener(holder, videoPath))
            holder.itemView.setOnLongClickListener(VideoPlaylistViewHolderMoreLongClickListener(file, holder, videoPath))
            holder.itemView.imgVideoMore.setOnClickListener(VideoPlaylistViewHolderMoreClickListener(file, holder, videoPath))
        } else {
            // Ad rows find relAdContainer inside the inflated ad layout rather than casting its
            // root.
            nativeAd.loadPrimaryAd(holder.itemView.findViewById<RelativeLayout>(R.id.relAdContainer))
        }
    }

    override fun getItemCount(): Int = currentList.size

    /**
     * Matched by string equality; for ["v.mp4", "here_is_ad", "w.mp4"] the types are 1, 0, 1.
     */
    override fun getItemViewType(position: Int): Int =
        if (currentList[position] == "here_is_ad") adViewHolder else contentViewHolder

    fun submitList(newList: List<String>) {
        // The reference is replaced and every row rebinds, with no diffing.
        currentList = newList
        notifyDataSetChanged()
    }
}
