/*
 * Runs the browser's main screen: a web view whose tabs are stored through TabsViewModel, a home
 * grid of shortcut sites, an address bar with live search suggestions, bookmarks, history,
 * detection of downloadable media and download-count badges. Opening a link, a new tab or a swipe
 * to another tab all follow one path: clear currentTab, reset the stored tab id and insert or
 * remove a tab. The tab-list observer then picks a tab and posts it to tabsViewModel.currentTab,
 * and the currentTab observer loads it only while the currentTab field is null. The layout moves
 * between three modes kept in currentHomeViewMode: 0 for the home grid, 1 for typing a URL and 2
 * for browsing. BrowserView callbacks update the bar and save each tab's last page, title and
 * screenshot.
 */
package com.downloader.video.ins.ui.activities

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.downloader.Pump
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.SearchSuggestionAdapter
import com.downloader.video.ins.ads.AdManger
import com.downloader.video.ins.db.Bookmark
import com.downloader.video.ins.db.History
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.dialogs.DownloadChooserDialog
import com.downloader.video.ins.dialogs.LoadingDialog
import com.downloader.video.ins.dialogs.RateUsDialog
import com.downloader.video.ins.dialogs.YoutubeRestrictionDialog
import com.downloader.video.ins.extenstions.beGone
import com.downloader.video.ins.extenstions.beVisible
import com.downloader.video.ins.helpers.SharedPrefHelper
import com.downloader.video.ins.helpers.searchSuggestionHelper.SearchSuggestionHelper
import com.downloader.video.ins.interfaces.TabActivityToMainListener
import com.downloader.video.ins.models.AdSetting
import com.downloader.video.ins.models.AppPromotion
import com.downloader.video.ins.models.DownloadDetails
import com.downloader.video.ins.network.NetworkCall
import com.downloader.video.ins.objects.Constants
import com.downloader.video.ins.util.Resource
import com.downloader.video.ins.viewmodelfactories.AppPromotionViewModelFactory
import com.downloader.video.ins.viewmodels.AppPromotionViewModel
import com.downloader.video.ins.viewmodels.BookmarkViewModel
import com.downloader.video.ins.viewmodels.HistoryViewModel
import com.downloader.video.ins.viewmodels.TabsViewModel
import com.downloader.video.ins.views.BrowserView
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements View.OnClickListener so that one onClick handles every view that setListener
 * registers.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The tab on screen. While it is null, the next tab posted to tabsViewModel.currentTab is
     * taken and loaded. onPause and page commits write its screenshot and last page back to
     * storage.
     */
    private var currentTab: Tabs? = null
    /**
     * The latest tab list from the all-tabs observer. The swipe handler searches it for the next
     * tab.
     */
    private var tabList: List<Tabs>? = null

    private lateinit var tabsViewModel: TabsViewModel
    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var bookmarkViewModel: BookmarkViewModel
    private lateinit var appPromotionViewModel: AppPromotionViewModel

    private lateinit var sharedPrefHelper: SharedPrefHelper
    private lateinit var suggestionHelper: SearchSuggestionHelper
    private lateinit var suggestionAdapter: SearchSuggestionAdapter
    /**
     * Set by onDownloadFound and cleared at every page start, so the download button only offers
     * media found on the current page.
     */
    private var downloadDetails: DownloadDetails? = null
    /**
     * The running suggestion fetch. It is cancelled on each text change, page start and pause so
     * that stale results never reach the list.
     */
    var searchJob: Job? = null

    companion object {
        /**
         * Reassigned to the newest instance in every onCreate, so code outside this class can
         * reach the running activity.
         */
        lateinit var mainActivity: MainActivity
    }

    private var appPromotion: AppPromotion? = null
    private var bookmarkList = mutableListOf<Bookmark>()
    /**
     * Start page of a tab that was just inserted and should become current once it shows up in the
     * tab list. The list observer clears it after a match.
     */
    private var linkToShow: String? = null
    /**
     * Favicon bytes from the last onHistory callback. They are stored with the next bookmark.
     */
    private var icon: ByteArray = byteArrayOf()
    /**
     * -1 before any mode is set; then 0 for the home grid, 1 for URL entry and 2 for the web view.
     * The screenshot source and the early return in showControlsForSimpleHome both depend on it.
     */
    private var currentHomeViewMode: Int = -1
    /**
     * Limits the restriction dialog to one showing per activity instance.
     */
    private var isOneTimeShow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order matters. initControls creates sharedPrefHelper, and the ad fetch and
        // handleIntent read it. handleIntent sets linkToShow and the tab id before the observers
        // are registered, so the first tab list that arrives already sees them.
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        mainActivity = this
        // Asking for permission does not block; setup goes on while the system prompt is open.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    101)
        }

        initViewModels()

        initControls()

        getAdDataIfNeeded()

        handleIntent(intent)

        subscribeObserver()

        setListener()

        applySetting()

        showRatingDialogIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads Pump's list every time the screen comes back, so the badge shows the current
        // number of running downloads.
        showDownloadingBadge()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A running instance gets new links here and handles them the same way as at launch.
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Saves a fresh screenshot of the visible tab before the activity leaves the foreground.
        currentTab?.let {
            it.image = saveAndGetPathScreenShot()
            tabsViewModel.insertTab(it)
        }
        searchJob?.cancel()
    }

    override fun onBackPressed() {
        // Back goes through web history first. The tab's lastPage is saved so that it reopens on
        // this page, and a failed save is ignored. With no history, a visible toolbar means the
        // home grid is showing, so the activity closes; otherwise the screen returns to home.
        if (webView.canGoBack) {
            webView.goBack()
            currentTab?.let {
                try {
                    it.lastPage = webView.url
                    tabsViewModel.insertTab(it)
                } catch (e: Exception) {
                }
            }
            return
        }
        if (toolbar.visibility == View.VISIBLE) {
            super.onBackPressed()
        } else {
            showControlsForSimpleHome()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        // The item with id action_previous_page calls goForward, so it is enabled only when
        // forward history exists. The isInitialized check exists because setSupportActionBar runs
        // before initControls assigns the helper, so the menu can be prepared earlier.
        menu?.findItem(R.id.action_previous_page)?.isEnabled = webView.canGoForward
        if (this::sharedPrefHelper.isInitialized) {
            menu?.findItem(R.id.action_desktop_site)?.isChecked = sharedPrefHelper.setting.isDesktopMode
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The bookmark, history and settings screens are opened by handing the intent to
        // AdManger's showInterstitialAd instead of calling startActivity. The toolbar's desktop
        // toggle uses the variant that does not reload the page.
        when (item.itemId) {

            R.id.action_bookmarks -> {
                val intent = Intent(this@MainActivity, BookmarkActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }
            R.id.action_desktop_site -> {
                toggleUserAgentNoReload(item)
            }
            R.id.action_history -> {
                val intent = Intent(this@MainActivity, HistoryActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }
            R.id.action_new_private_tab -> {
                // A home-page tab: the fourth argument, the start page, is null and the last flag
                // marks it private. openInNewTab makes it current.
                val privateTab = Tabs(null,
                        "Homepage",
                        null,
                        null,
                        true)

                openInNewTab(privateTab)
            }
            R.id.action_new_tab -> {
                val normalTab = Tabs(null,
                        "Homepage",
                        null,
                        null,
                        false)
                openInNewTab(normalTab)
            }
            R.id.action_previous_page -> {
                // Switches to the browsing layout before navigating, because in any other mode the
                // web view is hidden.
                prepareSearchGround()
                webView.goForward()
            }
            R.id.action_setting -> {
                val intent = Intent(this@MainActivity, SettingActivity::class.java)
                AdManger.getInstance().showInterstitialAd(this, intent)
            }
            R.id.action_share_with_friends -> {
                shareApp()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        // The bar, scanner icon, home search box and text field all open URL entry. The shortcut
        // tiles load fixed sites. The bottom navigation opens other screens and sets their
        // fromHome flag first.
        if (view == lblUrl) {
            prepareForEnterUrl()
        } else if (view == imgScanner) {
            prepareForEnterUrl()
        } else if (view == relSearchShowCase) {
            prepareForEnterUrl()
        } else if (view == txtUrl) {
            prepareForEnterUrl()
        } else if (view == imgRefresh) {
            handleRefreshClick()
        } else if (view == relGoogle) {
            directSearch("https://www.google.com/")
        } else if (view == relYahoo) {
            directSearch("https://in.yahoo.com/")
        } else if (view == relPintrest) {
            directSearch("https://in.pinterest.com/")
        } else if (view == relTwitter) {
            directSearch("https://twitter.com/")
        } else if (view == relFacebook) {
            directSearch("https://www.facebook.com/")
        } else if (view == relInstagram) {
            directSearch("https://www.instagram.com/")
        } else if (view == relWhatsapp) {
            val intent = Intent(this@MainActivity, WhatsAppStatusSaverActivity::class.java)
            AdManger.getInstance().showInterstitialAd(this, intent)
        } else if (view == relTiktok) {
            directSearch("https://www.tiktok.com/")
        } else if (view == relBottomHome) {
            showControlsForSimpleHome()
        } else if (view == relBottomMyFiles) {
            MyFilesActivity.fromHome = true
            val intent = Intent(this@MainActivity, MyFilesActivity::class.java)
            AdManger.getInstance().showInterstitialAd(this, intent)
        } else if (view == relBottomDownload) {
            DownloadingActivity.fromHome = true
            val intent = Intent(this@MainActivity, DownloadingActivity::class.java)
            AdManger.getInstance().showInterstitialAd(this, intent)
        } else if (view == relBottomTabs) {
            startTabActivity()
        } else if (view == imgBookmark) {
            toggleBookmark()
        } else if (view == imgMoreMenu) {
            showBrowsingPopUpMenu()
        } else if (view == fabDownload) {
            showDownloadDialog()
        } else if (view == relPromotion) {
            openPromotionApp()
        }
    }

    private fun initViewModels() {

        // Each view model is scoped to this activity through ViewModelProvider, so it survives
        // configuration changes. The tab, history and bookmark factories come from RepoProvider.
        tabsViewModel = ViewModelProvider(this,
                RepoProvider.provideTabsViewModelFactory(this)).get(TabsViewModel::class.java)

        historyViewModel = ViewModelProvider(this,
                RepoProvider.provideHistoryViewModelFactory(this)).get(HistoryViewModel::class.java)

        bookmarkViewModel = ViewModelProvider(this,
                RepoProvider.provideBookmarkViewModelFactory(this)).get(BookmarkViewModel::class.java)

        appPromotionViewModel = ViewModelProvider(this,
                AppPromotionViewModelFactory()).get(AppPromotionViewModel::class.java)
    }

    private fun initControls() {

        sharedPrefHelper = SharedPrefHelper(this)
        suggestionHelper = SearchSuggestionHelper.getInstance(this)

        suggestionAdapter = SearchSuggestionAdapter(this)
        // Tapping a suggestion searches for it at once. The write action only copies it into the
        // field so it can be edited, and that text change starts a new suggestion fetch through
        // textWatcher.
        suggestionAdapter.setOnItemClickListener {

            performSearch(it.title)
        }
        suggestionAdapter.setOnItemWriteListener {

            txtUrl.setText(it.title)
        }
    }

    private fun getAdDataIfNeeded() {
        // Runs only while no ad data is cached. The request runs on GlobalScope, away from the
        // main thread. The dialog is dismissed with state loss allowed because the activity may
        // already be stopped when the response arrives.
        if (sharedPrefHelper.adSetting.data == null) {

            val dialog = LoadingDialog()
            dialog.arguments = Bundle().apply {
                this.putString("loading_message", "")
            }
            dialog.show(supportFragmentManager, dialog::class.java.simpleName)

            GlobalScope.launch {
                try {
                    val response = NetworkCall.getPostResponse("get_ads.php")
                    dialog.dismissAllowingStateLoss()
                    if (response.isSuccessful) {
                        val body = response.body()?.string()
                        if (!body.isNullOrEmpty()) {
                            // A non-empty JSON body is parsed into AdSetting, stored and used to
                            // refresh the banner. The return skips the fallback below.
                            sharedPrefHelper.adSetting = Gson().fromJson(body, AdSetting::class.java)
                            bannerAd.refresh()
                            return@launch
                        }
                    }
                } catch (e: Exception) {
                    dialog.dismissAllowingStateLoss()
                }
                // No usable ad data: store an empty setting
                sharedPrefHelper.adSetting = AdSetting("0", AdSetting.Data())
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        // Covers two sources: a data URI on the intent and a "link_to_show" extra. Each one
        // inserts a new tab whose start page is the link and sets linkToShow so the list observer
        // selects that tab. If both are present, two tabs are inserted and the extra's link wins,
        // because it is assigned last.
        val linkFromOtherApp = intent?.dataString
        if (linkFromOtherApp != null) {
            currentTab = null
            sharedPrefHelper.currentTabId = -1
            val tab = Tabs(null, "Home page", null, linkFromOtherApp, false)
            linkToShow = linkFromOtherApp
            tabsViewModel.insertTab(tab)
        }

        if (intent?.hasExtra("link_to_show") == true) {
            currentTab = null
            sharedPrefHelper.currentTabId = -1
            val link = intent.getStringExtra("link_to_show")
            val tab = Tabs(null, "Home page", null, link, false)
            linkToShow = link
            tabsViewModel.insertTab(tab)
        }
    }

    private fun subscribeObserver() {
        // Picks the tab to show in this priority: a match on linkToShow by lastPage, then the
        // stored current tab id, then the last tab in the list. If nothing matches, for example
        // when the inserted tab has not reached the list yet, nothing is posted and a later
        // emission tries again. When several tabs share the page, firstOrNull takes the first.
        tabsViewModel.allTabs?.observe(this, Observer {
            tabList = it.toMutableList()
            var tab: Tabs? = null
            if (linkToShow != null) {
                tab = it.firstOrNull { tabs -> tabs.lastPage == linkToShow }
            } else if (sharedPrefHelper.currentTabId != -1) {
                tab = it.firstOrNull { tabs -> tabs.id == sharedPrefHelper.currentTabId }
            } else if (it.isNotEmpty()) {
                tab = it.last()
            }
            if (tab != null) {
                linkToShow = null
                sharedPrefHelper.currentTabId = tab.id!!
                tabsViewModel.currentTab.postValue(tab)
            }
        })
        // Every list emission posts a tab again, including those caused by saving the current tab.
        // This observer ignores them while currentTab is set, so the page is not reloaded each
        // time. It switches only after a caller has nulled the field.
        tabsViewModel.currentTab.observe(this, Observer { tabs ->
            if (currentTab == null) {
                currentTab = tabs
                invalidateOptionsMenu()
                // Private tabs get the dark palette and normal tabs the regular one, before any
                // content is shown.
                if (currentTab!!.isPrivate) {
                    fillColorBlack()
                } else {
                    fillColorRed()
                }
                val lastPage = tabs.lastPage
                // A tab without a last page opens on the home grid; otherwise its saved page is
                // loaded in browsing mode.
                if (lastPage.isNullOrEmpty()) {
                    fillData()
                } else {
                    prepareSearchGround()
                    webView.load(lastPage)
                }
            }
        })

        appPromotionViewModel.appPromotionLive.observe(this,
                Observer {
                    // Only Success shows the promotion card, with the image loaded through Glide.
                    // Error and Loading hide it and clear appPromotion, so tapping the card then
                    // does nothing.
                    when (it) {
                        is Resource.Success -> {
                            appPromotion = it.data

                            relPromotion.beVisible()
                            Glide.with(this).load(it.data?.data?.image)
                                    .into(imgAppPromotion)
                            lblPromotionAppName.text = it.data?.data?.appName
                        }

                        is Resource.Error -> {
                            appPromotion = null
                            relPromotion.beGone()
                        }

                        is Resource.Loading -> {
                            appPromotion = null
                            relPromotion.beGone()
                        }

                        else -> {

                        }
                    }
                })

        subscribeBookmarkObserver()

    }

    private fun subscribeBookmarkObserver() {
        // Keeps bookmarkList current and re-checks the bookmark icon against the current URL
        // whenever the stored bookmarks change.
        bookmarkViewModel.bookMarkList.observe(this, Observer {
            bookmarkList = it.toMutableList()
            checkIsInBookmark()
        })
    }

    private fun setListener() {
        lblUrl.setOnClickListener(this)
        imgScanner.setOnClickListener(this)
        relSearchShowCase.setOnClickListener(this)
        imgBookmark.setOnClickListener(this)
        imgMoreMenu.setOnClickListener(this)
        imgRefresh.setOnClickListener(this)
        relGoogle.setOnClickListener(this)
        relYahoo.setOnClickListener(this)
        relPintrest.setOnClickListener(this)
        relFacebook.setOnClickListener(this)
        relInstagram.setOnClickListener(this)
        relTwitter.setOnClickListener(this)
        relWhatsapp.setOnClickListener(this)
        relTiktok.setOnClickListener(this)
        relBottomHome.setOnClickListener(this)
        relBottomMyFiles.setOnClickListener(this)
        relBottomDownload.setOnClickListener(this)
        relBottomTabs.setOnClickListener(this)
        fabDownload.setOnClickListener(this)
        relPromotion.setOnClickListener(this)

        swipeRefreshToWebView.setOnRefreshListener {
            // The spinner is cleared at once; progressLoading shows loading progress instead.
            webView.reload()
            swipeRefreshToWebView.isRefreshing = false
        }

        // Focusing the field switches to URL entry, which also clears the text in it.
        txtUrl.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                prepareForEnterUrl()
            }
        }

        txtUrl.setOnEditorActionListener(onEditorActionListener)

        txtUrl.addTextChangedListener(textWatcher)

        webView.webViewEventListener = webViewEventListener

        // Pull-to-refresh only while the page is scrolled to the top
        swipeRefreshToWebView.viewTreeObserver.addOnScrollChangedListener {
            swipeRefreshToWebView.isEnabled = webView.getScrollY == 0
        }
    }

    private fun applySetting() {
        // Invalidating the menu makes onPrepareOptionsMenu read the stored desktop-mode flag
        // again.
        invalidateOptionsMenu()
    }

    private fun showRatingDialogIfNeeded() {
        // The dialog is shown when the count is between 1 and 5, and the count is raised
        // afterwards. If the stored count starts at 0, the dialog appears on the second through
        // sixth launches.
        if (sharedPrefHelper.appOpenCount in 1..5) {
            val dialog = RateUsDialog()
            dialog.show(supportFragmentManager, dialog::class.java.simpleName)
        }
        sharedPrefHelper.appOpenCount = sharedPrefHelper.appOpenCount + 1
    }

    private fun fillData() {
        // Used for a tab with no last page: the home grid is shown and the suggestion list is
        // attached.
        showControlsForSimpleHome()
        recyclerHomeSearch.adapter = suggestionAdapter
    }

    /**
     * Every editor action, whatever its actionId, searches for the current text. Returning true
     * consumes the event.
     */
    private val onEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        performSearch(txtUrl.text.toString())
        hideKeyboard()
        true
    }

    private fun handleRefreshClick() {
        // The tag on imgRefresh records the button's current role. prepareForEnterUrl sets
        // "search_image", onPageStartLoading sets "clear_image" and onPageCommitVisible sets
        // "refresh_image". In the clear role, the text field is emptied only when
        // stopLoadingPage() returns false.
        if (imgRefresh.tag == "refresh_image") {
            hideKeyboard()
            webView.reload()
        } else if (imgRefresh.tag == "clear_image") {
            if (!webView.stopLoadingPage()) {
                txtUrl.setText(null)
            }
        } else if (imgRefresh.tag == "search_image") {
            performSearch(txtUrl.text.toString())
        }
    }

    private fun performSearch(searchKeyword: String) {
        // Empty input goes back to home instead of loading anything.
        if (searchKeyword.isEmpty()) {
            showControlsForSimpleHome()
            return
        }
        hideKeyboard()
        // The engine URL is read fresh from the settings, and "%s" is appended as the slot where
        // composeSearchUrl inserts the query.
        val searchEngineUrl = SharedPrefHelper(this).setting.currentEngineUrl + "%s"

        prepareSearchGround()
        webView.load(smartUrlFilter(searchKeyword.trim(), true, searchEngineUrl))

    }

    /**
     * Has three outcomes. Input that matches ACCEPTED_URI_SCHEMA keeps its text with the scheme in
     * lowercase, and spaces become %20 if the result is still a web URL. Input without spaces that
     * looks like a web URL goes through URLUtil.guessUrl, which adds a scheme. Anything else, for
     * example "cute cats", becomes the engine URL with the encoded query in the %s slot, or ""
     * when canBeSearch is false.
     */
    private fun smartUrlFilter(url: String, canBeSearch: Boolean, searchUrl: String): String {
        val inUrl = url.trim()
        val hasSpace = inUrl.contains(' ')
        val matcher = Constants.ACCEPTED_URI_SCHEMA.matcher(inUrl)
        if (matcher.matches()) {
            // force scheme to lowercase
            val scheme = matcher.group(1)
                    ?: throw IllegalArgumentException("matches() implies this is non null")
            val lcScheme = scheme.toLowerCase(Locale.getDefault())
            val result = if (lcScheme != scheme) lcScheme + matcher.group(2) else inUrl
            return if (hasSpace && Patterns.WEB_URL.matcher(result).matches()) {
                result.replace(" ", "%20")
            } else result
        }
        if (!hasSpace) {
            if (Patterns.WEB_URL.matcher(inUrl).matches()) {
                return URLUtil.guessUrl(inUrl)
            }
        }
        return if (canBeSearch) {
            URLUtil.composeSearchUrl(inUrl, searchUrl, "%s")
        } else ""
    }

    /**
     * The page loads in the ad callback, so it starts only once the interstitial flow finishes. A
     * null intent is passed because no screen is opened.
     */
    private fun directSearch(url: String) {

        AdManger.getInstance().showInterstitialAd(this, null) {
            prepareSearchGround()
            webView.load(url)
        }

    }

    private fun startTabActivity() {
        // TabsActivity gets this listener through a static field, which must be set before the
        // activity starts.
        TabsActivity.onTabActivityToMainListener = onTabActivityToMainListener
        TabsActivity.fromHome = true
        val intent = Intent(this, TabsActivity::class.java)
        AdManger.getInstance().showInterstitialAd(this, intent)
    }

    private val onTabActivityToMainListener = object : TabActivityToMainListener {
        override fun onSelect(tabs: Tabs) {
            // Nulling currentTab first has two effects: showControlsForSimpleHome's reset of
            // lastPage does not touch the tab being left, and the currentTab observer takes the
            // selected tab.
            currentTab = null
            showControlsForSimpleHome()
            tabsViewModel.currentTab.postValue(tabs)
        }

        // A closed tab that is still shown is dropped, so onPause cannot store it again.
        override fun onRemove(tabs: Tabs) {
            if (currentTab?.id == tabs.id) currentTab = null
        }
    }

    private fun toggleBookmark() {
        // The tag holds the bookmark state, which checkIsInBookmark keeps in line with the stored
        // list. Adding saves the last favicon, the tab title and the URL; removing deletes by URL.
        // Any other tag does nothing.
        when (imgBookmark.tag.toString()) {
            "bookmark" -> {
                imgBookmark.setImageResource(R.drawable.ic_bookmarked)
                imgBookmark.tag = "bookmarked"
                bookmarkViewModel.insert(Bookmark(null,
                        icon,
                        currentTab?.title,
                        webView.url))
            }
            "bookmarked" -> {
                imgBookmark.setImageResource(R.drawable.ic_bookmark)
                imgBookmark.tag = "bookmark"
                bookmarkViewModel.delete(webView.url)
            }
        }
    }

    private fun showBrowsingPopUpMenu() {
        // Offers the same actions as the toolbar menu plus copy and share. The desktop toggle here
        // reloads the page. Item states are set after show(), and the forward item is only updated
        // when a tab is current.
        val popup = PopupMenu(this, imgMoreMenu)
        popup.menuInflater
                .inflate(R.menu.menu_browsing, popup.menu)

        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_bookmarks -> {
                    val intent = Intent(this@MainActivity, BookmarkActivity::class.java)
                    AdManger.getInstance().showInterstitialAd(this, intent)
                }
                R.id.action_copy_link -> {
                    copyLink()
                }
                R.id.action_desktop_site_browsing -> {
                    toggleUserAgentReload(item)
                }
                R.id.action_history -> {
                    val intent = Intent(this@MainActivity, HistoryActivity::class.java)
                    AdManger.getInstance().showInterstitialAd(this, intent)
                }
                R.id.action_new_private_tab -> {
                    val privateTab = Tabs(null,
                            "Homepage",
                            null,
                            null,
                            true)

                    openInNewTab(privateTab)
                }
                R.id.action_new_tab -> {
                    val normalTab = Tabs(null,
                            "Homepage",
                            null,
                            null,
                            false)
                    openInNewTab(normalTab)
                }
                R.id.action_previous_page -> {
                    prepareSearchGround()
                    webView.goForward()
                }
                R.id.action_setting -> {
                    val intent = Intent(this@MainActivity, SettingActivity::class.java)
                    AdManger.getInstance().showInterstitialAd(this, intent)
                }
                R.id.action_share -> {
                    shareLink()
                }
                R.id.action_share_with_friends -> {
                    shareApp()
                }
            }
            true
        }
        popup.show()
        if (currentTab != null)
            popup.menu.findItem(R.id.action_previous_page)?.isEnabled = webView.canGoForward

        popup.menu.findItem(R.id.action_desktop_site_browsing)?.isChecked = sharedPrefHelper.setting.isDesktopMode

    }

    private fun showDownloadDialog() {
        // Does nothing until media has been found on the current page. The details go to the
        // dialog serialized under "download_details".
        if (downloadDetails != null) {
            val downloadChooserDialog = DownloadChooserDialog()
            downloadChooserDialog.arguments = Bundle().apply {
                this.putSerializable("download_details", downloadDetails)
            }
            downloadChooserDialog.show(supportFragmentManager, downloadChooserDialog::class.java.simpleName)
        }
    }

    private fun openPromotionApp() {
        // Opens the promoted app's URL with ACTION_VIEW. Nothing happens while no promotion is
        // loaded.
        appPromotion?.let {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.data?.url))
            startActivity(intent)
        }
    }

    /**
     * Flips the menu check, switches the web view's user agent with a reload, and writes the
     * modified setting back through its setter so the flag is stored.
     */
    private fun toggleUserAgentReload(menuItem: MenuItem) {

        val setting = sharedPrefHelper.setting

        if (menuItem.isChecked) {

            menuItem.isChecked = false
            webView.setMobileUserAgent()
            setting.isDesktopMode = false

        } else {

            menuItem.isChecked = true
            webView.setDesktopUserAgent()
            setting.isDesktopMode = true
        }

        sharedPrefHelper.setting = setting
    }

    /**
     * Same as toggleUserAgentReload, but uses the BrowserView methods that leave the page as it
     * is.
     */
    private fun toggleUserAgentNoReload(menuItem: MenuItem) {

        val setting = sharedPrefHelper.setting

        if (menuItem.isChecked) {

            menuItem.isChecked = false
            webView.setMobileUserAgentNoReload()
            setting.isDesktopMode = false

        } else {

            menuItem.isChecked = true
            webView.setDesktopUserAgentNoReload()
            setting.isDesktopMode = true
        }

        sharedPrefHelper.setting = setting
    }

    private fun shareApp() {
        // The shared text ends with a store listing link built from this app's packageName.
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "Hello Friends,  Install an amazing application from Play store to download video from video site Download app from below link \n\n https://play.google.com/store/apps/details?id=$packageName")
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, "Invite Friends via")
        startActivity(shareIntent)
    }

    private fun showControlsForSimpleHome() {
        // Returning early when already home keeps repeated back presses and tab events from
        // resetting the screen again. Otherwise the grid is shown, a new promotion is requested,
        // and the current tab's lastPage is cleared and saved so the tab reopens on home. Save
        // errors are ignored.
        if (currentHomeViewMode == 0) {
            return
        }
        relTopSearch.beGone()
        relSearchShowCase.beVisible()
        recyclerHomeSearch.beGone()
        suggestionAdapter.differ.submitList(null)
        toolbar.beVisible()
        fabDownload.beGone()
        linearBottomNavView.beVisible()
        txtUrl.setText(null)
        invalidateOptionsMenu()
        webView.hide()
        scrollView.beVisible()
        progressLoading.beGone()
        scrollView.foreground = ColorDrawable(Color.TRANSPARENT)

        showAppPromotion()

        currentHomeViewMode = 0
        currentTab?.let {
            try {
                it.lastPage = null
                tabsViewModel.insertTab(it)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Has no early return, so calling it again clears any typed text. It turns the bar button into
     * a search button, puts a colored foreground over the grid and shows the suggestion list.
     */
    private fun prepareForEnterUrl() {
        toolbar.beGone()
        relTopSearch.beVisible()
        relSearchShowCase.beGone()
        imgRefresh.setImageResource(R.drawable.ic_search)
        imgRefresh.tag = "search_image"
        scrollView.foreground = ColorDrawable(Color.parseColor("#68000000"))
        recyclerHomeSearch.beVisible()
        progressLoading.beVisible()
        progressLoading.progress = 0
        recyclerHomeSearch.adapter = suggestionAdapter
        fabDownload.beGone()
        txtUrl.setText(null)
        suggestionAdapter.differ.submitList(null)
        currentHomeViewMode = 1
    }

    /**
     * Must run before the web view loads anything, because the other modes hide it. It leaves the
     * bottom navigation and the download button as they are.
     */
    private fun prepareSearchGround() {
        webView.show()
        suggestionAdapter.differ.submitList(null)
        recyclerHomeSearch.beGone()
        relTopSearch.beVisible()
        relSearchShowCase.beGone()
        toolbar.beGone()
        scrollView.beGone()
        progressLoading.progress = 0
        currentHomeViewMode = 2
    }

    /**
     * In modes 0 and 1 it snapshots the home container through its drawing cache. In any other
     * mode it draws the web view's picture onto a bitmap that is as wide as the picture (500 if
     * the width is 0) and always 1000 tall, so taller pages keep only their top part.
     */
    private fun saveAndGetPathScreenShot(): String {


        var bitmap: Bitmap? = null
        if (currentHomeViewMode == 0 || currentHomeViewMode == 1) {
            relContainerForScrollviewSndSearch.isDrawingCacheEnabled = true
            relContainerForScrollviewSndSearch.buildDrawingCache()
            bitmap = Bitmap.createBitmap(relContainerForScrollviewSndSearch.drawingCache)
            relContainerForScrollviewSndSearch.isDrawingCacheEnabled = false
        } else {

            val picture = webView.capturePicture()
            val b = Bitmap.createBitmap(
                    if (picture.width > 0) picture.width else 500, 1000,
                    Bitmap.Config.ARGB_8888
            )
            val c = Canvas(b)

            val pictureDrawable = PictureDrawable(picture)

            c.drawPicture(pictureDrawable.picture)

            bitmap = b
        }

        // The file is named after the tab id and replaced on every save. When no tab is current
        // the name becomes "null.png". PNG is lossless, so the quality value has no effect. The
        // returned path is stored as the tab's image.
        val file = File(getExternalFilesDir(null)?.path, "${currentTab?.id}.png")
        if (file.exists())
            file.delete()
        file.createNewFile()
        val bytes = ByteArrayOutputStream()
        bitmap!!.compress(Bitmap.CompressFormat.PNG, 90, bytes)
        val bitmapData = bytes.toByteArray()

        file.writeBytes(bitmapData)
        return file.path
    }

    private fun showAppPromotion() {
        // Only starts the request; the result comes back through the appPromotionLive observer.
        appPromotionViewModel.getAppPromotion()
    }

    private val textWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // Each edit cancels the previous fetch. Empty text clears the list; otherwise a coroutine
        // on the main dispatcher gets suggestions for the text and submits them.
        override fun afterTextChanged(s: Editable?) {
            searchJob?.cancel()
            if (s.isNullOrEmpty()) {
                suggestionAdapter.differ.submitList(null)
            } else {
                searchJob = GlobalScope.launch(Dispatchers.Main) { suggestionAdapter.differ.submitList(suggestionHelper.getSuggestions(s.toString())) }
            }
        }
    }

    private val webViewEventListener = object : BrowserView.WebViewEventListener {
        // Example with same-kind tabs [A, B, C]: with B current, index 1 stores C's id, B is
        // removed, and the list observer selects C. With C current, 2 + 1 >= 3, so the id is reset
        // and insertTab() adds a new tab, which is taken as the last tab. If the current tab is
        // not found, indexOf(null) gives -1, so the first same-kind tab is chosen.
        override fun onRightToLeftSwipe() {
            // Move to the next tab of the same kind (private or normal), or open a new one
            val currentIsPrivate = currentTab?.isPrivate == true
            val tabList = tabList?.filter { it.isPrivate == currentIsPrivate }
            val index = tabList?.indexOf(tabList.firstOrNull { it.id == currentTab?.id }) ?: -1
            if ((index + 1) >= (tabList?.size ?: 0)) {
                sharedPrefHelper.currentTabId = -1
                tabsViewModel.insertTab()
            } else {
                sharedPrefHelper.currentTabId = tabList?.get(index + 1)?.id ?: -1
            }
            tabsViewModel.removeTab(currentTab)
            currentTab = null
        }

        override fun onPageCommitVisible() {
            // Runs once the page is visible: the bar shows the URL, the button becomes refresh,
            // and the bookmark icon is re-checked. The tab's page, screenshot and title are then
            // saved.
            txtUrl.setText(webView.url)
            imgRefresh.setImageResource(R.drawable.ic_refresh)
            imgRefresh.tag = "refresh_image"
            progressLoading.beGone()
            checkIsInBookmark()
            currentTab?.let {

                it.lastPage = webView.url
                it.image = saveAndGetPathScreenShot()
                it.title = webView.title
                tabsViewModel.insertTab(it)
            }
            val url = webView.url
            // The restriction dialog opens on the first visit to one of four fixed home URLs
            // during this activity's life.
            if ((url == "https://www.youtube.com/" || url == "http://www.youtube.com/" || url == "https://m.youtube.com/" || url == "http://m.youtube.com/") && !isOneTimeShow) {
                isOneTimeShow = true
                val restrictionDialog = YoutubeRestrictionDialog()
                restrictionDialog.show(supportFragmentManager, restrictionDialog::class.java.simpleName)
            }
        }

        override fun onPageStartLoading() {
            // Turns the button into clear while the page loads. It also drops the previous page's
            // download details and hides their button.
            progressLoading.beVisible()
            searchJob?.cancel()
            imgRefresh.setImageResource(R.drawable.ic_clear)
            imgRefresh.tag = "clear_image"
            txtUrl.setText(webView.url)
            fabDownload.beGone()
            recyclerHomeSearch.beGone()
            suggestionAdapter.differ.submitList(null)
            downloadDetails = null
        }

        override fun onProgressChange(progress: Int) {
            progressLoading.progress = progress
        }

        override fun onDownloadFound(downloadDetails: DownloadDetails) {
            // Stores the found media for the download dialog and shows the button with its
            // animation.
            this@MainActivity.downloadDetails = downloadDetails
            fabDownload.beVisible()
            fabDownload.showAnimation()
        }

        override fun onHistory(history: History) {

            // The favicon is kept even in private tabs, for bookmarking. History is only written
            // when a current tab exists and it is not private.
            history.icon?.let {
                icon = it
            }

            currentTab?.let {
                if (!it.isPrivate) {
                    historyViewModel.insert(history)
                }
            }
        }

        override fun hideToolbar() {

        }

        override fun showToolbar() {

        }
    }

    fun openInNewTab(tabs: Tabs) {
        // Resets state the same way handleIntent does. linkToShow matches a tab that has a start
        // page; with a null page the observer falls back to the last tab.
        currentTab = null
        sharedPrefHelper.currentTabId = -1
        linkToShow = tabs.lastPage
        tabsViewModel.insertTab(tabs)
    }

    fun openInBackgroundTab(tabs: Tabs) {
        // Leaves currentTab, the stored id and linkToShow unchanged, so the list observer stays on
        // the visible tab.
        tabsViewModel.insertTab(tabs)
    }

    fun refreshBookmark() {
        // Subscribes the bookmark observer again.
        subscribeBookmarkObserver()
    }

    private fun copyLink() {
        // Copies the current URL as plain text labelled "url" and confirms with a toast.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("url", webView.url)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    private fun shareLink() {
        // Shares the current URL as plain text through the system chooser.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, webView.url)
        startActivity(Intent.createChooser(intent, "Share with"))
    }

    private fun checkIsInBookmark() {

        val link = webView.url
        val bookmark = bookmarkList.firstOrNull { it.siteUrl == link }

        if (bookmark == null) {

            imgBookmark.setImageResource(R.drawable.ic_bookmark)
            imgBookmark.tag = "bookmark"

        } else {
            imgBookmark.setImageResource(R.drawable.ic_bookmarked)
            imgBookmark.tag = "bookmarked"

        }
    }

    fun showDownloadingBadge() {
        // 0 running downloads hides the badge, 1 to 9 shows the number, and 10 or more shows "9+".
        // The tag keeps the exact count.
        val downloading = Pump.getDownloadingList()
        lblDownloadingCount.beVisible()

        if (downloading.size >= 10) {
            lblDownloadingCount.text = "9+"
        } else if (downloading.size == 0) {
            lblDownloadingCount.beGone()
        } else {
            lblDownloadingCount.text = downloading.size.toString()
        }
        lblDownloadingCount.tag = downloading.size
    }

    fun showDownloadedBadge() {
        // Adds one to the count kept in the tag, so the tag must already hold an integer, as
        // removeDownloadedBadge leaves it. Example: a tag of 9 gives 10, which shows "9+".
        val count = lblDownloadedCount.tag.toString().toInt() + 1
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

    fun removeDownloadedBadge() {
        // Resets the counter that showDownloadedBadge increments and hides the badge.
        lblDownloadedCount.tag = 0
        lblDownloadedCount.beGone()
    }

    fun loadUrl(url: String) {
        // Loads directly without prepareSearchGround, so the layout mode stays the same.
        webView.loadUrl(url)
    }

    private fun fillColorBlack() {
        // The private-tab palette, applied by the currentTab observer. fillColorRed sets the same
        // views back to the normal palette.
        relSearchBackground.background = ContextCompat.getDrawable(this, R.drawable.enter_url_background_dark)
        relSearchBackgroundTop.background = ContextCompat.getDrawable(this, R.drawable.enter_url_background_dark)
        toolbar.background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        relContainerForScrollviewSndSearch.background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))

        scrollView.background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        linearBottomNavView.background = ColorDrawable(ContextCompat.getColor(this, R.color.privateTabColor))
        imgHome.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.privateTabColor))

        lblGoogle.setTextColor(Color.WHITE)
        lblYahoo.setTextColor(Color.WHITE)
        lblPintrest.setTextColor(Color.WHITE)
        lblTwitter.setTextColor(Color.WHITE)
        lblFacebook.setTextColor(Color.WHITE)
        lblInstagram.setTextColor(Color.WHITE)
        lblWhatsapp.setTextColor(Color.WHITE)
        lblTiktok.setTextColor(Color.WHITE)

        lblPromotionAppName.setTextColor(Color.WHITE)
    }

    private fun fillColorRed() {

        relSearchBackground.background = ContextCompat.getDrawable(this, R.drawable.enter_url_background)
        relSearchBackgroundTop.background = ContextCompat.getDrawable(this, R.drawable.enter_url_background)
        toolbar.background = ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        relContainerForScrollviewSndSearch.background = ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))

        scrollView.background = ColorDrawable(Color.WHITE)
        linearBottomNavView.background = ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary))
        imgHome.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary))

        lblGoogle.setTextColor(Color.BLACK)
        lblYahoo.setTextColor(Color.BLACK)
        lblPintrest.setTextColor(Color.BLACK)
        lblTwitter.setTextColor(Color.BLACK)
        lblFacebook.setTextColor(Color.BLACK)
        lblInstagram.setTextColor(Color.BLACK)
        lblWhatsapp.setTextColor(Color.BLACK)
        lblTiktok.setTextColor(Color.BLACK)

        lblPromotionAppName.setTextColor(Color.BLACK)
    }

    private fun hideKeyboard() {
        // Uses the content root's window token, so the keyboard closes whichever view has focus.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view: View = findViewById<View>(android.R.id.content)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
