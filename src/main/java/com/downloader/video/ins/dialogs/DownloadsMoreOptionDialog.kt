package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.video.`in`.R
import com.downloader.video.ins.db.Downloads
import kotlinx.android.synthetic.main.dialog_downloads_more_option.view.*
import java.io.File

/**
 * Options for one finished download, passed as "download_details". The callbacks run while the
 * dialog is still attached, because callers use its view and context in them.
 */
class DownloadsMoreOptionDialog : AppDialog(), View.OnClickListener {

    interface MoreOptionToFragment {
        fun onShare(downloads: Downloads)
        fun onGotoWeb(downloads: Downloads)
        fun onMoveToPrivateFolder(downloads: Downloads)
        fun onDelete(downloads: Downloads)
    }

    private var moreOptionToFragment: MoreOptionToFragment? = null
    private lateinit var downloads: Downloads

    fun setOnMoreOptionToFragment(moreOptionToFragment: MoreOptionToFragment) {
        this.moreOptionToFragment = moreOptionToFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_downloads_more_option, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        downloads = arguments?.getSerializable("download_details") as Downloads
        view.lblFileName.text = File(downloads.downloadLocation).name
        view.linearShare.setOnClickListener(this)
        view.linearGotoWeb.setOnClickListener(this)
        view.linearMoveToPrivate.setOnClickListener(this)
        view.linearDelete.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            requireView().linearShare -> {
                moreOptionToFragment?.onShare(downloads)
                dismissAllowingStateLoss()
            }
            // Not dismissed: the caller finishes dialog.activity once the tab is open, which
            // closes this dialog too; after a dismiss that activity would be null.
            requireView().linearGotoWeb -> moreOptionToFragment?.onGotoWeb(downloads)
            requireView().linearMoveToPrivate -> {
                moreOptionToFragment?.onMoveToPrivateFolder(downloads)
                dismissAllowingStateLoss()
            }
            requireView().linearDelete -> {
                // The callers drop the list entry and the database and media rows; the file goes here.
                File(downloads.downloadLocation).delete()
                moreOptionToFragment?.onDelete(downloads)
                dismissAllowingStateLoss()
            }
        }
    }
}
