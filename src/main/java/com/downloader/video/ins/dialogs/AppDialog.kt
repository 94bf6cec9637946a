package com.downloader.video.ins.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * What the dialogs share: they add themselves with commitAllowingStateLoss, so showing after the
 * host saved its state does not throw (if the transaction throws, the dialog is simply not shown),
 * in a full-width window whose background the layout draws, or a black full-screen one.
 */
open class AppDialog(private val fullScreen: Boolean = false) : DialogFragment() {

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
            window.setBackgroundDrawable(ColorDrawable(if (fullScreen) Color.BLACK else Color.TRANSPARENT))
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    if (fullScreen) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
