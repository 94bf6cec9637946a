/*
 * Shows image folders as an expandable list, where each row holds its own grid of that folder's
 * images with native ad slots mixed in. Each bind rebuilds the row's grid from
 * imageFolderWithImage, and the number of shown images comes from imageExpandedMap, which counts
 * 20-image chunks. expandList holds one open/closed flag per folder position. A header click
 * resets the chunk count and flips the flag, and Show More appends one more chunk in place. Image
 * taps and long presses go to myFilesActionListener, with the image path and, on tap, the list of
 * paths with ad markers removed.
 */
package com.downloader.video.ins.adapters.myfiles

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.NativeAd
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.item_image_folder.view.*
import kotlinx.android.synthetic.main.item_images.view.*
import java.io.File

class ImageFolderAdapter(
    private val mContext: Context,
    private var imageFolderList: List<String>,
    private var imageFolderWithImage: Map<String, List<String>>,
    private var expandList: MutableList<Boolean>,
    var myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<ImageFolderAdapter.ParentViewHolder>() {

    // Number of 20-image chunks currently shown for each folder position
    private val imageExpandedMap: MutableMap<Int, Int> = linkedMapOf()
    /**
     * Captured in onAttachedToRecyclerView so that expanding the last folder can scroll the outer
     * list.
     */
    private var mParentRecyclerView: RecyclerView? = null
    private var handler: Handler = Handler()
    /**
     * View type ints shared by ChildListAdapter.getItemViewType and the row factory in
     * setUpChildRecyclerView; ad markers map to 0 and images to 1.
     */
    private var adViewHolder = 0
    private var contentViewHolder = 1
    private val sharedPrefHelper = SharedPrefHelper(mContext)
    /**
     * One NativeAd instance fills every ad slot in every folder grid.
     */
    private val nativeAd = NativeAd(mContext)

    inner class ParentViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    private inner class ChildViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    private inner class ChildAdViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentViewHolder {
        val parentViewHolder = ParentViewHolder(
            LayoutInflater.from(mContext)
                .inflate(R.layout.item_image_folder, parent, false)
        )

        // The listener reads adapterPosition at click time rather than binding a position, so it
        // stays right after items move.
        parentViewHolder.view.setOnClickListener {
            val parentPosition = parentViewHolder.adapterPosition
            // Resetting to 0 before the rebind makes the folder show only its first chunk again,
            // whether it is opening or closing.
            imageExpandedMap[parentPosition] = 0
            handleExpansion(parentPosition)
            handleLastPositionScroll(parentPosition)
        }

        return parentViewHolder
    }

    override fun getItemCount() = imageFolderList.size

    override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
        setUpChildRecyclerView(holder, position)
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mParentRecyclerView = recyclerView
    }

    /**
     * Replaces all three backing lists at once; expandList must have at least one entry per
     * folder, because bind and toggle index it by folder position.
     */
    fun setValue(
        imageFolderList: List<String>,
        imageFolderWithImage: Map<String, List<String>>,
        expandList: MutableList<Boolean>
    ) {
        this.imageFolderList = imageFolderList
        this.imageFolderWithImage = imageFolderWithImage
        this.expandList = expandList
        notifyDataSetChanged()
    }


    /**
     * Keeps the current expandList, so open/closed flags stay tied to positions even if the
     * folders shift.
     */
    fun setValue(imageFolderList: List<String>, imageFolderWithImage: Map<String, List<String>>) {
        this.imageFolderList = imageFolderList
        this.imageFolderWithImage = imageFolderWithImage

        notifyDataSetChanged()
    }

    private fun handleExpansion(parentPosition: Int) {
        reverseExpandableState(parentPosition)
        // Triggers onBindViewHolder for the row, which rebuilds its grid and applies visibility
        // through clickEvent.
        notifyItemChanged(parentPosition)
    }

    /**
     * Flips the flag in place by removing and re-inserting it at the same index, so the list size
     * and the other flags stay unchanged.
     */
    private fun reverseExpandableState(parentPosition: Int) {
        val reversedState = expandList[parentPosition].not()
        expandList.removeAt(parentPosition)
        expandList.add(parentPosition, reversedState)
    }

    private fun handleLastPositionScroll(parentPosition: Int) {
        if (parentPosition == imageFolderList.lastIndex) {
            mParentRecyclerView?.smoothScrollToPosition(parentPosition)
        }
    }


    /**
     * Rebuilds the whole child grid on every bind, so the child adapter, lists and Show More
     * listener are fresh each time, and the listener's closure holds this bind's folderImageList.
     */
    private fun setUpChildRecyclerView(holder: ParentViewHolder, parentPosition: Int) {
        val imageFolder = File(imageFolderList[parentPosition])
        val folderImages = getImageList(imageFolder)
        val imagesChunked = folderImages.chunked(20)
        val folderImageList = mutableListOf<String>()
        // Clamps the stored count to the folder's chunk count, so a folder that shrank after
        // setValue does not index past its last chunk.
        imageExpandedMap[parentPosition] = minOf(imageExpandedMap[parentPosition] ?: 0, imagesChunked.size)
        val mOnChildRowCreated = { viewGroup: ViewGroup, viewType: Int ->

            if (viewType == adViewHolder) {
                ChildAdViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, viewGroup, false)
                )
            } else {
                ChildViewHolder(
                    LayoutInflater.from(mContext).inflate(R.layout.item_images, viewGroup, false)
                )
            }
        }

        // Starts empty; the list built below is pushed in through submitList.
        val mChildListAdapter = ChildListAdapter(mutableListOf(), mOnChildRowCreated)

        holder.view.recyclerFolderImages.adapter = mChildListAdapter
        holder.view.lblFolderName.text = imageFolder.name
        holder.view.lblFolderContains.text = "(" + folderImages.size + ")"

        // A nonzero count shows that many leading chunks; zero shows just the first. Example: 45
        // images give chunks of 20, 20 and 5, so a count of 2 shows 40 images.
        if (imageExpandedMap[parentPosition] != 0) {
            for (index in 0 until imageExpandedMap[parentPosition]!!) {
                folderImageList.addAll(imagesChunked[index])
            }
        } else {
            folderImageList.addAll(imagesChunked[0])
        }
        // "here_is_ad" entries mark native ad slots spanning the full row
        val finalList = mutableListOf<String>()
        // Inserts a marker before every nativeAdCount-th image, except the first. Example: with
        // nativeAdCount 6 and 20 images, markers go before indexes 6, 12 and 18, which gives 23
        // entries.
        folderImageList.forEachIndexed { index, url ->
            if (index % sharedPrefHelper.getAdSetting().data.nativeAdCount == 0 && index != 0) {
                finalList.add("here_is_ad")
            }
            finalList.add(url)
        }
        val gridLayoutManager = holder.view.recyclerFolderImages.layoutManager as GridLayoutManager
        // Marker entries take 3 spans and images take 1, looked up by position in finalList, so
        // the lookup must match what is submitted.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (finalList[position] == "here_is_ad") {
                    3
                } else {
                    1
                }
            }
        }
        mChildListAdapter.submitList(finalList)

        // After this bind the value counts the chunks shown, so Show More appends the chunk at that
        // index. It stops once it equals the chunk count.
        if (imageExpandedMap[parentPosition]!! == 0) {
            imageExpandedMap[parentPosition] = imageExpandedMap[parentPosition]!! + 1
        }

        // Show More appears only for an expanded folder that still has unshown chunks.
        if (expandList[parentPosition]) {
            if (imageExpandedMap[parentPosition] == imagesChunked.size) {
                holder.view.lblShowMore.beGone()
            } else {
                holder.view.lblShowMore.beVisible()
            }
        } else {
            holder.view.lblShowMore.beGone()
        }
        holder.view.lblShowMore.setOnClickListener {
            if (imageExpandedMap[parentPosition]!! == imagesChunked.size) {
                holder.view.lblShowMore.beGone()
            } else {
                // Appends the chunk at the current count index to the list captured from this
                // bind. In the 45-image example, the first press adds images 20–39 and the second
                // adds 40–44.
                folderImageList.addAll(imagesChunked[imageExpandedMap[parentPosition]!!])
                // Markers are recomputed over the grown list, and both the span lookup and the
                // submitted list are replaced together so positions stay in step.
                val latestList = mutableListOf<String>()
                folderImageList.forEachIndexed { index, url ->
                    if (index % sharedPrefHelper.getAdSetting().data.nativeAdCount == 0 && index != 0) {
                        latestList.add("here_is_ad")
                    }
                    latestList.add(url)
                }
                val latestLayoutManager =
                    holder.view.recyclerFolderImages.layoutManager as GridLayoutManager
                latestLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (latestList[position] == "here_is_ad") {
                            3
                        } else {
                            1
                        }
                    }
                }
                mChildListAdapter.submitList(latestList)
                // The count advances after the submit; once it reaches the chunk count (3 in the
                // example) the label hides.
                imageExpandedMap[parentPosition] = imageExpandedMap[parentPosition]!! + 1
                if (imageExpandedMap[parentPosition] == imagesChunked.size) holder.view.lblShowMore.beGone()
            }
        }
        clickEvent(holder.view, parentPosition)
    }

    /**
     * Keeps the map entry whose key equals the folder's path and returns a mutable copy of its
     * paths, or an empty list if no key matches.
     */
    private fun getImageList(parentFile: File): List<String> {
        var folderImageList: List<String> = mutableListOf()
        imageFolderWithImage.filterKeys { imageFolderPath ->
            imageFolderPath == parentFile.path
        }.apply {
            values.forEach { imagesPath ->
                folderImageList = imagesPath.toMutableList()
            }
        }
        return folderImageList
    }


    /**
     * View creation is handed to the factory from setUpChildRecyclerView, while binding uses the
     * outer adapter's nativeAd, listener and context.
     */
    inner class ChildListAdapter(
        var imageList: List<String>,
        private val onChildRowCreated: (ViewGroup, Int) -> RecyclerView.ViewHolder
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return onChildRowCreated(parent, viewType)
        }

        /**
         * Rows are typed by comparing the entry with the marker string, so a path equal to it
         * would be treated as an ad.
         */
        override fun getItemViewType(position: Int): Int {
            return if (imageList[position] == "here_is_ad") {
                adViewHolder
            } else {
                contentViewHolder
            }
        }

        override fun getItemCount(): Int {
            return imageList.size
        }

        /**
         * Swaps the list and redraws every row; it does no diffing.
         */
        fun submitList(newList: List<String>) {
            this.imageList = newList
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == adViewHolder) {
                val adHolder = holder as ChildAdViewHolder
                // The casts depend on item_native_ad having a RelativeLayout root and on the
                // factory returning ChildAdViewHolder for type 0.
                val adContainer = adHolder.view as RelativeLayout
                nativeAd.loadPrimaryAd(adContainer)
            } else {
                val imageHolder = holder as ChildViewHolder
                val childView = imageHolder.view
                val imageFile = File(imageList[position])
                // Decodes the image file as a bitmap, center-cropped into the cell.
                Glide.with(mContext).asBitmap()
                    .load(imageFile)
                    .centerCrop()
                    .into(childView.imgPhotos)

                childView.imgPhotos.setOnLongClickListener {
                    // position is the index in imageList, which includes ad markers.
                    myFilesActionListener.onMoreClick(position, imageFile.path)
                    // Consumed, so the regular click is not delivered on release as well.
                    return@setOnLongClickListener true
                }
                childView.imgPhotos.setOnClickListener {
                    // Drops marker entries from a copy so the index passed on counts images only.
                    // Example: with a marker before index 6, the image at grid position 7 is
                    // reported at index 6.
                    val originalList = ArrayList(imageList)
                    originalList.removeAll { ad -> ad == "here_is_ad" }

                    myFilesActionListener.onClick(
                        imageFile.path,
                        originalList,
                        originalList.indexOf(imageFile.path)
                    )
                }
            }


        }
    }

    /**
     * Applies the folder's expand flag to its grid visibility and arrow icon; it runs at the end
     * of every bind.
     */
    private fun clickEvent(view: View, itemPosition: Int) {
        if (expandList[itemPosition]) {
            view.recyclerFolderImages.visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.imgExpandIcon)
                .setImageResource(R.drawable.ic_up_arrow)
        } else {
            view.recyclerFolderImages.visibility = View.GONE
            view.findViewById<ImageView>(R.id.imgExpandIcon)
                .setImageResource(R.drawable.ic_down_arrow)
        }
    }

}
