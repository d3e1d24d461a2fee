// Stand-in for AndroidX fragment's Fragment: a part of an activity's screen that its
// FragmentManager creates, gives a view and destroys.
package androidx.fragment.app

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class Fragment {
    private var host: Activity? = null
    private var targetFragment: Fragment? = null
    private var targetRequestCode = 0

    var arguments: Bundle? = null

    /**
     * The manager that holds this fragment; null before it is added and after it is removed
     */
    var fragmentManager: FragmentManager? = null
        private set

    val context: Context? get() = host

    val resources: Resources get() = requireContext().resources

    fun getLifecycleActivity(): Activity? = host

    fun requireActivity(): Activity =
        host ?: throw IllegalStateException("Fragment $this not attached to an activity.")

    fun requireContext(): Context = requireActivity()

    /**
     * Names the fragment that results of this one go to, tagged with [requestCode].
     */
    fun setTargetFragment(fragment: Fragment?, requestCode: Int) {
        targetFragment = fragment
        targetRequestCode = requestCode
    }

    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        null

    open fun onDestroy() {}

    internal fun attach(activity: Activity?, manager: FragmentManager?) {
        host = activity
        fragmentManager = manager
    }
}
