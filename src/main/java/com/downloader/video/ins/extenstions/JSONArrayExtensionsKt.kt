/*
 * Passes every JSONArray element, in index order, through transform and collects the results into
 * a list.
 */
package com.downloader.video.ins.extenstions

import org.json.JSONArray

inline fun <T> JSONArray.map(crossinline transform: (Any) -> T): List<T> {
    return (0 until length()).map {
        transform(get(it))
    }
}
