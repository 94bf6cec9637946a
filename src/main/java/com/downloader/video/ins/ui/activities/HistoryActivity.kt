/*
 * Shows browsing history from HistoryViewModel's live data, sorted newest first on each update,
 * and handles each row's actions: delete one entry, open it in a new MainActivity tab, copy or
 * share its url. The clear label deletes all history at once, and the list then updates through
 * the same observer.
 */
package com.downloader.video.ins.ui.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.downloader.video.`in`.R
import com.downloader.video.ins.adapters.HistoryAdapter
import com.downloader.video.ins.db.History
import com.downloader.video.ins.db.RepoProvider
import com.downloader.video.ins.db.Tabs
import com.downloader.video.ins.interfaces.HistoryItemListener
import com.downloader.video.ins.viewmodels.HistoryViewModel
import kotlinx.android.synthetic.main.activity_history.*

class HistoryActivity : AppCompatActivity() {

    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var historyAdapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        historyViewModel = ViewModelProvider(
            this,
            RepoProvider.provideHistoryViewModelFactory(this)
        ).get(HistoryViewModel::class.java)
        // The listener is already set here, because property initializers run at construction.
        historyAdapter = HistoryAdapter(this, historyItemListener)
        recyclerHistory.adapter = historyAdapter
        lblClearHistory.setOnClickListener { historyViewModel.deleteFullHistory() }
        // Newest visit first.
        historyViewModel.historyList.observe(this, Observer { list ->
            historyAdapter.submitList(list.sortedByDescending { it.time })
        })
    }

    private val historyItemListener = object : HistoryItemListener {
        override fun onDelete(history: History) {
            // Only removes the entry; the observer then submits the shorter list.
            historyViewModel.delete(history)
        }

        override fun onNewTab(history: History) {
            // The new tab gets the entry's title and url; this screen then closes.
            MainActivity.mainActivity.openInNewTab(Tabs(null, history.title, null, history.url, false))
            finish()
        }

        override fun onCopyLink(history: History) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("url", history.url))
            Toast.makeText(this@HistoryActivity, "Link copied to clipboard", Toast.LENGTH_SHORT).show()
        }

        override fun onShare(history: History) {
            // createChooser shows the chooser every time, even when only one app handles
            // text/plain shares.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, history.url)
            startActivity(Intent.createChooser(intent, "Share with"))
        }
    }
}
