/*
 * Shows a yes/no question, routes the tapped button to the listener set with
 * setOnDialogButtonClickListener, then always dismisses. The listener lives only in a field, so a
 * dialog the system recreates after a configuration change has none and simply closes on either
 * button.
 */
package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.video.`in`.R
import com.downloader.video.ins.interfaces.DialogButtonClickListener
import kotlinx.android.synthetic.main.dialog_confirm_cancel_download.view.*

/**
 * Asks before a running download is cancelled. Either button reports to the listener and closes.
 */
class ConfirmCancelDownloadDialog : AppDialog(), View.OnClickListener {
    private var dialogButtonClickListener: DialogButtonClickListener? = null

    fun setOnDialogButtonClickListener(listener: DialogButtonClickListener) {
        dialogButtonClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm_cancel_download, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.btnYes.setOnClickListener(this)
        view.btnNo.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Both buttons share one handler, so the clicked view is matched against each button; any
        // other view only dismisses.
        when (v) {
            requireView().btnYes -> dialogButtonClickListener?.onPositiveButtonClick()
            requireView().btnNo -> dialogButtonClickListener?.onNegativeButtonClick()
        }
        dismissAllowingStateLoss()
    }
}
