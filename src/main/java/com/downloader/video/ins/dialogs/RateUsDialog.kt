/*
 * Builds the store link from the package name at run time, so the same code works under any
 * application id. The open call is wrapped in riskyCode, and the dialog closes after the attempt.
 */
package com.downloader.video.ins.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.downloader.video.`in`.R
import com.downloader.video.ins.extenstions.riskyCode

import kotlinx.android.synthetic.main.dialog_rate_us.view.*

/**
 * Asks for a rating. "Rate now" opens the app's store page; "Later" only closes.
 */
class RateUsDialog : AppDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_rate_us, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.btnRateNow.setOnClickListener {
            // No store app to handle it: nothing opens
            riskyCode {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${requireContext().packageName}")))
            }
            // Sits outside the riskyCode block, so the dialog closes after the open attempt.
            dismissAllowingStateLoss()
        }
        view.btnRateLater.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }
}
