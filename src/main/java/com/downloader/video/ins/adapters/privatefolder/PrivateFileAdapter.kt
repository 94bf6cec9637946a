/*
 * Shows the private folder's files as rows, taking each path from storeTo for loading and for
 * every listener call, and the shown name from getFrom. The list belongs to the caller and is read
 * directly, so changes show only after the caller notifies. Selection state is protected so
 * subclasses can drive it; this class only reads inSelection and, in selection mode, toggles items
 * on row taps. Unlock and delete buttons, taps and long presses are all forwarded to
 * MyFilesActionListener.
 */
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
import kotlinx.android.synthetic.main.item_private_file.view.*
import java.io.File

/**
 * The private folder's videos or images. Shows the fragment's list itself (the fragment refills it
 * and notifies). Rows with isAd show a native ad. Paths handed to the listener are the private
 * copies (storeTo).
 */
open class PrivateFileAdapter(
    private val mContext: Context,
    private val privateFileList: MutableList<PrivateFolder>,
    private val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One NativeAd instance serves every ad row.
     */
    private val nativeAd = NativeAd(mContext)
    protected var allFilesSelected = false
    /**
     * Only read in this class; because it is protected, a subclass can switch it.
     */
    protected var inSelection = false
    /**
     * Stays -1 until a long press outside selection records a row.
     */
    protected var pressedPosition = -1
    /**
     * Membership uses contains and remove, so it follows the equality PrivateFolder defines.
     */
    protected val selectedFiles: MutableList<PrivateFolder> = mutableListOf()

    override fun getItemCount() = privateFileList.size

    /**
     * 0 marks an ad row and 1 a file row; onCreateViewHolder checks the same literal.
     */
    override fun getItemViewType(position: Int) = if (privateFileList[position].isAd) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            // An anonymous holder; onBindViewHolder recognises it only by not being a
            // PrivateFileViewHolder.
            object : RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_native_ad, parent, false)) {}
        } else {
            PrivateFileViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_private_file, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PrivateFileViewHolder) {
            holder.bind(privateFileList[position])
        } else {
            // The root of item_native_ad is cast to RelativeLayout, so the layout must keep that
            // root type.
            nativeAd.loadPrimaryAd(holder.itemView as RelativeLayout)
        }
    }

    inner class PrivateFileViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(privateFolder: PrivateFolder) {
            // File rows need both storeTo and getFrom; a null in either throws during binding.
            val path = privateFolder.storeTo!!
            Glide.with(mContext).load(File(path)).into(view.imgPrivateFile)
            // The private copy has no extension, so the original name is shown.
            view.lblPrivateFileName.text = File(privateFolder.getFrom!!).name
            if (inSelection) {
                view.imgUnlockPrivateFile.beGone()
                view.imgDeletePrivateFile.beGone()
                view.checkboxPrivateFile.beVisible()
            } else {
                view.imgUnlockPrivateFile.beVisible()
                view.imgDeletePrivateFile.beVisible()
                view.checkboxPrivateFile.beGone()
            }
            // Recomputed on each bind so a recycled row shows this item's state and not the
            // previous one's.
            view.checkboxPrivateFile.isChecked = selectedFiles.contains(privateFolder)
            view.imgUnlockPrivateFile.setOnClickListener { myFilesActionListener.onUnlock(path) }
            view.imgDeletePrivateFile.setOnClickListener { myFilesActionListener.onDelete(path) }
            view.setOnClickListener {
                if (!inSelection) {
                    // Ads are dropped, so the index is into pathList, not the adapter: for rows
                    // [A, ad, B], tapping B gives [A, B] and index 1 while the adapter position is
                    // 2.
                    val pathList = privateFileList.filter { !it.isAd }.map { it.storeTo!! }
                    myFilesActionListener.onClick(path, pathList, pathList.indexOf(path))
                } else {
                    // The check box is not clickable itself; a tap on the row toggles it.
                    if (!selectedFiles.remove(privateFolder)) selectedFiles.add(privateFolder)
                    // Only the check box is updated in place; the row itself is not rebound.
                    view.checkboxPrivateFile.isChecked = selectedFiles.contains(privateFolder)
                    myFilesActionListener.onSelectionChange()
                }
            }
            view.setOnLongClickListener {
                if (!inSelection) {
                    // Remembers the row and preselects its item before the listener is told; in
                    // selection mode a long press is consumed and does nothing else.
                    pressedPosition = adapterPosition
                    selectedFiles.add(privateFolder)
                    myFilesActionListener.onLongPress()
                }
                true
            }
        }
    }
}
