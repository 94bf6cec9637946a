package com.downloader.video.ins.views

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The download button; showAnimation grows it from nothing to full size.
 */
class DownloadFab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {

    fun showAnimation() {
        scaleX = 0f
        scaleY = 0f
        animate().scaleX(1f).scaleY(1f).setDuration(300).start()
    }
}
