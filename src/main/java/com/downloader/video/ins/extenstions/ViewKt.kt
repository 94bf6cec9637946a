/*
 * Visibility shortcuts. setVisible(false) uses GONE, so the view gives up its layout space instead
 * of just hiding.
 */
package com.downloader.video.ins.extenstions

import android.view.View

fun View.beGone() {
    visibility = View.GONE
}

fun View.beInvisible() {
    visibility = View.INVISIBLE
}

fun View.beVisible() {
    visibility = View.VISIBLE
}

fun View.setVisible(visible: Boolean) {
    if (visible) {
        beVisible()
    } else {
        beGone()
    }
}

/**
 * Without this name, the wrapper and the extension would both compile to the static beGone(View)
 * and clash.
 */
@JvmName("beGoneView")
fun beGone(view: View) = view.beGone()

@JvmName("beVisibleView")
fun beVisible(view: View) = view.beVisible()
