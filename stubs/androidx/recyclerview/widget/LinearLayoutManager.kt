// Stand-in for AndroidX recyclerview's LinearLayoutManager: the items of a RecyclerView in one
// vertical list.
package androidx.recyclerview.widget

import android.content.Context

class LinearLayoutManager(context: Context?) : RecyclerView.LayoutManager()
