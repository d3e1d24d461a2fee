// Stand-in for AndroidX viewpager's PagerAdapter: the pages of a ViewPager and their titles.
package androidx.viewpager.widget

import android.view.View
import android.view.ViewGroup

abstract class PagerAdapter {
    abstract fun getCount(): Int

    open fun getPageTitle(position: Int): CharSequence? = null

    /**
     * @return the view of the page at [position], made for [container]
     */
    abstract fun instantiateItem(container: ViewGroup, position: Int): View?
}
