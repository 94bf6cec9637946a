/*
 * Shows a confirm/cancel button pair and reuses ConfirmDeleteDialog.OnDeleteOk as its callback
 * type. Unlike ConfirmDeleteDialog it takes no path and deletes nothing itself, so the listener
 * does all the work. Cancel only dismisses.
 */
package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.downloader.video.`in`.R

/**
 * Asks before private files are deleted for good. okClick runs while the dialog is
 * still attached; the dialog closes afterwards.
 */
class ConfirmDeletePrivateFileDialog : AppDialog() {
    /**
     * Held only in this field, so a recreated fragment starts without a listener.
     */
    private var onDeleteOk: ConfirmDeleteDialog.OnDeleteOk? = null

    fun setOnDeleteOk(onDeleteOk: ConfirmDeleteDialog.OnDeleteOk) {
        this.onDeleteOk = onDeleteOk
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm_delete_private_file, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnDeletePrivateOk).setOnClickListener {
            // With no listener set, OK just closes the dialog and nothing is deleted.
            onDeleteOk?.okClick()
            dismissAllowingStateLoss()
        }
        view.findViewById<Button>(R.id.btnDeletePrivateCancel).setOnClickListener { dismissAllowingStateLoss() }
    }
}
