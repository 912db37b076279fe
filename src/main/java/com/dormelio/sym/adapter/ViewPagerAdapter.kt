/*
 * Supplies the two pages of a ViewPager: the page at SEARCH_FRAGMENT_POS gets a new
 * SearchMediaFragment, every other position gets a new SavedFragment, and all pages have empty
 * titles.
 */
package com.dormelio.sym.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.dormelio.sym.fragment.SavedFragment
import com.dormelio.sym.fragment.SearchMediaFragment

class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return if (position == SEARCH_FRAGMENT_POS) {
            SearchMediaFragment()
        } else {
            SavedFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }

    companion object {
        /**
         * getItem compares against this value, so any other position yields the saved page.
         */
        var SEARCH_FRAGMENT_POS = 0;
        var SAVED_FRAGMENT_POS = 1;
    }
}
