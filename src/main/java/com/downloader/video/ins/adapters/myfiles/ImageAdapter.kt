/*
 * Shows downloaded images in a RecyclerView where each entry equal to the marker "here_is_ad"
 * becomes a native ad row and every other entry is a file path loaded with Glide. The view type is
 * chosen per entry, so ad slots stay wherever the caller placed them. submitList replaces the
 * whole list and redraws every row. A tap gives the listener the list without ads and the tapped
 * path's index in that list. A long press gives the adapter position, which still counts ad rows.
 */
package com.downloader.video.ins.adapters.myfiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.NativeAd
import com.downloader.video.ins.application.GlideApp
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File

class ImageAdapter(private val mContext: Context, val myFilesActionListener: MyFilesActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A single NativeAd, created with the adapter, is shared by all ad rows.
     */
    private var nativeAd: NativeAd = NativeAd(mContext)
    /**
     * These view type codes are returned by getItemViewType and compared in onCreateViewHolder.
     */
    private var adViewHolder = 0
    private var contentViewHolder = 1

    /**
     * Holds both file paths and ad markers. submitList assigns the caller's list to this field.
     */
    var currentList: MutableList<String> = mutableListOf()

    inner class ImageAdViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            //bind data and listeners
            nativeAd.loadPrimaryAd(view as RelativeLayout)
        }
    }

    inner class ImageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        private var imagePath: String? = null

        fun bind(imagePath: String) {
            this.imagePath = imagePath
            val file = File(imagePath)

            GlideApp.with(mContext)
                .load(file)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(view.findViewById<RoundedImageView>(R.id.imgPhotos))

            view.findViewById<RoundedImageView>(R.id.imgPhotos).setOnLongClickListener {
                // adapterPosition counts ad rows, so it can differ from the index that a tap
                // reports.
                myFilesActionListener.onMoreClick(adapterPosition, imagePath)
                true
            }

            view.findViewById<RoundedImageView>(R.id.imgPhotos).setOnClickListener {
                // Copies the list and drops the ad markers so the receiver sees only paths. For
                // example, [a, here_is_ad, b] becomes [a, b], and tapping b reports index 1 rather
                // than 2.
                val currentFilteredList: MutableList<String> = mutableListOf()
                currentFilteredList.addAll(currentList)
                currentFilteredList.removeAll(currentList.filter { it == "here_is_ad" })
                // If the same path appears more than once, indexOf returns the first match.
                myFilesActionListener.onClick(
                    imagePath,
                    currentFilteredList,
                    (currentFilteredList.indexOf(imagePath))
                )
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewHolder) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false)
            ImageAdViewHolder(view)
        } else {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_images, parent, false)
            ImageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is recomputed from the entry, so each cast matches the holder that
        // onCreateViewHolder built for that type.
        if (getItemViewType(position) == adViewHolder) {
            (holder as ImageAdViewHolder).bind()
        } else {
            (holder as ImageViewHolder).bind(currentList[position])
        }
    }


    override fun getItemCount(): Int {
        return currentList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (currentList[position] == "here_is_ad") adViewHolder
        else contentViewHolder
    }

    fun submitList(newList: MutableList<String>){
        currentList = newList
        // Refreshes everything without diffing, so every row binds again and ad rows call
        // loadPrimaryAd again.
        notifyDataSetChanged()
    }

}
