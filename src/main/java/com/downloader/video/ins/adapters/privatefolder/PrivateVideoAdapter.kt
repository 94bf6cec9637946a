package com.downloader.video.ins.adapters.privatefolder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.ads.NativeAd
import com.downloader.video.ins.db.PrivateFolder
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.item_private_video.view.*
import java.io.File

/**
 * Shows the fragment's list itself (the fragment refills it and notifies). Rows with isAd show a
 * native ad. Paths handed to the listener are the private copies (storeTo).
 */
class PrivateVideoAdapter(
    private val mContext: Context,
    private val privateVideoList: MutableList<PrivateFolder>,
    private val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val nativeAd = NativeAd(mContext)
    var allSelected = false
    var selectionMode = false
    var longPressPosition = -1
    val selectedPrivateFolder: MutableList<PrivateFolder> = mutableListOf()

    override fun getItemCount() = privateVideoList.size

    override fun getItemViewType(position: Int) = if (privateVideoList[position].isAd) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            object : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false)) {}
        } else {
            PrivateVideoViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_private_video, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PrivateVideoViewHolder) {
            holder.bind(privateVideoList[position])
        } else {
            nativeAd.loadPrimaryAd(holder.itemView as RelativeLayout)
        }
    }

    inner class PrivateVideoViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(privateFolder: PrivateFolder) {
            val videoPath = privateFolder.storeTo!!
            Glide.with(mContext).load(File(videoPath)).into(view.imgPrivateVideo)
            // The private copy has no extension, so the original name is shown.
            view.lblPrivateVideoName.text = File(privateFolder.getFrom!!).name
            if (selectionMode) {
                view.imgUnlockPrivateVideo.beGone()
                view.imgDeletePrivateVideo.beGone()
                view.checkboxPrivateVideo.beVisible()
            } else {
                view.imgUnlockPrivateVideo.beVisible()
                view.imgDeletePrivateVideo.beVisible()
                view.checkboxPrivateVideo.beGone()
            }
            view.checkboxPrivateVideo.isChecked = selectedPrivateFolder.contains(privateFolder)
            view.imgUnlockPrivateVideo.setOnClickListener { myFilesActionListener.onUnlock(videoPath) }
            view.imgDeletePrivateVideo.setOnClickListener { myFilesActionListener.onDelete(videoPath) }
            view.setOnClickListener {
                if (!selectionMode) {
                    val videoPathList = privateVideoList.filter { !it.isAd }.map { it.storeTo!! }
                    myFilesActionListener.onClick(videoPath, videoPathList, videoPathList.indexOf(videoPath))
                } else {
                    // The check box is not clickable itself; a tap on the row toggles it.
                    if (!selectedPrivateFolder.remove(privateFolder)) selectedPrivateFolder.add(privateFolder)
                    view.checkboxPrivateVideo.isChecked = selectedPrivateFolder.contains(privateFolder)
                    myFilesActionListener.onSelectionChange()
                }
            }
            view.setOnLongClickListener {
                if (!selectionMode) {
                    longPressPosition = adapterPosition
                    selectedPrivateFolder.add(privateFolder)
                    myFilesActionListener.onLongPress()
                }
                true
            }
        }
    }
}
