/*
 * Starts a service with startForegroundService when isOreoPlus() returns true, and with
 * startService otherwise.
 */
package com.downloader.video.ins.extenstions

import android.content.Context
import android.content.Intent

fun Context.sendIntent(intent: Intent) {
    if (isOreoPlus()) {
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}
