/*
 * A RecyclerView adapter that lists video folders as collapsible rows, each holding a nested
 * RecyclerView of that folder's videos. Tapping a row flips its flag in expandList and rebinds it.
 * Binding looks up the folder's paths in videoFolderWithVideo, shows them ten at a time behind a
 * show-more label, and inserts ad markers at the interval given by SharedPrefHelper.
 * ChildListAdapter draws marker entries as native ads and the rest as video rows, passing taps to
 * MyFilesActionListener. expandList is read and written by adapter position, so it needs an entry
 * for every folder.
 */
package com.downloader.video.ins.adapters.myfiles

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.NativeAd
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File

/**
 * expandList is changed in place by row taps, so the caller's list sees each toggle.
 */
class VideoFolderAdapterDropDown(
    private val mContext: Context,
    private var videoFolderList: List<String>,
    private var videoFolderWithVideo: Map<String, List<String>>,
    private var expandList: MutableList<Boolean>,
    private var videoPlaylistActionListener: MyFilesActionListener
) : RecyclerView.Adapter<VideoFolderAdapterDropDown.ParentViewHolder>() {
    private val sharedPrefHelper = SharedPrefHelper(mContext)
    /**
     * Set once the adapter is attached, and used only to scroll to the last folder after it is
     * tapped.
     */
    private var mParentRecyclerView: RecyclerView? = null


    //Ad Variables
    private var handler = Handler()
    /**
     * View type codes returned by ChildListAdapter.getItemViewType: 0 for ad markers, 1 for
     * videos.
     */
    private var adViewHolder = 0
    private var contentViewHolder = 1
    /**
     * A single NativeAd instance is shared by every ad row in every folder.
     */
    private var nativeAd = NativeAd(mContext)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mParentRecyclerView = recyclerView
    }


    inner class ParentViewHolder(var view: View) : RecyclerView.ViewHolder(view)
    private inner class ChildViewHolder(var view: View) : RecyclerView.ViewHolder(view)
    private inner class ChildAdViewHolder(var view: View) : RecyclerView.ViewHolder(view)


    // Folder position -> number of chunks of ten videos already shown
    private val videoExpandedMap = mutableMapOf<Int, Int>()

    /**
     * Every folder row inflates item_video_folder, whatever the viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val view: View = LayoutInflater.from(mContext)
            .inflate(R.layout.item_video_folder, parent, false)
        val parentViewHolder = ParentViewHolder(view)

        parentViewHolder.view.setOnClickListener {
            // The position is read when the click happens, so it matches the row's current place
            // in the list.
            val position = parentViewHolder.adapterPosition
            // Resetting the counter to 0 makes the rebind show only the first chunk again.
            videoExpandedMap[position] = 0
            handleExpansion(position)
            // Only the last folder scrolls, which brings its newly opened content into view.
            handleLastPositionScroll(position)
        }
        return parentViewHolder
    }

    override fun getItemCount(): Int {
        return videoFolderList.size
    }

    override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
        setUpChildRecyclerView(holder, position)
    }

    /**
     * Replaces all three collections and rebinds every row. videoExpandedMap is not cleared, so
     * chunk counts carry over by position.
     */
    fun setValue(
        videoFolderList: List<String>,
        videoFolderWithVideo: Map<String, List<String>>,
        expandList: MutableList<Boolean>
    ) {
        this.videoFolderList = videoFolderList
        this.videoFolderWithVideo = videoFolderWithVideo
        this.expandList = expandList
        notifyDataSetChanged()
    }

    /**
     * Keeps the current expandList, so open and closed states stay tied to the same positions.
     */
    fun setValue(videoFolderList: List<String>, videoFolderWithVideo: Map<String, List<String>>) {
        this.videoFolderList = videoFolderList
        this.videoFolderWithVideo = videoFolderWithVideo
        notifyDataSetChanged()
    }

    private fun handleExpansion(position: Int) {
        reverseExpandableState(position)
        notifyItemChanged(position)
    }

    /**
     * Toggles the flag by removing it and inserting the negation at the same index.
     */
    private fun reverseExpandableState(position: Int) {
        val newValue = !(expandList[position])
        expandList.removeAt(position)
        expandList.add(position, newValue)
    }

    private fun handleLastPositionScroll(position: Int) {
        if (position == videoFolderList.lastIndex) {
            mParentRecyclerView?.smoothScrollToPosition(position)
        }
    }

    /**
     * Each bind builds a new ChildListAdapter for the nested list, with no reuse of the previous
     * one.
     */
    private fun setUpChildRecyclerView(
        holder: ParentViewHolder,
        position: Int
    ) {

        val file = File(videoFolderList[position])
        val videoList: List<String> = getVideoList(file)
        // For example, 25 videos give chunks of 10, 10 and 5, so videoListChunked.size is 3.
        val videoListChunked = videoList.chunked(10)
        val currentVideoList = arrayListOf<String>()

        // Clamps the counter to the number of chunks. For example, a counter of 3 becomes 1 if the
        // folder now has only 8 videos.
        videoExpandedMap[position] = minOf(videoExpandedMap[position] ?: 0, videoListChunked.size)

        val adapter = ChildListAdapter(arrayListOf()) { parent, viewType ->
            return@ChildListAdapter if (viewType == adViewHolder) {
                val adView = LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, null, false)
                ChildAdViewHolder(adView)
            } else {
                val childView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_playlist_video, parent, false)
                ChildViewHolder(childView)
            }
        }

        holder.view.findViewById<RecyclerView>(R.id.recyclerFolderVideo).adapter = adapter

        holder.view.findViewById<TextView>(R.id.lblFolderName)
            .text = file.name

        holder.view.findViewById<TextView>(R.id.lblFolderContains)
            .text = "(${videoList.size})"

        clickEvent(holder.view, position)

        // A counter of 0 shows the first chunk. A counter of n shows the first n chunks, which is
        // up to 10·n videos.
        if (videoExpandedMap[position] == 0) {
            currentVideoList.addAll(videoListChunked[0])
        } else {
            for (i in 0 until videoExpandedMap[position]!!) {
                currentVideoList.addAll(videoListChunked[i])
            }
        }

        // Insert an ad marker after every nativeAdCount videos
        val list = arrayListOf<String>()
        // With nativeAdCount 4 and 10 videos, markers go before indices 4 and 8, which gives 12
        // entries.
        currentVideoList.forEachIndexed { index, videoPath ->
            if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                list.add("here_is_ad")
            }

            list.add(videoPath)
        }

        adapter.submitList(list)

        // After the first bind the counter becomes 1, so the first show-more click adds the chunk
        // at index 1.
        if (videoExpandedMap[position]!! == 0) {
            videoExpandedMap[position] = videoExpandedMap[position]!! + 1
        }

        // The label appears only for an open folder with chunks left. With 25 videos the counter
        // is 1 of 3, so the label shows. With 5 videos it is 1 of 1, so the label hides.
        if (expandList[position]) {
            if (videoExpandedMap[position] == null || videoExpandedMap[position] != videoListChunked.size) {
                beVisible(holder.view.findViewById<TextView>(R.id.lblShowMore))
            } else {
                beGone(holder.view.findViewById<TextView>(R.id.lblShowMore))
            }
        } else {
            beGone(holder.view.findViewById<TextView>(R.id.lblShowMore))
        }

        holder.view.findViewById<TextView>(R.id.lblShowMore)
            .setOnClickListener {
                // Each click appends the next chunk to the list captured at bind time. With 25
                // videos the lists grow to 20 and then 25, and the counter reaches 3. The label is
                // hidden on that click.
                if (videoExpandedMap[position]!! == videoListChunked.size) {
                    // All chunks are already shown, so the click only hides the label.
                    beGone(holder.view.findViewById<TextView>(R.id.lblShowMore))
                } else {
                    beVisible(holder.view.findViewById<TextView>(R.id.lblShowMore))

                    // The counter doubles as the index of the next chunk to append.
                    currentVideoList.addAll(videoListChunked[videoExpandedMap[position]!!])

                    // The marker list is rebuilt from the full grown list, so markers keep the
                    // same spacing across chunks.
                    val list = arrayListOf<String>()
                    currentVideoList.forEachIndexed { index, videoPath ->
                        if (index % sharedPrefHelper.adSetting.data.nativeAdCount == 0 && index != 0) {
                            list.add("here_is_ad")
                        }

                        list.add(videoPath)
                    }

                    adapter.submitList(list)

                    videoExpandedMap[position] = videoExpandedMap[position]!! + 1
                    if (videoExpandedMap[position] == videoListChunked.size) beGone(holder.view.findViewById<TextView>(R.id.lblShowMore))
                }
            }
    }

    /**
     * Keeps only the map entry whose key equals the folder's path. Map keys are unique, so at most
     * one entry matches. The result is a copy of its paths, or an empty list when nothing matches.
     */
    private fun getVideoList(parentFile: File): List<String> {
        var videoList: MutableList<String> = arrayListOf()
        val videosMap: MutableMap<String, List<String>> = mutableMapOf()
        videoFolderWithVideo.forEach { (videoFolderPath, videoPaths) ->
            if (videoFolderPath == parentFile.path) {
                videosMap[videoFolderPath] = videoPaths
            }
        }
        videosMap.forEach { (_, videoPaths) ->
            videoList = videoPaths.toMutableList()
        }
        return videoList
    }

    /**
     * Applies the stored expand flag to the row: the nested list is shown or gone, and the arrow
     * points up or down to match.
     */
    private fun clickEvent(
        view: View,
        position: Int
    ) {
        if (expandList[position]) {
            view.findViewById<RecyclerView>(R.id.recyclerFolderVideo)
                .visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.imgExpandIcon)
                .setImageResource(R.drawable.ic_up_arrow)
        } else {
            view.findViewById<RecyclerView>(R.id.recyclerFolderVideo)
                .visibility = View.GONE
            view.findViewById<ImageView>(R.id.imgExpandIcon)
                .setImageResource(R.drawable.ic_down_arrow)
        }
    }

    /**
     * An inner class, so it uses the outer adapter's view type codes, NativeAd and listener. Row
     * views come from the onChildRowCreated lambda.
     */
    inner class ChildListAdapter(
        var videoList: List<String>,
        private val onChildRowCreated: (p: ViewGroup, v: Int) -> RecyclerView.ViewHolder
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                RecyclerView.ViewHolder = onChildRowCreated(parent, viewType)

        override fun getItemCount(): Int {
            return videoList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (getItemViewType(position) == adViewHolder) {
                // The ad layout's root view must be a RelativeLayout, or this cast throws.
                nativeAd.loadPrimaryAd((holder as ChildAdViewHolder).view as RelativeLayout)
            } else {
                val view = (holder as ChildViewHolder).view
                val file = File(videoList[position])

                // Glide decodes the file into a bitmap and center-crops it into the thumbnail
                // view.
                Glide.with(mContext)
                    .asBitmap()
                    .load(file)
                    .centerCrop()
                    .into(view.findViewById<RoundedImageView>(R.id.imgVideo))

                view.findViewById<TextView>(R.id.lblVideoTitle).text = file.name
                // File.length() returns 0 for a file that no longer exists, so the size label does
                // not fail.
                view.findViewById<TextView>(R.id.lblVideoSize).text = getReadableSize(file.length())

                view.findViewById<ImageView>(R.id.imgVideoMore).setOnClickListener {
                    // position counts ad markers too. With nativeAdCount 4, the fifth video sits
                    // at position 5.
                    videoPlaylistActionListener.onMoreClick(position, file.path)
                }

                view.setOnClickListener {
                    // Markers are stripped so the listener gets only video paths and the tapped
                    // video's index among them. In the example above, position 5 maps to index 4.
                    val videoListWithoutAd = arrayListOf<String>()
                    videoListWithoutAd.addAll(videoList)
                    videoListWithoutAd.removeAll { it == "here_is_ad" }
                    videoPlaylistActionListener.onClick(
                        file.path,
                        videoListWithoutAd,
                        videoListWithoutAd.indexOf(file.path)
                    )
                }

                view.setOnLongClickListener {
                    videoPlaylistActionListener.onMoreClick(position, file.path)
                    // Returning true consumes the long press, so the normal click does not also
                    // fire.
                    true
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The view type comes only from the marker string, so a real path equal to it would
            // show as an ad.
            return if (videoList[position] == "here_is_ad") adViewHolder
            else contentViewHolder
        }

        /**
         * Swaps in the new list and redraws the whole nested list.
         */
        fun submitList(newList: List<String>) {
            this.videoList = newList
            notifyDataSetChanged()
        }
    }
}
