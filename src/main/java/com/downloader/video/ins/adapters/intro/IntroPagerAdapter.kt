/*
 * Supplies three intro pages, each a new IntroFragment that receives its index in an argument
 * bundle; only the visible fragment is resumed.
 */
package com.downloader.video.ins.adapters.intro

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.downloader.video.ins.ui.fragments.IntroFragment

class IntroPagerAdapter(supportFragmentManager: FragmentManager) :
    FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // Create a new intro fragment
        val introFragment = IntroFragment()

        // Supply some page number to the fragment
        val arg = Bundle()
        // Values run from 0 to 2 because getCount returns 3.
        arg.putInt("intro_page", position)
        introFragment.arguments = arg

        return introFragment
    }

    override fun getCount(): Int {
        return 3
    }
}
