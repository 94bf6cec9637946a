package com.downloader.video.ins.models

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to get_app_promotion.php, for example
 * {"data": {"image": "https://…/icon.png", "app_name": "Some app", "url": "https://…"}}.
 */
class AppPromotion(var data: Data? = null) {
    class Data(
        var image: String? = null,
        @SerializedName(value = "app_name")
        var appName: String? = null,
        var url: String? = null
    )
}
