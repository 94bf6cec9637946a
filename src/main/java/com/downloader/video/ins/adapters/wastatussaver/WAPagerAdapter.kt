/*
 * Supplies a ViewPager with two pages, a video fragment and an image fragment, each titled by the
 * entry at the same index. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is
 * resumed.
 */
package com.downloader.video.ins.adapters.wastatussaver

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.downloader.video.ins.ui.fragments.wastatussaver.ImageFragment
import com.downloader.video.ins.ui.fragments.wastatussaver.VideoFragment

class WAPagerAdapter(private val fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    /**
     * Each fragment is created once with the adapter, so getItem always returns the same instance
     * for a position; the order must match titleList.
     */
    private val fragmentList = mutableListOf<Fragment>(
        VideoFragment(),
        ImageFragment()
    )
    private val titleList = mutableListOf("Video", "Image")

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

}
