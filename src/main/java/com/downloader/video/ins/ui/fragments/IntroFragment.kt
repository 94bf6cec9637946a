/*
 * Shows one of three intro layouts, chosen by a page index that onCreate reads from the arguments,
 * and tags the inflated root view with that index.
 */
package com.downloader.video.ins.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.downloader.video.`in`.R

class IntroFragment : Fragment() {
    private var page = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, or without the "intro_page" key, page stays 0.
        arguments?.let { bundle -> page = bundle.getInt("intro_page") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Any index outside 0 to 2 falls back to the first layout; page 5 gives
        // fragment_intro_one.
        val layout: Int =
            when (page) {
                0 -> R.layout.fragment_intro_one
                1 -> R.layout.fragment_intro_two
                2 -> R.layout.fragment_intro_three
                else -> R.layout.fragment_intro_one
            }
        val view = inflater.inflate(layout, container, false)
        // The tag is the page index as an Int, not the layout id.
        view.tag = page
        return view
    }

}
