/*
 * Shows the stored bookmarks in a list that follows BookmarkViewModel's live data and handles each
 * row's actions: delete, rename, open in a new tab, copy link and share. Deletes and renames also
 * ask MainActivity to refresh its bookmark state. Opening a bookmark hands it to MainActivity's
 * static instance and closes this screen.
 */
package com.downloader.video.ins.ui.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.BookmarkAdapter
import com.downloader.video.ins.db.Bookmark
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.extenstions.riskyCode
import com.downloader.video.ins.interfaces.BookmarkItemListener
import com.downloader.video.ins.viewmodels.BookmarkViewModel
import kotlinx.android.synthetic.main.activity_bookmark.*

class BookmarkActivity : AppCompatActivity() {

    private lateinit var bookmarkViewModel: BookmarkViewModel
    private lateinit var bookmarkAdapter: BookmarkAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)
        // RepoProvider's factory supplies the view model's dependencies, and ViewModelProvider
        // keeps the same instance across configuration changes.
        bookmarkViewModel = ViewModelProvider(
            this,
            RepoProvider.provideBookmarkViewModelFactory(this)
        ).get(BookmarkViewModel::class.java)
        bookmarkAdapter = BookmarkAdapter(this, bookmarkItemListener)
        recyclerBookmark.adapter = bookmarkAdapter
        // Each change in the stored bookmarks submits the new list; observing with this activity
        // stops updates once it is destroyed.
        bookmarkViewModel.bookMarkList.observe(this, Observer {
            bookmarkAdapter.submitList(it)
        })
    }

    // Keeps MainActivity's bookmark star in step; nothing to do when MainActivity was never created.
    private fun refreshMainBookmark() {
        riskyCode { MainActivity.mainActivity.refreshBookmark() }
    }

    // Property initializers run at construction, so this is already set when onCreate passes it to
    // the adapter.
    private val bookmarkItemListener = object : BookmarkItemListener {
        override fun onDelete(bookmark: Bookmark) {
            bookmarkViewModel.delete(bookmark)
            refreshMainBookmark()
        }

        override fun editBookmark(bookmark: Bookmark) {
            val txtTitle = EditText(this@BookmarkActivity)
            txtTitle.setText(bookmark.title)
            AlertDialog.Builder(this@BookmarkActivity)
                .setTitle(R.string.edit_bookmark)
                .setView(txtTitle)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    bookmarkViewModel.update(
                        Bookmark(bookmark.id, bookmark.icon, txtTitle.text.toString(), bookmark.siteUrl)
                    )
                    refreshMainBookmark()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        override fun onNewTab(bookmark: Bookmark) {
            // Opens the page in MainActivity's tabs, then finishes this screen.
            MainActivity.mainActivity.openInNewTab(
                Tabs(null, bookmark.title, null, bookmark.siteUrl, false)
            )
            finish()
        }

        override fun onCopyLink(bookmark: Bookmark) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The clip is labelled "url" and holds only the url, not the title.
            clipboard.setPrimaryClip(ClipData.newPlainText("url", bookmark.siteUrl))
            Toast.makeText(this@BookmarkActivity, "Link copied to clipboard", Toast.LENGTH_SHORT).show()
        }

        override fun onShare(bookmark: Bookmark) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, bookmark.siteUrl)
            startActivity(Intent.createChooser(intent, "Share with"))
        }
    }
}
