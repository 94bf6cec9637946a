/*
 * A suggestion entry: optional icon bytes, a URL and a title.
 */
package com.downloader.video.ins.models

data class SearchSuggestion (
    val icon: ByteArray?,
    val url : String,
    val title : String,
)
