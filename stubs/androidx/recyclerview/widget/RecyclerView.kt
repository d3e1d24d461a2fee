// Stand-in for AndroidX recyclerview's RecyclerView: a scrolling list that creates and binds one
// view holder per item of its adapter, and binds them again when the adapter reports changes.
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

class RecyclerView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val items = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val holders = ArrayList<ViewHolder>()

    init {
        addView(items, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Items are shown once a layout manager is set
     */
    var layoutManager: LayoutManager? = null
        set(value) {
            field = value
            bindAll()
        }

    var adapter: Adapter<*>? = null
        set(value) {
            field?.detach(this)
            items.removeAllViews()
            holders.clear()
            field = value
            value?.attach(this)
            bindAll()
        }

    /**
     * Unlike the real RecyclerView, which binds only the holders on screen and recycles them, this
     * stub keeps one holder per item and binds every item on each call.
     */
    internal fun bindAll() {
        val adapter = adapter
        val count = if (adapter == null || layoutManager == null) 0 else adapter.getItemCount()
        while (holders.size > count) items.removeView(holders.removeAt(holders.lastIndex).itemView)
        for (position in 0 until count) {
            val holder = holders.getOrNull(position) ?: adapter!!.onCreateViewHolder(items, 0).also {
                holders += it
                items.addView(it.itemView)
            }
            adapter!!.bind(holder, position)
        }
    }

    internal fun bindAt(position: Int) {
        val holder = holders.getOrNull(position) ?: return
        adapter?.bind(holder, position)
    }

    abstract class Adapter<VH : ViewHolder> {
        private var recyclerView: RecyclerView? = null

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        abstract fun getItemCount(): Int

        open fun onAttachedToRecyclerView(recyclerView: RecyclerView) {}

        open fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {}

        /**
         * This stub rebinds at once, whereas the real adapter only marks the data as changed for
         * the next layout pass.
         */
        fun notifyDataSetChanged() {
            recyclerView?.bindAll()
        }

        fun notifyItemChanged(position: Int) {
            recyclerView?.bindAt(position)
        }

        @Suppress("UNCHECKED_CAST")
        internal fun bind(holder: ViewHolder, position: Int) = onBindViewHolder(holder as VH, position)

        internal fun attach(view: RecyclerView) {
            recyclerView = view
            onAttachedToRecyclerView(view)
        }

        internal fun detach(view: RecyclerView) {
            onDetachedFromRecyclerView(view)
            recyclerView = null
        }
    }

    abstract class ViewHolder(val itemView: View)

    abstract class LayoutManager
}
