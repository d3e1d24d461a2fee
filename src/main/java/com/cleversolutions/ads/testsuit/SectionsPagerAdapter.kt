/*
 * Supplies the test suite's pager pages: position 0 is a settings fragment, and each later
 * position is a mediation list for one ad type. Titles are indexed by position and types by
 * position minus one, so the page count comes from the titles array.
 */
package com.cleversolutions.ads.testsuit

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cleversolutions.ads.AdType

/**
 * The tabs of the test suite: the settings first, then one mediation list per ad type.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Position p above 0 maps to TAB_TYPES[p - 1]; for example, position 2 gives Interstitial.
        return if (position == 0) CASSettingsFragment()
        else MediationFragment.newInstance(TAB_TYPES[position - 1])
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int = TAB_TITLES.size

    companion object {
        private val TAB_TYPES = arrayOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
        private val TAB_TITLES = arrayOf(
            R.string.tab_settings,
            R.string.tab_banner,
            R.string.tab_interstitial,
            R.string.tab_rewarded
        )
    }
}
