/*
 * Shows audio files from a list of path strings, where the literal "here_is_ad" marks a native ad
 * row. File rows show the file's name and its size on disk. Tap and more-button handling go to
 * listener objects built on every bind with the holder and the path, and submitList replaces the
 * whole list.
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
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.item_music.view.*
import java.io.File

/**
 * Song rows; "here_is_ad" entries are native ad rows.
 */
class MusicAdapter(private val mContext: Context, val myFilesActionListener: MyFilesActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One NativeAd is shared by every ad row.
     */
    private val nativeAd = NativeAd(mContext)
    private val adViewHolder = 0
    private val contentViewHolder = 1

    /**
     * Public and assignable directly, but only submitList also calls notifyDataSetChanged.
     */
    var currentList: MutableList<String> = mutableListOf()

    inner class MusicAdViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class MusicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Exposes the enclosing adapter to code that holds only this view holder.
        val adapter: MusicAdapter get() = this@MusicAdapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewHolder) {
            MusicAdViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false))
        } else {
            MusicViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_music, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MusicViewHolder) {
            val musicPath = currentList[position]
            val file = File(musicPath)
            holder.itemView.lblMusicTitle.text = file.name
            holder.itemView.lblMusicSize.text = file.length().getReadableSize()
            // New listener objects are built on each bind with the current path, so a recycled row
            // never keeps an earlier file's path.
            holder.itemView.setOnClickListener(MusicViewHolderListClickListener(holder, musicPath))
            holder.itemView.imgMusicMore.setOnClickListener(MusicViewHolderMoreClickListener(holder, musicPath))
        } else {
            // Ad rows look up relAdContainer inside the inflated ad layout instead of casting its
            // root.
            nativeAd.loadPrimaryAd(holder.itemView.findViewById<RelativeLayout>(R.id.relAdContainer))
        }
    }

    override fun getItemCount(): Int = currentList.size

    /**
     * A plain string comparison: for ["a.mp3", "here_is_ad"] the types are 1 then 0.
     */
    override fun getItemViewType(position: Int): Int =
        if (currentList[position] == "here_is_ad") adViewHolder else contentViewHolder

    fun submitList(newList: MutableList<String>) {
        currentList = newList
        notifyDataSetChanged()
    }
}
