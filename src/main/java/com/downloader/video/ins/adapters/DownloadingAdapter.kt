/*
 * Shows the downloads still in progress as RecyclerView rows, one per DownloadInfo, with the file
 * name, a progress bar, completed and total size, a status label and a thumbnail picked by file
 * type. The adapter keeps one mutable list: submitList replaces its contents and removeFromList
 * takes out an entry by id. Each bind stores the holder in the item's extraData, tying the
 * download record to the row that last displayed it. The pause/play button calls Pump directly,
 * while the cancel button hands the row position and download id to the MyFilesActionListener.
 */
package com.downloader.video.ins.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.downloader.Pump
import com.downloader.core.DownloadInfo
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.interfaces.MyFilesActionListener
import com.downloader.video.ins.ui.activities.DownloadingActivity
import com.makeramen.roundedimageview.RoundedImageView

import java.io.File

/**
 * The list passed in is the very object that submitList and removeFromList modify in place, so the
 * caller's list changes along with the adapter's.
 */
class DownloadingAdapter(
    private val mContext: Context,
    val myFilesActionListener: MyFilesActionListener,
    private val downloadingList: MutableList<DownloadInfo>
) :
    RecyclerView.Adapter<DownloadingAdapter.DownloadingViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadingViewHolder {
        return DownloadingViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_downloading, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DownloadingViewHolder, position: Int) {
        val downloadInfo = downloadingList[position]
        // This is overwritten on every bind. A record whose row has been recycled keeps its
        // reference to a holder that may now be showing another item.
        downloadInfo.extraData = holder
        holder.bind(downloadInfo)
    }

    override fun getItemCount(): Int {
        return downloadingList.size
    }

    /**
     * Contents are replaced in place and every row is redrawn, because no per-item difference is
     * computed.
     */
    fun submitList(newList: List<DownloadInfo>) {
        downloadingList.clear()
        downloadingList.addAll(newList)
        notifyDataSetChanged()
    }

    inner class DownloadingViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private lateinit var downloadInfo: DownloadInfo
        /**
         * Every view is set from the record's current values, so calling bind again with the same
         * record fully refreshes the row.
         */
        fun bind(downloadInfo: DownloadInfo) {
            this.downloadInfo = downloadInfo
            setThumbImage()
            view.findViewById<TextView>(R.id.lblDownloadingTaskTitle).text =
                File(downloadInfo.filePath).name
            view.findViewById<ProgressBar>(R.id.progressTaskCompelation).progress =
                downloadInfo.progress
            view.findViewById<TextView>(R.id.lblCompletedSize).text =
                downloadInfo.completedSize.getReadableSize()
            view.findViewById<TextView>(R.id.lblTotalSize).text =
                downloadInfo.contentLength.getReadableSize()
            // The icon follows isRunning, while the label and the click handler below follow
            // status, so the two can disagree if those fields disagree.
            if (downloadInfo.isRunning)
                view.findViewById<ImageView>(R.id.imgDownloadPause)
                    .setImageResource(R.drawable.ic_pause)
            else
                view.findViewById<ImageView>(R.id.imgDownloadPause)
                    .setImageResource(R.drawable.ic_play)
            when (downloadInfo.status) {
                DownloadInfo.Status.RUNNING ->
                    view.findViewById<TextView>(R.id.lblStatus).setText(R.string.running)
                DownloadInfo.Status.PAUSED ->
                    view.findViewById<TextView>(R.id.lblStatus).setText(R.string.paused)
                DownloadInfo.Status.FAILED ->
                    view.findViewById<TextView>(R.id.lblStatus).setText(R.string.failed)
                else ->
                    view.findViewById<TextView>(R.id.lblStatus).text = ""
            }
            // Status is read when the click happens, not when the row is bound. Only RUNNING and
            // PAUSED trigger a call, so a click in any other state does nothing.
            view.findViewById<ImageView>(R.id.imgDownloadPause).setOnClickListener {
                when (downloadInfo.status) {
                    DownloadInfo.Status.RUNNING -> {
                        Pump.pause(downloadInfo.id)
                    }
                    DownloadInfo.Status.PAUSED -> {
                        Pump.resume(downloadInfo.id)
                    }
                    else -> {
                        //Do nothing
                    }
                }
            }
            view.findViewById<ImageView>(R.id.imgCancelDownload).setOnClickListener {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) if the row has been removed
                // or is being rebound when the click is handled.
                myFilesActionListener.onMoreClick(adapterPosition, downloadInfo.id)
            }
        }

        /**
         * The entry is matched by id rather than object identity, so a different DownloadInfo
         * instance with the same id still removes the listed one. Only the first match is removed.
         * When nothing matches, the list is unchanged but the rows are still redrawn and the count
         * is still refreshed.
         */
        fun removeFromList(downloadInfo: DownloadInfo) {
            val matchingInfo = downloadingList.firstOrNull {
                it.id == downloadInfo.id
            }
            matchingInfo?.let {
                downloadingList.remove(it)
            }
            notifyDataSetChanged()
            // The smart cast works because mContext is a private val, so it cannot change between
            // the check and the call.
            if (mContext is DownloadingActivity)
                mContext.showDownloadingCount()
        }

        // The tag holds "(:-)"-separated parts; the first one is the thumbnail address.
        private fun getVideoThumb(): Uri {
            // For example, a tag "a(:-)b" yields the Uri "a". A tag with no separator is parsed
            // whole.
            val path = downloadInfo.tag
            return Uri.parse(path.split("(:-)")[0])
        }

        private fun setThumbImage() {
            // Each test is a substring match on the whole path, and the branches are tried in
            // order, so the first match wins. For example, "/sdcard/docs/clip.mp4" contains "doc"
            // and gets the document icon. A path that matches no branch leaves the thumbnail view
            // untouched.
            if (downloadInfo.filePath.contains("apk") || downloadInfo.filePath.contentEquals("xapk")) {
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).scaleType =
                    ImageView.ScaleType.CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_apk)
                    .into(view.findViewById(R.id.imgDownloadingThumb))
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).background =
                    ColorDrawable(Color.parseColor("#20000000"))
            } else if (downloadInfo.filePath.contains("doc")) {
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).scaleType =
                    ImageView.ScaleType.CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_doc)
                    .into(view.findViewById(R.id.imgDownloadingThumb))
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).background =
                    ColorDrawable(Color.parseColor("#20000000"))
            } else if (downloadInfo.filePath.contains("mp3")) {
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).scaleType =
                    ImageView.ScaleType.CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_music)
                    .into(view.findViewById(R.id.imgDownloadingThumb))
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).background =
                    ColorDrawable(Color.parseColor("#20000000"))
            } else if (downloadInfo.filePath.contains("pdf")) {
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).scaleType =
                    ImageView.ScaleType.CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_pdf)
                    .into(view.findViewById(R.id.imgDownloadingThumb))
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).background =
                    ColorDrawable(Color.parseColor("#20000000"))
            } else if (downloadInfo.filePath.contains("zip")) {
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).scaleType =
                    ImageView.ScaleType.CENTER_INSIDE
                Glide.with(mContext).load(R.drawable.file_zip)
                    .into(view.findViewById(R.id.imgDownloadingThumb))
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).background =
                    ColorDrawable(Color.parseColor("#20000000"))
            } else if (downloadInfo.filePath.contains("gif") || downloadInfo.filePath.contains("png") || downloadInfo.filePath.contains(
                    "jpg"
                )
            ) {
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).scaleType =
                    ImageView.ScaleType.CENTER_INSIDE
                // For images, the download URL itself is loaded as the thumbnail, with file_image
                // shown if that load fails.
                Glide.with(mContext).load(downloadInfo.url).error(R.drawable.file_image)
                    .into(view.findViewById(R.id.imgDownloadingThumb))
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).background =
                    ColorDrawable(Color.parseColor("#20000000"))
            } else if (downloadInfo.filePath.contains("mp4")) {
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).scaleType =
                    ImageView.ScaleType.CENTER_CROP
                // Videos take their thumbnail from the tag and crop it to fill the view. They also
                // get a transparent background instead of the tinted one used for icons.
                Glide.with(mContext)
                    .load(getVideoThumb())
                    .placeholder(R.drawable.file_video)
                    .error(R.drawable.file_video)
                    .into(view.findViewById(R.id.imgDownloadingThumb))
                view.findViewById<RoundedImageView>(R.id.imgDownloadingThumb).background =
                    ColorDrawable(Color.TRANSPARENT)
            }
        }
    }
}
