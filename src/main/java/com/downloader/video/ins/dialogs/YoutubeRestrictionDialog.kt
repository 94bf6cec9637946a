/*
 * Shows a dialog of site shortcuts. Tapping a row asks MainActivity.mainActivity to load that
 * site's address, and tapping OK loads nothing. Every tap then closes the dialog. The layout is
 * inflated in onCreateView. onViewCreated points the OK button and all eight rows at the same
 * onClick. onActivityCreated then makes the window transparent and full width. show adds the
 * dialog through its own fragment transaction.
 */
package com.downloader.video.ins.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.downloader.video.`in`.R
import com.downloader.video.ins.ui.activities.MainActivity

class YoutubeRestrictionDialog : DialogFragment(),View.OnClickListener{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with no parent drops the root's XML layout params, so the window size is set
        // in onActivityCreated instead.
        return inflater.inflate(R.layout.dialog_youtube_restrication,null,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This has to run after onCreateView, because requireView() throws while the view does not
        // exist yet.
        setListener()

    }

    /**
     * The add is committed while allowing state loss, so showing the dialog after the host saved
     * its state does not throw. Any other exception is caught, so a failed show shows nothing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (ex: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is styled only when the dialog has one.
        val window = dialog?.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onClick(v: View?) {
        // Each branch compares the tapped view with the view found by that id. The OK branch
        // exists so that a tap on it matches nothing else and only reaches the dismiss below.
        if (v == requireView().findViewById<Button>(R.id.btnOk)) {
            // OK only closes the dialog
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relFacebook)) {
            MainActivity.mainActivity.loadUrl("https://www.facebook.com")
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relDailymotion)) {
            MainActivity.mainActivity.loadUrl("https://www.dailymotion.com/")
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relInstagram)) {
            MainActivity.mainActivity.loadUrl("https://www.instagram.com/")
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relVimeo)) {
            MainActivity.mainActivity.loadUrl("https://vimeo.com/")
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relTumbler)) {
            MainActivity.mainActivity.loadUrl("https://www.tumblr.com/")
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relSharechat)) {
            MainActivity.mainActivity.loadUrl("https://sharechat.com/")
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relTwitter)) {
            MainActivity.mainActivity.loadUrl("https://twitter.com/")
        } else if (v == requireView().findViewById<RelativeLayout>(R.id.relTubidy)) {
            MainActivity.mainActivity.loadUrl("https://tubidy.mobi/")
        }
        // This runs after every branch, including a view that matched no id, so any tap closes the
        // dialog.
        dismissAllowingStateLoss()
    }

    /**
     * Every id must exist in the layout; a missing one gives a null view, and the listener call on
     * it throws.
     */
    private fun setListener(){
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relFacebook).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relDailymotion).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relInstagram).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relVimeo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relTumbler).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relSharechat).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relTwitter).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relTubidy).setOnClickListener(this)

    }
}
