package com.downloader.video.ins.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.downloader.video.`in`.R
import com.downloader.video.ins.interfaces.DialogButtonClickListener
import kotlinx.android.synthetic.main.dialog_confirm_cancel_download.view.*

/**
 * Asks before a running download is cancelled. Either button reports to the listener and closes.
 */
class ConfirmCancelDownloadDialog : DialogFragment(), View.OnClickListener {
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

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ex: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            requireView().btnYes -> dialogButtonClickListener?.onPositiveButtonClick()
            requireView().btnNo -> dialogButtonClickListener?.onNegativeButtonClick()
        }
        dismissAllowingStateLoss()
    }
}
