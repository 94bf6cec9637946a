/*
 * Declares two no-argument callbacks, one for the positive and one for the negative dialog button.
 */
package com.downloader.video.ins.interfaces

interface DialogButtonClickListener {
    fun onPositiveButtonClick()
    fun onNegativeButtonClick()
}
