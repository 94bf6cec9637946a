/*
 * Converts dp to pixels with the system density and adds 0.5 for rounding; 10 at density 2.0 gives
 * 20.5.
 */
package com.downloader.video.ins.extenstions

import android.content.res.Resources

fun Float.dpToPx(): Float {
    val metrics = Resources.getSystem().displayMetrics
    val px = this * metrics.density
    return px + 0.5f
}
