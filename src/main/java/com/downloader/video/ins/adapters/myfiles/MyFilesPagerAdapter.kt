/*
 * Backs the four My Files tabs and pairs each fragment with its title by index.
 */
package com.downloader.video.ins.adapters.myfiles

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.downloader.video.ins.ui.fragments.myfiles.DownloadsFragment
import com.downloader.video.ins.ui.fragments.myfiles.ImageFragment
import com.downloader.video.ins.ui.fragments.myfiles.MusicFragment
import com.downloader.video.ins.ui.fragments.myfiles.VideoFragment

class MyFilesPagerAdapter(private val fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Fragment instances are created once with the adapter and returned by getItem.
     */
    private val fragmentList: MutableList<Fragment> = mutableListOf(DownloadsFragment(), VideoFragment(), ImageFragment(), MusicFragment())
    /**
     * Must match fragmentList in length and order, because getCount comes from fragmentList and
     * getPageTitle indexes this list with the same position.
     */
    private val titleList: MutableList<String> = mutableListOf("Download", "Video", "Image", "Music")

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int = fragmentList.size

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }


}
