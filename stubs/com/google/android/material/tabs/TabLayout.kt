// Stand-in for Material Components' TabLayout: a row of tabs titled by a ViewPager's pages; a tap
// on a tab selects its page.
package com.google.android.material.tabs

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

class TabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun setupWithViewPager(viewPager: ViewPager?) {
        removeAllViews()
        val adapter = viewPager?.adapter ?: return
        for (position in 0 until adapter.getCount()) {
            val tab = TextView(context).apply {
                text = adapter.getPageTitle(position)
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setOnClickListener {
                    viewPager.currentItem = position
                    select(position)
                }
            }
            addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // Material's TabLayout also listens to page changes. This stub adds no such listener, so
        // swiping the pager leaves the highlighted tab as it was.
        select(viewPager.currentItem)
    }

    private fun select(position: Int) {
        for (i in 0 until childCount) {
            val tab = getChildAt(i)
            tab.isSelected = i == position
            tab.alpha = if (i == position) 1f else 0.6f
        }
    }
}
