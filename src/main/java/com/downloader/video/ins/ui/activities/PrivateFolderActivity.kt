/*
 * Runs the private folder screen: a tab-linked ViewPager of a video page and an image page, a
 * header that switches between a plain view and a selection view, and a popup menu for changing
 * the PIN. Header taps go through onClick to helpers that pick the fragment of the current page
 * and call the matching action on it (start selection, select or unselect all, unlock, delete).
 * Fragments call back startSelectionFromFragment, showSimpleFromFragment and setSelection so the
 * header follows their state. isSelectionMode decides whether back leaves selection or leaves the
 * activity.
 */
package com.downloader.video.ins.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu

import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.privatefolder.PrivateFolderPagerAdapter
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.ui.fragments.privatefolder.ImageFragment
import com.downloader.video.ins.ui.fragments.privatefolder.VideoFragment
import kotlinx.android.synthetic.main.activity_private_folder.*

class PrivateFolderActivity : AppCompatActivity(), View.OnClickListener {
    // True while the selection header is shown; onBackPressed reads it to choose between leaving
    // selection and closing.
    private var isSelectionMode = false
    // Direction of the next select/unselect tap: it starts false, so the first tap selects all.
    // showSimpleFromFragment clears it.
    private var isAllSelected = false
    // Public so code outside this class can clear it before a stop that must not end the activity.
    var finishOnStop = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setListener and fillData, because the synthetic view references they
        // use are looked up in this layout.
        setContentView(R.layout.activity_private_folder)
        initControls()
        setListener()
        fillData()
    }

    override fun onResume() {
        super.onResume()
        // Re-armed on every resume, so a cleared flag only lasts until the activity is back in
        // front.
        finishOnStop = true
    }

    override fun onBackPressed() {
        // In selection mode, back restores the plain header and tells the current page to leave
        // selection instead of closing the screen.
        if (isSelectionMode) showSimpleView() else super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // While finishOnStop is true, every stop ends the activity, including the stop caused by
        // opening EnterPasscodeActivity from the menu. Code that needs to come back here must set
        // it to false first; onResume sets it back, so only that one stop is let through.
        if(finishOnStop) {
            finish()
        }
    }

    override fun onClick(view: View?) {
        // Compares by identity with the synthetic views; a click from any other view does nothing.
        if (view == imgBack) {
            onBackPressed()
        } else if (view == imgSelectStart) {
            startSelection()
        } else if (view == imgMoreVerticle) {
            showMoremenu()
        } else if (view == imgSelectUnSelect) {
            toggleSelectAll()
        } else if (view == imgUnlockVideo) {
            unLockfile()
        }else if (view == imgDelete) {
            delete()
        }
    }

    private fun fillData() {
        // setupWithViewPager builds the tabs from this adapter's pages and keeps tab and page in
        // step.
        val adapter = PrivateFolderPagerAdapter(supportFragmentManager)
        viewPagerPrivateFolder.adapter = adapter
        tabPrivateFolder.setupWithViewPager(viewPagerPrivateFolder)
    }

    private fun initControls() {}
    private fun setListener() {
        imgBack.setOnClickListener(this)
        imgSelectStart.setOnClickListener(this)
        imgMoreVerticle.setOnClickListener(this)
        imgSelectUnSelect.setOnClickListener(this)
        imgUnlockVideo.setOnClickListener(this)
        imgDelete.setOnClickListener(this)
    }

    private fun startSelection() {
        isSelectionMode = true
        lblTitle.beGone()
        relMyFileHeaderSimple.beGone()

        imgBack.setImageResource(R.drawable.ic_clear)
        lblSelected.beVisible()
        // The count shows 0 until the fragment reports a real number through setSelection.
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beVisible()

        // Page 0 is the video list, page 1 the image list
        if(viewPagerPrivateFolder.currentItem==0){
            // The fragment is taken by its position in the fragment manager's list and cast to the
            // type expected for that page index.
            val videoFragment = supportFragmentManager.fragments[0] as VideoFragment
            videoFragment.startSelection()
        }else{
            val imageFragment = supportFragmentManager.fragments[1] as ImageFragment
            imageFragment.startSelection()
        }
    }

    // Reverses startSelection and resets the label, so the next selection again opens on "0
    // Selected".
    private fun showSimpleView() {
        isSelectionMode = false
        lblTitle.beVisible()
        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)
        lblSelected.beGone()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beGone()

        if(viewPagerPrivateFolder.currentItem==0){
            val videoFragment = supportFragmentManager.fragments[0] as VideoFragment
            videoFragment.showSimpleView()
        }else{
            val imageFragment = supportFragmentManager.fragments[1] as ImageFragment
            imageFragment.showSimpleView()
        }
    }

    // Same header change as startSelection, but it does not call into the fragment, because here
    // the fragment has already begun selection itself.
    fun startSelectionFromFragment() {
        isSelectionMode = true
        lblTitle.beGone()
        relMyFileHeaderSimple.beGone()

        imgBack.setImageResource(R.drawable.ic_clear)
        lblSelected.beVisible()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beVisible()
    }

    // Unlike showSimpleView it also clears isAllSelected, so the next select/unselect tap selects
    // all again.
    fun showSimpleFromFragment() {
        isSelectionMode = false
        isAllSelected = false
        lblTitle.beVisible()
        relMyFileHeaderSimple.beVisible()
        imgBack.setImageResource(R.drawable.back_arrow)
        lblSelected.beGone()
        lblSelected.text = "0 Selected"
        relMyFileHeaderSelection.beGone()
    }

    fun setSelection(selectedSize: Int) {
        // For example, 3 gives "3 Selected".
        lblSelected.text = selectedSize.toString() + " Selected"
    }

    private fun showMoremenu() {
        // Built and inflated anew on every tap of the more button, anchored to that button.
        val popupMenu = PopupMenu(this, imgMoreVerticle)
        popupMenu.menuInflater.inflate(R.menu.private_folder_toolbar_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == R.id.action_modify_pin) {
                startEnterPasscodeActivity()
            }
            // Returns true for every item, so each click counts as handled even when it is not the
            // PIN item.
            true
        }
        popupMenu.show()
    }

    private fun toggleSelectAll() {
        // Flips first, then acts: the first tap turns false into true and calls selectAll, the
        // next one calls unSelectAll.
        isAllSelected = !isAllSelected
        if (isAllSelected) {
            if(viewPagerPrivateFolder.currentItem==0){
                val videoFragment = supportFragmentManager.fragments[0] as VideoFragment
                videoFragment.selectAll()
            }else{
                val imageFragment = supportFragmentManager.fragments[1] as ImageFragment
                imageFragment.selectAll()
            }
        } else {
            if(viewPagerPrivateFolder.currentItem==0){
                val videoFragment = supportFragmentManager.fragments[0] as VideoFragment
                videoFragment.unSelectAll()
            }else{
                val imageFragment = supportFragmentManager.fragments[1] as ImageFragment
                imageFragment.unSelectAll()
            }
        }
    }

    private fun unLockfile() {

        // Only the page on screen is asked to unlock; the fragment decides which files that
        // covers.
        if(viewPagerPrivateFolder.currentItem==0){
            val videoFragment = supportFragmentManager.fragments[0] as VideoFragment
            videoFragment.unlock()
        }else{
            val imageFragment = supportFragmentManager.fragments[1] as ImageFragment
            imageFragment.unlock()
        }
    }
    private fun delete() {

        // Like unLockfile, the delete goes only to the fragment of the page on screen.
        if(viewPagerPrivateFolder.currentItem==0){
            val videoFragment = supportFragmentManager.fragments[0] as VideoFragment
            videoFragment.delete()
        }else{
            val imageFragment = supportFragmentManager.fragments[1] as ImageFragment
            imageFragment.delete()
        }
    }

    private fun startEnterPasscodeActivity() {
        val helper = SharedPrefHelper(this)
        // The stored passcode "no_passcode" means none is set, so only a toast appears. Otherwise
        // the mode goes into a static field of EnterPasscodeActivity, not into the intent, and so
        // it is set before startActivity.
        if (helper.privateFolderPasscode == "no_passcode") {
            Toast.makeText(this, R.string.no_passcode_set_yet, Toast.LENGTH_SHORT).show()
        } else {
            EnterPasscodeActivity.passCodeMode = 3
            val intent = Intent(this, EnterPasscodeActivity::class.java)
            startActivity(intent)
        }
    }

    companion object
}
