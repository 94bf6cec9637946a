/*
 * Declares one no-argument, no-result back-press callback.
 */
package com.downloader.video.ins.interfaces

interface OnBackPressListener {
    fun onBackPress()
}
