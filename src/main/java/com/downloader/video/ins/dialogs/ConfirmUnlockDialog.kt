package com.downloader.video.ins.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.downloader.video.`in`.R

/**
 * Asks before private files go back to their original folders. okClick runs while the dialog is
 * still attached; the dialog closes afterwards.
 */
class ConfirmUnlockDialog : DialogFragment() {
    private var onDeleteOk: ConfirmDeleteDialog.OnDeleteOk? = null

    fun setOnDeleteOk(onDeleteOk: ConfirmDeleteDialog.OnDeleteOk) {
        this.onDeleteOk = onDeleteOk
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm_unlock, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnUnlockOk).setOnClickListener {
            onDeleteOk?.okClick()
            dismissAllowingStateLoss()
        }
        view.findViewById<Button>(R.id.btnUnlockCancel).setOnClickListener { dismissAllowingStateLoss() }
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
}
