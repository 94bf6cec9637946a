/*
 * Describes a fetched media item: its storage path, thumbnail, source and available resolutions,
 * with selectedResolution indexing that list.
 */
package com.downloader.video.ins.models

import java.io.Serializable

class DownloadDetails (
    var storagePath : String?,
    var selectedResolution : Int,
    var resolutionList : List<ResolutionList>,
    var thumbUrl: String?,
    var downloadFrom : String?,
) : Serializable {
    val hasDownload: Boolean
        get() = resolutionList.isNotEmpty()

    /**
     * Throws if selectedResolution is outside the list or that entry's networkPath is null.
     */
    val getSelectedUrl: String
        get() = resolutionList[selectedResolution].networkPath!!

    class ResolutionList(
        var height: Int?,
        var width: Int?,
        var networkPath: String?,
        var size: Int?
    ) :Serializable
}
