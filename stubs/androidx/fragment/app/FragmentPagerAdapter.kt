// Stand-in for AndroidX fragment's FragmentPagerAdapter: each page of a ViewPager is a fragment
// from getItem, added to the fragment manager when the page is first shown.
package androidx.fragment.app

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

abstract class FragmentPagerAdapter(private val fm: FragmentManager) : PagerAdapter() {
    abstract fun getItem(position: Int): Fragment

    override fun instantiateItem(container: ViewGroup, position: Int): View? =
        fm.add(getItem(position), "android:switcher:${container.id}:$position", container)
}
