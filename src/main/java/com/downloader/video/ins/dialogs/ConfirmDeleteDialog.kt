package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.video.`in`.R
import kotlinx.android.synthetic.main.dialog_confirm_delete.*
import java.io.File

/**
 * Asks before deleting the file in the "path" argument. Delete removes the file from disk, then
 * runs OnDeleteOk while the dialog is still attached, then closes.
 */
class ConfirmDeleteDialog : AppDialog() {
    private var onDeleteOk: OnDeleteOk? = null

    interface OnDeleteOk {
        fun okClick()
    }

    fun setOnDeleteOk(onDeleteOk: OnDeleteOk) {
        this.onDeleteOk = onDeleteOk
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm_delete, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val path = arguments?.getString("path")!!
        lblDeleteFileName.text = File(path).name
        btnDeleteOk.setOnClickListener {
            File(path).delete()
            onDeleteOk?.okClick()
            dismissAllowingStateLoss()
        }
        btnDeleteCancel.setOnClickListener { dismissAllowingStateLoss() }
    }
}
