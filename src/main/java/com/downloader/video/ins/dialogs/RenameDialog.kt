package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.video.`in`.R
import kotlinx.android.synthetic.main.dialog_rename.*
import java.io.File

/**
 * Asks for a new name for the file in the "path" argument, shown without its extension. OK hands
 * the typed base name to OnRenameOk before the dialog closes.
 */
class RenameDialog : AppDialog() {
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
}
