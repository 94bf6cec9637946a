/*
 * Shows status image files as rows and runs a multi-select mode over them. submitList sets the
 * paths, and bind loads each image with Glide and shows its name and size. Outside selection mode,
 * a tap opens the file, and a long press records the row and its path and then calls onLongPress.
 * Inside selection mode, taps and the check box add or remove paths in selectedImageList.
 * selectionMode is only set from outside. Every change is reported through MyFilesActionListener,
 * and selectionMode and selectedImageList are read on each bind, so the adapter must be notified
 * after they change for rows to redraw.
 */
package com.downloader.video.ins.adapters.wastatussaver

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.extenstions.readableSize
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.item_ss_image.view.*
import java.io.File

class SSImageAdapter(
    private val mContext: Context,
    private val myFilesActionListener: MyFilesActionListener
) : RecyclerView.Adapter<SSImageAdapter.SSImageViewHolder>() {

    private var currentList = mutableListOf<String>()
    var selectedImageList = mutableListOf<String>()
    var selectionMode = false

    /**
     * -1 means no row was long-pressed; otherwise it is that row's position.
     */
    var longPressPosition = -1
    var isAllSelected = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SSImageViewHolder {
        return SSImageViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_ss_image, null, false)
        )
    }

    override fun onBindViewHolder(holder: SSImageViewHolder, position: Int) {
        holder.bind(currentList[position])
    }

    override fun getItemCount() = currentList.size

    /**
     * Keeps the given list object itself rather than a copy and redraws every row.
     * selectedImageList is left as it was, so paths no longer shown can stay selected.
     */
    fun submitList(newList: MutableList<String>) {
        currentList = newList
        notifyDataSetChanged()
    }

    inner class SSImageViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(imagePath: String) {

            val file = File(imagePath)

            Glide.with(view.context)
                .load(file)
                .into(view.imgSSPhoto)

            view.lblImageTitle.text = file.name

            // File.length() gives 0 for a missing file, so a deleted path shows a zero size
            // instead of failing.
            view.lblImageSize.text = file.length().readableSize

            view.imgImageMore.setOnClickListener {
                myFilesActionListener.onMoreClick(adapterPosition, imagePath)
            }

            if (selectionMode) {
                view.imgImageMore.beGone()
                view.checkboxSelect.beVisible()
            } else {
                view.imgImageMore.beVisible()
                view.checkboxSelect.beGone()
            }

            // The box is set on every bind because holders are recycled: checked while its path
            // is selected.
            view.checkboxSelect.isChecked = selectedImageList.contains(imagePath)

            view.setOnClickListener {
                if (!selectionMode) {
                    myFilesActionListener.onClick(file.path, mutableListOf(), adapterPosition)
                } else {
                    view.checkboxSelect.isChecked = !view.checkboxSelect.isChecked
                    if (view.checkboxSelect.isChecked)
                        selectedImageList.add(imagePath)
                    else
                        selectedImageList.remove(imagePath)
                    myFilesActionListener.onSelectionChange()
                }
            }

            view.setOnLongClickListener {
                if (!selectionMode) {
                    longPressPosition = adapterPosition
                    selectedImageList.add(imagePath)
                    myFilesActionListener.onLongPress()
                }
                true
            }

            // A CheckBox flips its own state before this listener runs, so isChecked already holds
            // the new value here. The row click above sets the state in code, which does not fire
            // this listener.
            view.checkboxSelect.setOnClickListener {
                if (view.checkboxSelect.isChecked)
                    selectedImageList.add(imagePath)
                else
                    selectedImageList.remove(imagePath)
                myFilesActionListener.onSelectionChange()
            }
        }
    }

}
