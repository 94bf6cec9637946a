/*
 * Shows the user's regular and private browser tabs as two lists in a view flipper, and lets the
 * user add, open or remove tabs or go to the other screens. TabsViewModel supplies the lists as
 * LiveData, and the observers in fillData copy each emitted list into a field and submit it to its
 * TabAdapter. When addTab or onRemove has set the change flags, the observers also choose the
 * current tab. The current tab id is kept in SharedPrefHelper and shared by both lists, with -1
 * meaning no selection. A chosen tab is passed out through the static onTabActivityToMainListener,
 * after which the activity finishes.
 */
package com.downloader.video.ins.ui.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.downloader.Pump
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.TabAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.extenstions.setVisible
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.interfaces.TabActionListener
import com.downloader.video.ins.interfaces.TabActivityToMainListener
import com.downloader.video.ins.viewmodels.TabsViewModel
import kotlinx.android.synthetic.main.activity_tabs.*

class TabsActivity : AppCompatActivity(), View.OnClickListener {

    // Static state shared across instances; tabsActivity is assigned in onCreate, so reading it
    // before any instance is created throws, and listener calls are skipped while
    // onTabActivityToMainListener is null.
    companion object {
        var onTabActivityToMainListener: TabActivityToMainListener? = null
        var fromHome = false
        lateinit var tabsActivity: TabsActivity
    }

    // Copies of the last emitted lists; onRemove finds the removed tab's neighbours in them with
    // indexOf, so lookup depends on Tabs equality.
    private var tabsList: MutableList<Tabs> = mutableListOf()
    private var privateTabList: MutableList<Tabs> = mutableListOf()
    private lateinit var tabAdapter: TabAdapter
    private lateinit var privateTabAdapter: TabAdapter
    private lateinit var tabsViewModel: TabsViewModel
    private lateinit var sharedPrefHelper: SharedPrefHelper

    // Set by addTab and onRemove before a write to the database, so that the next list emission
    // runs the auto-select logic in fillData; selectLastAddedTab is cleared once it has been used.
    private var isTabChange = false
    private var isPrivateTabChange = false
    private var selectLastAddedTab = false

    // Order matters: the view model and the adapters, with sharedPrefHelper, must exist before
    // fillData registers observers that use them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs)
        tabsActivity = this
        tabsViewModel = ViewModelProvider(
            this,
            RepoProvider.provideTabsViewModelFactory(this)
        ).get(TabsViewModel::class.java)
        initControls()
        setListener()
        fillData()
    }

    // Refreshed on each resume so the badge reflects downloads that changed while this screen was
    // hidden.
    override fun onResume() {
        super.onResume()
        showDownloadingBadge()
    }

    // Views are matched by identity against the synthetic view properties.
    override fun onClick(p0: View?) {
        when (p0) {
            imgAddTab -> {
                addTab()
            }
            relTab -> {
                showTab()
            }
            relPrivateTab -> {
                showPrivateTab()
            }
            relBottomHome -> {
                // finish() runs right after the ad call, so this screen is removed from the back
                // stack whichever screen follows.
                AdManger.getInstance().showInterstitialAd(
                    this@TabsActivity, Intent(
                        this@TabsActivity,
                        MainActivity::class.java
                    )
                )
                finish()
            }
            relBottomMyFiles -> {
                AdManger.getInstance().showInterstitialAd(
                    this@TabsActivity, Intent(
                        this@TabsActivity,
                        MyFilesActivity::class.java
                    )
                )

                finish()
            }
            relBottomDownload -> {
                AdManger.getInstance().showInterstitialAd(
                    this@TabsActivity, Intent(
                        this@TabsActivity,
                        DownloadingActivity::class.java
                    )
                )
                finish()
            }
        }
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(this)
        // Both adapters share one listener; onRemove tells the lists apart by tabs.isPrivate.
        tabAdapter = TabAdapter(this, onTabActionListener)
        privateTabAdapter = TabAdapter(this, onTabActionListener)
        recyclerTab.adapter = tabAdapter
        recyclerPrivateTab.adapter = privateTabAdapter
    }

    private fun setListener() {
        imgAddTab.setOnClickListener(this)
        relTab.setOnClickListener(this)
        relPrivateTab.setOnClickListener(this)
        relBottomHome.setOnClickListener(this)
        relBottomMyFiles.setOnClickListener(this)
        relBottomDownload.setOnClickListener(this)
    }

    private fun fillData() {
        // The observer is bound to the activity lifecycle and receives the current value on start,
        // when no flag is set yet, so that first pass only fills the adapter and the count label.
        tabsViewModel.tabs?.observe(this@TabsActivity, Observer { list ->
                tabsList = list.toMutableList()
                if (isTabChange) {
                    // Example: the stored id is -1 and the list is [A(id 5), B(id 7)], so id 5 is
                    // stored and the adapter is redrawn to highlight A.
                    if (sharedPrefHelper.getCurrentTabId() == -1 && list.isNotEmpty()) {
                        sharedPrefHelper.setCurrentTabId(list[0].id!!)
                        tabAdapter.notifyDataSetChanged()
                    }
                    // The last item is taken as the tab just inserted by addTab; opening it
                    // through onClick selects it and closes this screen.
                    if (list.isNotEmpty() && selectLastAddedTab) {
                        selectLastAddedTab = false
                        onTabActionListener.onClick(0, list.last())
                    }
                }
                // Submitted through the adapter's differ, which works out row changes from the new
                // list.
                tabAdapter.differ.submitList(list)
                lblTabCount.text = list.size.toString()
            })

        // Mirrors the regular-tab observer for private tabs and also toggles the empty-state view.
        tabsViewModel.privateTabs?.observe(this@TabsActivity, Observer { list ->
                privateTabList = list.toMutableList()
                if (isPrivateTabChange) {
                    /* Select first tab if no tab is currently selected */
                    if (sharedPrefHelper.getCurrentTabId() == -1 && list.isNotEmpty()) {
                        sharedPrefHelper.setCurrentTabId(list[0].id!!)
                        privateTabAdapter.notifyDataSetChanged()
                    }

                    /* Open lastly added tab */
                    if (list.isNotEmpty() && selectLastAddedTab) {
                        selectLastAddedTab = false
                        onTabActionListener.onClick(0, list.last())
                    }
                }
                privateTabAdapter.differ.submitList(list)
                linearNoPrivateTab.setVisible(list.isEmpty())
            })

        // The screen always opens on the regular page; the observers fill both pages whichever
        // page is shown.
        showTab()
    }

    private fun showTab() {
        viewTabs.beVisible()
        viewPrivateTab.beGone()
        // Child 0 is the regular page and child 1 the private page; addTab reads this index to
        // decide which kind of tab to insert.
        viewFlipperTabs.displayedChild = 0
        showColorToWhite()
    }

    private fun showPrivateTab() {
        viewTabs.beGone()
        viewPrivateTab.beVisible()
        viewFlipperTabs.displayedChild = 1
        showColorToBlack()
    }

    // Counts the current downloads; for example 3 shows "3", 12 shows "9+" and 0 hides the label,
    // while the tag keeps the exact count.
    fun showDownloadingBadge() {
        val downloadingList = Pump.getDownloadingList()
        lblDownloadingCount.beVisible()
        if (downloadingList.size >= 10) {
            lblDownloadingCount.text = "9+"
        } else if (downloadingList.size == 0) {
            lblDownloadingCount.beGone()
        } else {
            lblDownloadingCount.text = downloadingList.size.toString()
        }
        lblDownloadingCount.tag = downloadingList.size
    }

    // Adds one to the count kept in the tag, so the tag must already hold an integer, for example
    // the 0 stored by removeDownloadedBadge; a tag of 9 becomes 10 and shows "9+".
    fun showDownloadedBadge() {
        var count = lblDownloadedCount.tag.toString().toInt()
        count += 1
        lblDownloadedCount.beVisible()
        if (count >= 10) {
            lblDownloadedCount.text = "9+"
        } else if (count == 0) {
            lblDownloadedCount.beGone()
        } else {
            lblDownloadedCount.text = count.toString()
        }
        lblDownloadedCount.tag = count
    }

    // Resets the stored count to 0 so the next showDownloadedBadge call starts again from 1.
    fun removeDownloadedBadge() {
        lblDownloadedCount.tag = 0
        lblDownloadedCount.beGone()
    }

    // Inserts into whichever list is on screen and asks the observer to open the new tab once it
    // appears.
    private fun addTab() {
            if (viewFlipperTabs.displayedChild == 0) {
                selectLastAddedTab = true
                isTabChange = true
                tabsViewModel.insertTab()
            } else {
                selectLastAddedTab = true
                isPrivateTabChange = true
                tabsViewModel.insertPrivateTab()
            }
    }

    // Shared by both adapters to handle opening and removing tabs.
    private val onTabActionListener = object : TabActionListener {
        override fun onClick(position: Int, tabs: Tabs) {
            // Stores the new current id and posts the tab to the view model, then redraws both
            // lists so the highlight moves, notifies the listener and closes this screen; position
            // is not used.
            sharedPrefHelper.setCurrentTabId(tabs.id!!)
            tabsViewModel.currentTab.postValue(tabs)
            tabAdapter.notifyDataSetChanged()
            privateTabAdapter.notifyDataSetChanged()
            onTabActivityToMainListener?.onSelect(tabs)
            finish()
        }

        // Only removing the current tab moves the selection: with [A,B,C] and B current, A is
        // opened; with A current, B is opened; the last private tab clears the selection, and the
        // last regular tab clears it and queues a fresh tab.
        override fun onRemove(position: Int, tabs: Tabs) {
            var currentTabId = sharedPrefHelper.getCurrentTabId()
            var addFreshTab = false
                // A tab with no id, or one that is not current, skips the reselection and is only
                // removed below.
                if (tabs.id != null && currentTabId == tabs.id) {
                    if (tabs.isPrivate) {
                        /* Check Index*/
                        val index = privateTabList.indexOf(tabs)
                        // An index of -1 means the tab is missing from the last emitted copy, so
                        // no neighbour is chosen.
                        if (index != -1) {
                            /* Removed tab is at top: move to the next one */
                            if (index == 0) {
                                /* Check for last private tab*/
                                if (privateTabList.size == 1) {
                                    /* Clear selection when the last private tab is removed */
                                    sharedPrefHelper.setCurrentTabId(-1)
                                    // The private list becomes empty, so the observer has no tab
                                    // to select; isTabChange is set false so the regular observer
                                    // leaves the cleared id alone.
                                    isPrivateTabChange = true
                                    isTabChange = false
                                } else {
                                    /* Open next private tab*/
                                    val tabItem = privateTabList[index + 1]
                                    sharedPrefHelper.setCurrentTabId(tabItem.id!!)
                                    onTabActivityToMainListener?.onSelect(tabItem)
                                    finish()
                                }
                            } else {
                                /* Open previous private tab */
                                val tabItem = privateTabList[index - 1]
                                sharedPrefHelper.setCurrentTabId(tabItem.id!!)
                                onTabActivityToMainListener?.onSelect(tabItem)
                                finish()

                            }
                        }
                    } else {
                        /* Check Index*/
                        val index = tabsList.indexOf(tabs)
                        if (index != -1) {
                            /* Removed tab is at top: move to the next one */
                            if (index == 0) {
                                if (tabsList.size == 1) {
                                    /* Clear selection and create a new tab when the last tab is removed */
                                    sharedPrefHelper.setCurrentTabId(-1)
                                    isPrivateTabChange = false
                                    // Sets isTabChange so the observer selects the first tab of
                                    // the re-emitted list, which is the one inserted below.
                                    // selectLastAddedTab stays false, so the activity stays open.
                                    isTabChange = true
                                    addFreshTab = true
                                } else {
                                    /* Open next tab*/
                                    val tabItem = tabsList[index + 1]
                                    sharedPrefHelper.setCurrentTabId(tabItem.id!!)
                                    onTabActivityToMainListener?.onSelect(tabItem)
                                    finish()
                                }
                            } else {
                                /* Open previous tab */
                                val tabItem = tabsList[index - 1]
                                sharedPrefHelper.setCurrentTabId(tabItem.id!!)
                                onTabActivityToMainListener?.onSelect(tabItem)
                                finish()
                            }
                        }
                    }
                }

            // Runs in every branch: finish() above does not stop this method, so the removal still
            // reaches the listener and the view model.
            onTabActivityToMainListener?.onRemove(tabs)
            tabsViewModel.removeTab(tabs)
            // Inserted after the delete (Room runs the writes in that order), so no list holds both.
            if (addFreshTab) tabsViewModel.insertTab()
        }

    }

    // Private-mode palette for the header, the flipper background, the bottom bar and the menu
    // icon tint.
    private fun showColorToBlack() {
        relHeader.background =
            ColorDrawable(ContextCompat.getColor(this@TabsActivity, R.color.privateTabColor))
        viewFlipperTabs.background =
            ColorDrawable(ContextCompat.getColor(this@TabsActivity, R.color.privateTabColor))
        linearBottomNavView.background =
            ColorDrawable(ContextCompat.getColor(this@TabsActivity, R.color.privateTabColor))
        imgTabsMenu.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this@TabsActivity,
                R.color.privateTabColor
            )
        )
    }

    // Regular palette; unlike the private one, the flipper background is plain white rather than
    // the primary color.
    private fun showColorToWhite() {
        relHeader.background =
            ColorDrawable(ContextCompat.getColor(this@TabsActivity, R.color.colorPrimary))
        viewFlipperTabs.background = ColorDrawable(Color.WHITE)
        linearBottomNavView.background =
            ColorDrawable(ContextCompat.getColor(this@TabsActivity, R.color.colorPrimary))
        imgTabsMenu.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this@TabsActivity,
                R.color.colorPrimary
            )
        )
    }
}
