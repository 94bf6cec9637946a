/*
 * Animates intro pages as the pager scrolls: each page's number and description fade with distance
 * from the centre, the description also slides vertically, and only the first page's image fades
 * and slides sideways.
 */
package com.downloader.video.ins.adapters.intro

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.riskyCode
import kotlin.math.abs

class IntroPageTransformer : ViewPager.PageTransformer{

    override fun transformPage(page: View, position: Float) {
        riskyCode {

            // The page's tag must hold its index as text, since parseInt throws on anything else.
            val pagePosition = Integer.parseInt(page.getTag().toString())
            val width: Float = page.getWidth().toFloat()
            // position is 0 when a page is centred and ±1 one page away, so alpha drops to 0
            // there; position 0.5 gives alpha 0.5.
            val alpha = 1 - abs(position)

            // Fade the number slide
            val number = page.findViewById<View>(R.id.lblPageNumber)
            number.alpha = alpha

            // Move description
            val description = page.findViewById<View>(R.id.lblDescription)
            // At width 1080 and position 0.5, the description moves to translationY -270.
            description.translationY = -width * position / 2
            description.alpha = alpha

            // No image slide, but add some animation
            val image = page.findViewById<View>(R.id.imgIntroImage)
            if (pagePosition == 0) {
                image.alpha = alpha
                // Moves 1.5 times the page offset; at width 1080 and position 0.5 the image shifts
                // by -810.
                image.translationX = (-width * position) * 1.5f
            }
        }
    }
}
