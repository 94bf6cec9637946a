/*
 * Serves a fixed two-page pager: getItem and getPageTitle index two parallel lists, and getCount
 * takes its size from the fragment list.
 */
package com.downloader.video.ins.adapters.privatefolder

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.downloader.video.ins.ui.fragments.privatefolder.ImageFragment
import com.downloader.video.ins.ui.fragments.privatefolder.VideoFragment

/**
 * Page 0 lists the private videos, page 1 the private images; PrivateFolderActivity relies on
 * this order.
 */
class PrivateFolderPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Created once with the adapter; getItem hands back these same instances rather than new ones.
     */
    private val fragmentList: MutableList<Fragment> = mutableListOf(VideoFragment(), ImageFragment())
    /**
     * Must keep the same length and order as fragmentList, or getPageTitle can index out of range.
     */
    private val titleList: MutableList<String> = mutableListOf("Video", "Image")

    override fun getItem(position: Int): Fragment = fragmentList[position]

    override fun getCount(): Int = fragmentList.size

    override fun getPageTitle(position: Int): CharSequence = titleList[position]
}
