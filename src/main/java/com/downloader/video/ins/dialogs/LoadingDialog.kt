package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.downloader.video.`in`.R

import kotlinx.android.synthetic.main.dialog_loading.view.*

/**
 * A spinner with the text of the "loading_message" argument. One instance may be shown again after
 * it was dismissed; showing it while it is still added does nothing.
 */
class LoadingDialog : AppDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_loading, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.lblLoadingMessage.text = arguments?.getString("loading_message")
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (isAdded) return
        super.show(manager, tag)
    }
}
