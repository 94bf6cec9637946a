/*
 * Registers the app's generated Glide module; it overrides nothing, so Glide keeps its default
 * configuration.
 */
package com.downloader.video.ins.application

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class DownloaderGlideModule : AppGlideModule() {


}
