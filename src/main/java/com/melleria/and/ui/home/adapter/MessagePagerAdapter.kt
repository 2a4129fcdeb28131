/*
 * Supplies a two-page pager in which page 0 lists play messages and page 1 lists news messages.
 * Each page is a YonMessageListFragment built from a message type filter, and its title comes from
 * a string resource. getPageTitle and getFilterForPosition must map positions the same way, or a
 * tab's title would not match its list.
 */
package com.melleria.and.ui.home.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.melleria.and.R
import com.melleria.and.models.YonMessage
import com.melleria.and.ui.home.fragments.YonMessageListFragment

/**
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the shown page's fragment reach resumed, while
 * the other page stays at started.
 */
class MessagePagerAdapter(fm: FragmentManager, private val mContext: Context) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment =
        YonMessageListFragment.newInstance(getFilterForPosition(position))

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> mContext.getString(R.string.activity_plays_segment_title)
        1 -> mContext.getString(R.string.activity_news_segment_title)
        else -> mContext.getString(R.string.activity_plays_segment_title)
    }

    /**
     * A count of 2 limits positions to 0 and 1, so adding a page needs a new branch in both when
     * blocks.
     */
    override fun getCount(): Int = 2

    companion object {
        private fun getFilterForPosition(position: Int): YonMessage.Type {
            return when (position) {
                0 -> YonMessage.Type.PLAYS
                1 -> YonMessage.Type.NEWS
                else -> YonMessage.Type.PLAYS
            }
        }
    }
}
