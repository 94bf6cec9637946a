/*
 * Lists video file paths as RecyclerView rows, each showing a Glide thumbnail, the file name and a
 * readable size, and tracks which paths the user has selected. In normal mode, a row tap or the
 * more button is passed to MyFilesActionListener. In selection mode, taps toggle a checkbox and
 * add or remove the path in selectedVideo. A long press outside selection mode records the
 * position, selects that path and calls onLongPress. The caller then turns on the mode with
 * setSelectionMode and must rebind rows for the change to show.
 */
package com.downloader.video.ins.adapters.wastatussaver

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.extenstions.getReadableSize
import com.downloader.video.ins.interfaces.MyFilesActionListener
import kotlinx.android.synthetic.main.item_ss_video.view.*
import java.io.File

class SSVideoAdapter(private val mContext: Context,private val myFilesActionListener : MyFilesActionListener) :
    RecyclerView.Adapter<SSVideoAdapter.SSVideoViewHolder>() {
    /**
     * Replaced as a whole by submitList; getItemCount and onBindViewHolder both index into it.
     */
    private var currentList: List<String> = mutableListOf()
    private var isSelectionMode : Boolean = false
    /**
     * Returned by reference from getSelectedVideo, so callers read and can change this same live
     * list.
     */
    private var selectedVideo: MutableList<String> = mutableListOf()
    private var isAllSelected : Boolean = false
    private var longPressPosition : Int = -1
    /**
     * Only stores the flag and notifies nothing, so rows show the new mode only after they are
     * rebound, for example through submitList.
     */
    fun setSelectionMode(selectionMode: Boolean) { isSelectionMode = selectionMode }
    fun getSelectedVideo() = selectedVideo
    fun setAllSelected(allSelected: Boolean) { isAllSelected = allSelected }
    fun setLongPressPosition(position: Int) { longPressPosition = position }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SSVideoViewHolder {
      return SSVideoViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_ss_video, null, false))
    }

    override fun getItemCount(): Int {
        return currentList.size
    }

    override fun onBindViewHolder(holder: SSVideoViewHolder, position: Int) {
        holder.bind(currentList[position])
    }
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newList: List<String>) {
        currentList = newList
        // With no diffing, every row is rebound, which also applies a changed selection mode.
        notifyDataSetChanged()
    }
    inner class SSVideoViewHolder(private val view: View) : RecyclerView.ViewHolder(view)  {
        fun bind(videoPath: String){
            val videoFile = File(videoPath)
            Glide.with(mContext).load(videoFile)
                .placeholder(R.drawable.file_video)
                .error(R.drawable.file_video)
                .into(view.imgVideo)
            view.lblVideoTitle.text = videoFile.name
            view.lblVideoSize.text = videoFile.length().getReadableSize()
            view.imgVideoMore.setOnClickListener {
                // adapterPosition is read when the click happens, so it gives the row's current
                // position rather than the one it had at bind time.
                myFilesActionListener.onMoreClick(position = adapterPosition, videoPath = videoPath)
            }
            // The mode decides which of the two controls takes the row's trailing slot.
            if (isSelectionMode){
                view.imgVideoMore.beGone()
                view.checkboxSelect.beVisible()
            }else{
                view.imgVideoMore.beVisible()
                view.checkboxSelect.beGone()
            }
            // Checked while its path is selected, so a rebound row keeps its box
            view.checkboxSelect.isChecked = selectedVideo.contains(videoPath)
            view.setOnClickListener {
                if (!isSelectionMode){
                    myFilesActionListener.onClick(videoFile.path, mutableListOf(), adapterPosition)
                }else{
                    // A row tap flips the box itself, then mirrors the new state into
                    // selectedVideo.
                    view.checkboxSelect.isChecked = !view.checkboxSelect.isChecked
                    if (view.checkboxSelect.isChecked) {
                        selectedVideo.add(videoPath)
                    } else {
                        selectedVideo.remove(videoPath)
                    }
                    myFilesActionListener.onSelectionChange()
                }
            }
            view.setOnLongClickListener{
                if (!isSelectionMode){
                    // A long press only starts selection; in selection mode it is consumed and
                    // does nothing.
                    longPressPosition = adapterPosition
                    selectedVideo.add(videoPath)
                    myFilesActionListener.onLongPress()
                }
                // Returning true consumes the press, so the row's click listener does not also
                // run.
                return@setOnLongClickListener true
            }
            view.checkboxSelect.setOnClickListener {
                // The checkbox has already toggled itself before this runs, so isChecked holds the
                // new state.
                if (view.checkboxSelect.isChecked) {
                    selectedVideo.add(videoPath)
                } else {
                    selectedVideo.remove(videoPath)
                }
                myFilesActionListener.onSelectionChange()
            }
        }

    }
}
