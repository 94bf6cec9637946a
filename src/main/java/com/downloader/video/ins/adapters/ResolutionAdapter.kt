/*
 * Shows a selectable list of download resolutions and reports taps to onRecyclerItemClick by
 * position. The row whose position equals selectedResolution gets a check mark and primary-colour
 * text; all other rows get black text. Each row is titled from the extension of storagePath. When
 * an item has no size, a background thread reads the content length of its network path, and the
 * readable size is then written to the row on the main thread. The holder keeps the item from its
 * latest bind, so results that arrive after the row was rebound are dropped.
 */
package com.downloader.video.ins.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.beInvisible
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.extenstions.readableSize
import com.downloader.video.ins.interfaces.OnItemClickListener
import com.downloader.video.ins.models.DownloadDetails
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * selectedResolution is read only inside bind. After it changes, a row shows the new highlight
 * only once it is rebound, for example after a notify call.
 */
class ResolutionAdapter(
    private val mContext: Context,
    private val resolutionList: List<DownloadDetails.ResolutionList>,
    val onRecyclerItemClick: OnItemClickListener,
    private var storagePath: String,
    var selectedResolution:Int
) : RecyclerView.Adapter<ResolutionAdapter.ResolutionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResolutionViewHolder {
        // With no parent passed, the root's layout_ attributes are not applied, so the
        // RecyclerView's layout manager supplies the row's layout params.
        return ResolutionViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_resolution, null, false)
        )
    }

    override fun onBindViewHolder(holder: ResolutionViewHolder, position: Int) {
        holder.bind(resolutionList[position])
    }

    override fun getItemCount(): Int {
        return resolutionList.size
    }

    inner class ResolutionViewHolder(private val view: View) :
        RecyclerView.ViewHolder(view) {

        /**
         * Set on every bind. getTitle reads it, and the async callbacks compare it by identity
         * with the item they fetched for.
         */
        private lateinit var resolution: DownloadDetails.ResolutionList

        fun bind(
            resolution: DownloadDetails.ResolutionList
        ) {
            this.resolution = resolution
            // A value such as -1 matches no position, so no row is highlighted.
            if (adapterPosition==selectedResolution){
                view.findViewById<ImageView>(R.id.imgChecked).beVisible()
                view.findViewById<TextView>(R.id.lblResolution).setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                view.findViewById<TextView>(R.id.lblSize).setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
            }else{
                view.findViewById<ImageView>(R.id.imgChecked).beInvisible()
                view.findViewById<TextView>(R.id.lblResolution).setTextColor(Color.BLACK)
                view.findViewById<TextView>(R.id.lblSize).setTextColor(Color.BLACK)
            }
            view.findViewById<TextView>(R.id.lblResolution).text = getTitle()
            // adapterPosition is read at click time, so the reported index follows later moves of
            // the row. It can be RecyclerView.NO_POSITION while the row is being removed.
            view.setOnClickListener {
                onRecyclerItemClick.onClick(adapterPosition)
            }
            // Each bind of an item with no size starts a new thread and a new connection.
            if (resolution.size == null) {
                thread(start = true){
                    try {
                        val url = URL(resolution.networkPath)
                        val connection =
                            url.openConnection()
                        val contentLength = connection.contentLength
                        (connection as? HttpURLConnection)?.disconnect()
                        // View updates must run on the main thread. The result goes only to the
                        // label and is never stored in resolution.size, so every bind with a null
                        // size opens a new connection. A row rebound meanwhile keeps its own label.
                        GlobalScope.launch(Dispatchers.Main) {
                            when {
                                this@ResolutionViewHolder.resolution !== resolution -> {}
                                contentLength == null -> {
                                    view.findViewById<TextView>(R.id.lblSize).text =
                                        "Undefined"
                                }
                                // URLConnection gives -1 when the length header is absent. A
                                // length of -1 or 0 shows the readable form of 1024*1024*5 =
                                // 5,242,880 bytes instead.
                                contentLength <= 0 -> {
                                    view.findViewById<TextView>(R.id.lblSize).text =
                                        (1024 * 1024 * 5).readableSize
                                }
                                else -> {
                                    view.findViewById<TextView>(R.id.lblSize).text =
                                        contentLength.readableSize
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure, such as a malformed URL or an I/O error, lands here. post
                        // runs the label update on the main thread, again only if the row still
                        // holds the same item.
                        view.post {
                            if (this@ResolutionViewHolder.resolution === resolution) view.findViewById<TextView>(R.id.lblSize).text = "Undefined"
                        }
                    }
                }
            } else {
                // A known size is shown directly, with no network call.
                view.findViewById<TextView>(R.id.lblSize).text = resolution.size?.readableSize
            }
        }

        /**
         * "/d/a.mp4" with width 720 gives "720P", and with a null width gives "Medium". "/d/a" has
         * no extension and gives "Medium". "/d/a.mp3" gives "mp3". contains also matches any
         * extension that includes "mp4" as a substring.
         */
        private fun getTitle(): String {
            val file = File(storagePath)
            return when {
                file.extension.contains("mp4") -> {
                    if (resolution.width == null) "Medium" else "${resolution.width}P"
                }
                file.extension.isEmpty() -> {
                    "Medium"
                }
                else -> {
                    file.extension
                }
            }
        }

    }

}
