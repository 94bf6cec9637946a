package com.downloader.video.ins.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.intro.IntroPageTransformer
import com.downloader.video.ins.adapters.intro.IntroPagerAdapter
import kotlinx.android.synthetic.main.activity_intro.*

class IntroActivity : AppCompatActivity() {

    companion object {
        /**
         * Set by the splash on the first launch; then the intro goes on to MainActivity, otherwise
         * it just closes.
         */
        var firstRun = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        viewPagerIntro.adapter = IntroPagerAdapter(supportFragmentManager)
        viewPagerIntro.setPageTransformer(false, IntroPageTransformer())
        // Moves one page on; on the last page it leaves the intro.
        btnIntroNext.setOnClickListener {
            if (viewPagerIntro.currentItem < viewPagerIntro.adapter!!.count - 1) {
                viewPagerIntro.currentItem = viewPagerIntro.currentItem + 1
            } else {
                if (firstRun) {
                    firstRun = false
                    startActivity(Intent(this, MainActivity::class.java))
                }
                finish()
            }
        }
    }
}
