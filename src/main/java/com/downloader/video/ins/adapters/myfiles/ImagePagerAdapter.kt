/*
 * Pages through image files at full size. Each page is inflated from a layout whose root must be a
 * RelativeLayout, because isViewFromObject and destroyItem cast to it. Each page keeps its own
 * zoom factor, which a pinch detector updates from touch events on the image. Each page loads its
 * file as a bitmap through Glide. Pages are added to the container when created and removed when
 * destroyed, so the zoom starts at 1 again when a page is rebuilt.
 */
package com.downloader.video.ins.adapters.myfiles

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.downloader.video.`in`.R
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File

class ImagePagerAdapter(private val mContext: Context, private val imagePathList: List<String>) :
    PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj as RelativeLayout
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.item_image_details, null, false)

        var scaleFactor = 1.0f

        val scaleDetector = ScaleGestureDetector(mContext, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector?): Boolean {
                if (detector != null) {
                    scaleFactor *= detector.scaleFactor
                    // The zoom is clamped to the range 0.1 to 10. For example, a factor of 8
                    // multiplied by a pinch of 2 gives 16, which is stored as 10.
                    scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10f))
                    view.findViewById<RoundedImageView>(R.id.imgImage).scaleX = scaleFactor
                    view.findViewById<RoundedImageView>(R.id.imgImage).scaleY = scaleFactor
                }
                return true
            }
        })

        view.findViewById<RoundedImageView>(R.id.imgImage).setOnTouchListener { _, motionEvent ->
            scaleDetector.onTouchEvent(motionEvent)
            // Returning true consumes every touch, so the rest of each gesture keeps reaching the
            // detector.
            return@setOnTouchListener true
        }

        Glide.with(mContext)
            .asBitmap()
            .load(File(imagePathList[position]))
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(view.findViewById<RoundedImageView>(R.id.imgImage))

        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return imagePathList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as RelativeLayout)
    }

}
