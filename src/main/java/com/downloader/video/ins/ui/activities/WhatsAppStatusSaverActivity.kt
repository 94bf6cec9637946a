/*
 * Hosts a two-page tab view whose first page is a VideoFragment and whose other page is an
 * ImageFragment, but only once storage-write permission is granted. A header bar switches between
 * a plain title view and a selection view. Header taps go through onClick to methods that update
 * the header and then forward start-selection, select-all, unselect-all or download to the
 * fragment on the current page. Fragments call back through startSelectionFromFragment,
 * showSimpleFromFragment and setSelection to keep the header in step. isSelectionMode decides what
 * back does, and isAllSelected holds the select-all toggle.
 */
package com.downloader.video.ins.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.wastatussaver.WAPagerAdapter
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.ui.fragments.wastatussaver.ImageFragment
import com.downloader.video.ins.ui.fragments.wastatussaver.VideoFragment
import com.google.android.material.tabs.TabLayout

class WhatsAppStatusSaverActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Select-all toggle state, flipped by toggleSelectAll and cleared only in
     * showSimpleFromFragment.
     */
    private var isAllSelected = false
    /**
     * True while the header shows the selection controls; onBackPressed reads it to choose between
     * leaving selection and closing the screen.
     */
    private var isSelectionMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whats_app_status_saver)
        // The pager and listeners are wired only after permission: if it is missing, request it
        // with code 101 and wait for onRequestPermissionsResult, otherwise wire them now.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )
        } else
            startInteraction()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because exactly one permission is requested. An empty
        // result or a denial leaves the screen without its pager or header listeners.
        if (requestCode == 101 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startInteraction()
    }

    override fun onBackPressed() {
        // In selection mode, back leaves selection instead of finishing the activity.
        if (isSelectionMode)
            showSimpleView()
        else
            super.onBackPressed()
    }

    override fun onClick(view: View?) {
        // The clicked view is matched against views looked up by id. Only the four registered in
        // setListener reach this, and any other view does nothing.
        when (view) {
            findViewById<ImageView>(R.id.imgBack) -> {
                // In selection mode this icon shows the clear drawable, and tapping it leaves
                // selection just as system back does.
                onBackPressed()
            }
            findViewById<ImageView>(R.id.imgStartSelection) -> {
                startSelection()
            }
            findViewById<ImageView>(R.id.imgSelectAll) -> {
                toggleSelectAll()
            }
            findViewById<ImageView>(R.id.imgDownload) -> {
                downloadSelected()
            }
        }
    }

    private fun startInteraction() {
        initView()
        setListener()
    }

    private fun initView() {
        val adapter = WAPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPagerWhatsSaver).apply {
            this.adapter = adapter
        }
        // The tabs take their count and titles from the pager's adapter, so the adapter must be
        // set first, as done above.
        findViewById<TabLayout>(R.id.tabWhatsSaver).setupWithViewPager(findViewById(R.id.viewPagerWhatsSaver))
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.imgStartSelection).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgSelectAll).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgDownload).setOnClickListener(this)
    }


    private fun showSimpleView() {
        isSelectionMode = false
        findViewById<TextView>(R.id.lblTitle).beVisible()
        findViewById<ImageView>(R.id.imgStartSelection).beVisible()
        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.back_arrow)
        findViewById<TextView>(R.id.lblSelected).beGone()
        findViewById<TextView>(R.id.lblSelected).setText("0 Selected")
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beGone()
        // Page 0 maps to fragments[0] cast to VideoFragment, and any other page maps to
        // fragments[1] cast to ImageFragment. The fragment manager's list order must match the
        // pager order.
        when (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem) {
            0 -> {
                (supportFragmentManager.fragments[0] as VideoFragment).showSimpleView()
            }
            else -> {
                (supportFragmentManager.fragments[1] as ImageFragment).showSimpleView()
            }
        }
    }

    /**
     * Called by a fragment that has entered selection itself. It makes the same header changes as
     * startSelection but does not call back into any fragment.
     */
    fun startSelectionFromFragment() {
        isSelectionMode = true
        findViewById<TextView>(R.id.lblTitle).beGone()
        findViewById<ImageView>(R.id.imgStartSelection).beGone()
        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.ic_clear)
        findViewById<TextView>(R.id.lblSelected).beVisible()
        findViewById<TextView>(R.id.lblSelected).setText("0 Selected")
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beVisible()
    }

    /**
     * Called by a fragment when it leaves selection. It also resets isAllSelected, so the next
     * select-all tap selects rather than clears.
     */
    fun showSimpleFromFragment() {
        isSelectionMode = false
        isAllSelected = false
        findViewById<TextView>(R.id.lblTitle).beVisible()
        findViewById<ImageView>(R.id.imgStartSelection).beVisible()
        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.back_arrow)
        findViewById<TextView>(R.id.lblSelected).beGone()
        findViewById<TextView>(R.id.lblSelected).setText("0 Selected")
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beGone()
    }

    /**
     * Fragments report their current count here; for example, 3 shows "3 Selected".
     */
    fun setSelection(selectedSize: Int) {
        findViewById<TextView>(R.id.lblSelected).setText("$selectedSize Selected")
    }

    /**
     * Updates the header first, then tells the current page's fragment to enter selection.
     */
    private fun startSelection() {
        isSelectionMode = true
        findViewById<TextView>(R.id.lblTitle).beGone()
        findViewById<ImageView>(R.id.imgStartSelection).beGone()
        findViewById<ImageView>(R.id.imgBack).setImageResource(R.drawable.ic_clear)
        findViewById<TextView>(R.id.lblSelected).beVisible()
        findViewById<TextView>(R.id.lblSelected).setText("0 Selected")
        findViewById<RelativeLayout>(R.id.relMyFileHeaderSelection).beVisible()
        when (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem) {
            0 -> {
                (supportFragmentManager.fragments[0] as VideoFragment).startSelection()
            }
            else -> {
                (supportFragmentManager.fragments[1] as ImageFragment).startSelection()
            }
        }
    }

    private fun toggleSelectAll() {
        // Flips on every press, so the next press undoes the previous one on whichever page is
        // current; leaving selection resets it.
        isAllSelected = !isAllSelected
        // Example: starting from false, the first tap sets true and calls selectAll on the current
        // page, and the second tap sets false and calls unSelectAll.
        if (isAllSelected) {
            when (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem) {
                0 -> {
                    (supportFragmentManager.fragments[0] as VideoFragment).selectAll()
                }
                else -> {
                    (supportFragmentManager.fragments[1] as ImageFragment).selectAll()
                }
            }
        } else {
            when (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem) {
                0 -> {
                    (supportFragmentManager.fragments[0] as VideoFragment).unSelectAll()
                }
                else -> {
                    (supportFragmentManager.fragments[1] as ImageFragment).unSelectAll()
                }
            }
        }
    }

    /**
     * Only the current page's fragment downloads its selection; a selection on the other page is
     * left alone.
     */
    private fun downloadSelected() {
        when (findViewById<ViewPager>(R.id.viewPagerWhatsSaver).currentItem) {
            0 -> {
                (supportFragmentManager.fragments[0] as VideoFragment).downloadSelectedVideo()
            }
            else -> {
                (supportFragmentManager.fragments[1] as ImageFragment).downloadSelectedImage()
            }
        }
    }

}
