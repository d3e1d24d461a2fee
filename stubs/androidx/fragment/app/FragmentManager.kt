// Stand-in for AndroidX fragment's FragmentManager: keeps the fragments of one activity by tag,
// creates each with its view when added and destroys it when removed.
package androidx.fragment.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class FragmentManager(private val activity: Activity) {
    private val fragments = LinkedHashMap<String, Fragment>()

    /**
     * Adds [fragment] under [tag]: it is created, then makes its view for [container].
     * @return the fragment's view
     */
    internal fun add(fragment: Fragment, tag: String, container: ViewGroup?): View? {
        fragments[tag] = fragment
        fragment.attach(activity, this)
        fragment.onCreate(null)
        return fragment.onCreateView(LayoutInflater.from(activity), container, null)
    }

    internal fun remove(fragment: Fragment) {
        if (!fragments.values.remove(fragment)) return
        fragment.onDestroy()
        fragment.attach(null, null)
    }

    internal fun destroyAll() {
        for (fragment in fragments.values.toList()) remove(fragment)
    }
}
