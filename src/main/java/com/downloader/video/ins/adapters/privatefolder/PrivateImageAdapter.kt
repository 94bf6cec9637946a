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
import kotlinx.android.synthetic.main.item_private_image.view.*
import java.io.File

/**
 * Image twin of PrivateVideoAdapter: shows the fragment's list itself (the fragment refills it and
 * notifies). Rows with isAd show a native ad. Paths handed to the listener are the private copies.
 */
class PrivateImageAdapter(
    private val mContext: Context,
    private val privateImageList: MutableList<PrivateFolder>,
    private val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val nativeAd = NativeAd(mContext)
    // Callers use the method form (setX/getX), so these are private fields with plain functions.
    private var allSelected = false
    private var selectionMode = false
    private var longPressPosition = -1
    private val selectedPrivateFolder: MutableList<PrivateFolder> = mutableListOf()

    fun setAllSelected(allSelected: Boolean) {
        this.allSelected = allSelected
    }

    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
    }

    fun setLongPressPosition(longPressPosition: Int) {
        this.longPressPosition = longPressPosition
    }

    fun getSelectedPrivateFolder() = selectedPrivateFolder

    override fun getItemCount() = privateImageList.size

    override fun getItemViewType(position: Int) = if (privateImageList[position].isAd) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            object : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false)) {}
        } else {
            PrivateImageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_private_image, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PrivateImageViewHolder) {
            holder.bind(privateImageList[position])
        } else {
            nativeAd.loadPrimaryAd(holder.itemView as RelativeLayout)
        }
    }

    inner class PrivateImageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(privateFolder: PrivateFolder) {
            val imagePath = privateFolder.storeTo!!
            Glide.with(mContext).load(File(imagePath)).into(view.imgPrivateImage)
            // The private copy has no extension, so the original name is shown.
            view.lblPrivateImageName.text = File(privateFolder.getFrom!!).name
            if (selectionMode) {
                view.imgUnlockPrivateImage.beGone()
                view.imgDeletePrivateImage.beGone()
                view.checkboxPrivateImage.beVisible()
            } else {
                view.imgUnlockPrivateImage.beVisible()
                view.imgDeletePrivateImage.beVisible()
                view.checkboxPrivateImage.beGone()
            }
            view.checkboxPrivateImage.isChecked = selectedPrivateFolder.contains(privateFolder)
            view.imgUnlockPrivateImage.setOnClickListener { myFilesActionListener.onUnlock(imagePath) }
            view.imgDeletePrivateImage.setOnClickListener { myFilesActionListener.onDelete(imagePath) }
            view.setOnClickListener {
                if (!selectionMode) {
                    val imagePathList = privateImageList.filter { !it.isAd }.map { it.storeTo!! }
                    myFilesActionListener.onClick(imagePath, imagePathList, imagePathList.indexOf(imagePath))
                } else {
                    // The check box is not clickable itself; a tap on the row toggles it.
                    if (!selectedPrivateFolder.remove(privateFolder)) selectedPrivateFolder.add(privateFolder)
                    view.checkboxPrivateImage.isChecked = selectedPrivateFolder.contains(privateFolder)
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
