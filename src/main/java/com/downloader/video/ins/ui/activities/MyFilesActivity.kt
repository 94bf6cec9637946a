/*
 * Shows downloaded files in a tabbed pager. The header switches between a plain view and a
 * selection mode, and two badges count active and finished downloads. onCreate asks for storage
 * permission, and only once it is granted does startInteraction build the pager and attach the
 * click listeners. Selection, select-all and delete go to the DownloadsFragment only while page 0
 * is showing. The start/show...FromFragment and setSelection methods change only the header,
 * without calling the fragment.
 */
package com.downloader.video.ins.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager

import com.downloader.Pump
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.myfiles.MyFilesPagerAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.extenstions.riskyCode
import com.downloader.video.ins.extenstions.setVisible
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.OnBackPressListener
import com.downloader.video.ins.ui.fragments.myfiles.DownloadsFragment
import kotlinx.android.synthetic.main.activity_my_files.*

class MyFilesActivity : AppCompatActivity(), View.OnClickListener {

    // Decides whether back closes the screen or only leaves selection mode.
    private var isSelectedMode = false
    // Flipped by the select-all button; both ways out of selection mode reset it to false, so the
    // next toggle selects all again.
    var isAllSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_files)
        // Kept in the companion so other classes can reach this screen; each new onCreate replaces
        // it.
        myFilesActivity = this

        // Code 101 is matched in onRequestPermissionsResult; if permission is denied,
        // startInteraction never runs, leaving the pager without an adapter and the buttons
        // without listeners.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            101
        ) else startInteraction()
    }

    // The finished files are seen here, so the finished badges start again from 0.
    override fun onResume() {
        super.onResume()
        // Reread from Pump's current list on every resume, so the count covers downloads that
        // finished while away.
        showDownloadingBadge()
        removeDownloadedBadge()
        // Also clears the finished badge on the main screen, through its companion reference.
        riskyCode { MainActivity.mainActivity.removeDownloadedBadge() }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 101 is handled; an empty result array, as from a cancelled request, counts as
        // a denial.
        if (requestCode == 101)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInteraction()
            }
    }

    override fun onBackPressed() {
        // In selection mode, back restores the plain header instead of closing the screen.
        if (isSelectedMode) {
            showSimpleView()
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        // Views are matched by identity against the layout's synthetic references.
        if (view === this.imgBack) {
            finish()
        } else if (view === this.imgPrivatFolder) {
            startFolderLockActivity()
        } else if (view === this.imgMyFilesMenu) {
            startSelection()
        } else if (view === this.imgSelectAll) {
            toggleSelectAll()
        } else if (view === this.imgDelete) {
            delete()
        } else if (view === relBottomHome) {
            // The Intent is handed to AdManger, and this screen finishes right after, so it does
            // not stay on the back stack.
            AdManger.getInstance().showInterstitialAd(
                this, Intent(
                    this,
                    MainActivity::class.java
                )
            )
            finish()
        } else if (view === relBottomDownload) {
            AdManger.getInstance().showInterstitialAd(
                this, Intent(
                    this,
                    DownloadingActivity::class.java
                )
            )
            finish()
        } else if (view === relBottomTabs) {
            AdManger.getInstance().showInterstitialAd(this, Intent(this, TabsActivity::class.java))
            finish()
        }
    }

    private fun startInteraction() {
        initView()
        setListener()
    }

    private fun setListener() {
        imgBack.setOnClickListener(this)
        imgPrivatFolder.setOnClickListener(this)
        imgMyFilesMenu.setOnClickListener(this)
        imgSelectAll.setOnClickListener(this)
        imgDelete.setOnClickListener(this)
        relBottomHome.setOnClickListener(this)
        relBottomDownload.setOnClickListener(this)
        relBottomTabs.setOnClickListener(this)
    }

    private fun startFolderLockActivity() {
        val sharedPrefHelper = SharedPrefHelper(this)
        // Mode 1 creates a new passcode, mode 0 asks for the existing one
        if (sharedPrefHelper.getPrivateFolderPasscode() == "no_passcode") {
            EnterPasscodeActivity.passCodeMode = 1
        } else {
            EnterPasscodeActivity.passCodeMode = 0
        }
        AdManger.getInstance().showInterstitialAd(
            this, Intent(
                this,
                EnterPasscodeActivity::class.java
            )
        )
    }

    private fun initView() {
        viewPagerMyFiles.adapter =
            MyFilesPagerAdapter(supportFragmentManager)
        // Keeps up to four pages on each side alive, so tab fragments are not torn down while
        // swiping.
        viewPagerMyFiles.offscreenPageLimit = 4
        tabMyFiles.setupWithViewPager(viewPagerMyFiles)
        viewPagerMyFiles.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The selection menu shows only on page 0, the one page whose actions are sent on
                // to DownloadsFragment.
                imgMyFilesMenu.setVisible(position == 0)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    private fun startSelection() {
        isSelectedMode = true
        lblTitle.beGone()
        relMyFileHeaderSimple.beGone()
        imgBack.setImageResource(R.drawable.ic_clear)
        lblSelected.beVisible()
        // The count starts at zero until the fragment reports a selection through setSelection.
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beVisible()

        // Takes the first fragment in the manager and casts it to DownloadsFragment; on other
        // pages only the header changes.
        if (viewPagerMyFiles.currentItem == 0) {
            (supportFragmentManager.fragments[0] as DownloadsFragment).startSelection()
        }
    }

    private fun showSimpleView() {
        isSelectedMode = false
        isAllSelected = false
        lblTitle.beVisible()
        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)
        lblSelected.beGone()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beGone()

        if (viewPagerMyFiles.currentItem == 0) {
            (supportFragmentManager.fragments[0] as DownloadsFragment).showSimpleView()
        }
    }

    private fun toggleSelectAll() {
        // The flag flips first, so its new value picks the action: false→true calls selectAll,
        // true→false calls unSelectAll.
        isAllSelected = !isAllSelected
        if (isAllSelected) {
            if (viewPagerMyFiles.currentItem == 0) {
                (supportFragmentManager.fragments[0] as DownloadsFragment).selectAll()
            }
        } else {
            if (viewPagerMyFiles.currentItem == 0) {
                (supportFragmentManager.fragments[0] as DownloadsFragment).unSelectAll()
            }
        }
    }

    // Same header change as startSelection, but DownloadsFragment is not called.
    fun startSelectionFromFragment() {
        isSelectedMode = true
        lblTitle.beGone()
        relMyFileHeaderSimple.beGone()
        imgBack.setImageResource(R.drawable.ic_clear)
        lblSelected.beVisible()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beVisible()
    }

    // Same header reset as showSimpleView, without calling DownloadsFragment.
    fun showSimpleFromFragment() {
        isSelectedMode = false
        isAllSelected = false
        lblTitle.beVisible()
        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)
        lblSelected.beGone()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beGone()
    }

    fun setSelection(selectedSize: Int) {
        // For example, 3 gives "3 Selected"; the text is not capped.
        lblSelected.text = "$selectedSize Selected"
    }

    private fun delete() {
        if (viewPagerMyFiles.currentItem == 0) {
            (supportFragmentManager.fragments[0] as DownloadsFragment).delete()
        }
    }

    fun showDownloadingBadge() {
        val allDownloads = Pump.getDownloadingList()
        lblDownloadingCount.beVisible()
        // The badge is made visible first and hidden again only for zero: 12 downloads shows "9+",
        // 4 shows "4", 0 hides it.
        if (allDownloads.size >= 10) lblDownloadingCount.text = "9+"
        else if (allDownloads.size == 0) lblDownloadingCount.beGone()
        else lblDownloadingCount.text = allDownloads.size.toString()

        // The tag holds the raw size, not the capped text.
        lblDownloadingCount.tag = allDownloads.size
    }

    fun showDownloadedBadge() {
        // The current count is kept in the badge's tag
        var count = lblDownloadedCount.tag.toString().toInt()
        // Each call adds one: a tag of 9 becomes 10, which shows "9+", and the tag keeps 10 so
        // later calls go on counting.
        count += 1
        lblDownloadedCount.beVisible()
        if (count >= 10) lblDownloadedCount.text = "9+"
        else if (count == 0) lblDownloadedCount.beGone()
        else lblDownloadedCount.text = count.toString()

        lblDownloadedCount.tag = count
    }

    fun removeDownloadedBadge() {
        // Resetting to 0 makes the next showDownloadedBadge show 1.
        lblDownloadedCount.tag = 0
        lblDownloadedCount.beGone()
    }

    companion object {
        var fromHome: Boolean = false
        /**
         * Being lateinit, reading it before the first onCreate throws an
         * UninitializedPropertyAccessException.
         */
        lateinit var myFilesActivity: MyFilesActivity
        var onBackPressListener: OnBackPressListener? = null
    }

}
