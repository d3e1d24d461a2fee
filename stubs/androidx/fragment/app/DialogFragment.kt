// Stand-in for AndroidX fragment's DialogFragment: a fragment whose view shows in a framework
// Dialog; the fragment is removed when the dialog is dismissed.
package androidx.fragment.app

import android.app.Dialog

open class DialogFragment : Fragment() {
    fun show(manager: FragmentManager, tag: String?) {
        val view = manager.add(this, tag ?: toString(), null)
        Dialog(requireContext()).apply {
            if (view != null) setContentView(view)
            setOnDismissListener { manager.remove(this@DialogFragment) }
            show()
        }
    }
}
