// Stand-in for AndroidX viewpager's ViewPager: shows the selected page of its adapter; a page's
// view is made when the page is first selected and kept while the adapter stays.
package androidx.viewpager.widget

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout

class ViewPager(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val pages = SparseArray<View>()

    var adapter: PagerAdapter? = null
        set(value) {
            removeAllViews()
            pages.clear()
            field = value
            currentItem = 0
        }

    var currentItem = 0
        set(value) {
            field = value
            val adapter = adapter ?: return
            if (value !in 0 until adapter.getCount()) return
            if (pages[value] == null) {
                val page = adapter.instantiateItem(this, value) ?: return
                pages.put(value, page)
                addView(page)
            }
            for (i in 0 until pages.size()) {
                pages.valueAt(i).visibility = if (pages.keyAt(i) == value) View.VISIBLE else View.GONE
            }
        }
}
