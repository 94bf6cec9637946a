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
import kotlinx.android.synthetic.main.dialog_rename.*
import java.io.File

/**
 * Asks for a new name for the file in the "path" argument, shown without its extension. OK hands
 * the typed base name to OnRenameOk before the dialog closes.
 */
class RenameDialog : DialogFragment() {
    private var onRenameOk: OnRenameOk? = null

    interface OnRenameOk {
        fun onNewName(newName: String)
    }

    fun setOnRenameOk(onRenameOk: OnRenameOk) {
        this.onRenameOk = onRenameOk
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_rename, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        edtNewName.setText(File(arguments?.getString("path")!!).nameWithoutExtension)
        btnRenameOk.setOnClickListener {
            onRenameOk?.onNewName(edtNewName.text.toString().trim())
            dismissAllowingStateLoss()
        }
        btnRenameCancel.setOnClickListener { dismissAllowingStateLoss() }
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
