/*
 * Describes the ad configuration: a status string plus a nested Data record of ad unit IDs, click
 * and native-ad counts and a primary-ad name, each field bound to a snake_case JSON key by
 * @SerializedName.
 */
package com.downloader.video.ins.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Top-level wrapper; both it and Data are Serializable, so the whole object can go through Java
 * serialization.
 */
class AdSetting (
    var status: String,
    var data: Data
):Serializable{
    /**
     * Every parameter has a default, so Kotlin also emits a no-argument constructor; Gson calls
     * it, so a key absent from the JSON leaves that field at its default.
     */
    data class Data(
        var id : String = "0",
        @SerializedName(value = "facebook_banner")
        var fbBannerId: String = "YOUR_PLACEMENT_ID",
        @SerializedName(value = "facebook_full_screen")
        var fbInterstitialId: String = "YOUR_PLACEMENT_ID",
        @SerializedName(value = "facebook_native")
        var fbNativeAdId: String = "YOUR_PLACEMENT_ID",
        @SerializedName(value = "google_banner")
        var googleBannerID: String = "ca-app-pub-3940256099942544/6300978111",
        @SerializedName(value = "google_full_screen")
        var googleInterstitialId: String = "ca-app-pub-3940256099942544/1033173712",
        @SerializedName(value = "google_native_ad")
        var googleNativeAd: String = "ca-app-pub-3940256099942544/2247696110",
        @SerializedName(value = "desired_click")
        var desiredClick: Int = 5,
        @SerializedName(value = "native_ad_count")
        var nativeAdCount: Int = 5,
        @SerializedName(value = "primary_ad")
        var primaryAd: String = "facebook",
        @SerializedName(value = "created_date")
        var createdDate: String = "facebook",
    ):Serializable
}
