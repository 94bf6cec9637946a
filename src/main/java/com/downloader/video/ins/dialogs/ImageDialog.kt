/*
 * Reads a path array and a start index from the arguments, feeds the paths to ImagePagerAdapter
 * and moves the pager to that index; the close icon dismisses.
 */
package com.downloader.video.ins.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.myfiles.ImagePagerAdapter
import kotlinx.android.synthetic.main.dialog_image.view.*

/**
 * Full-screen pager over "image_path_list" (Array<String>), opened at "image_selected_position".
 */
class ImageDialog : AppDialog(fullScreen = true) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_image, null, false)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imagePathList = arguments?.getSerializable("image_path_list") as Array<String>
        view.viewPagerImages.adapter = ImagePagerAdapter(requireContext(), imagePathList.toList())
        // Setting currentItem needs the adapter from the line above, and the argument must be
        // present because the cast to Int fails on null.
        view.viewPagerImages.currentItem = arguments?.getSerializable("image_selected_position") as Int
        view.imgClose.setOnClickListener { dismissAllowingStateLoss() }
    }
}
