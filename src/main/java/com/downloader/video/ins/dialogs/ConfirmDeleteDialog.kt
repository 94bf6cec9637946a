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
import kotlinx.android.synthetic.main.dialog_confirm_delete.*
import java.io.File

/**
 * Asks before deleting the file in the "path" argument. Delete removes the file from disk, then
 * runs OnDeleteOk while the dialog is still attached, then closes.
 */
class ConfirmDeleteDialog : DialogFragment() {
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
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
