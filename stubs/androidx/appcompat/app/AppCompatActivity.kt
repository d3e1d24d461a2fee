// Stand-in for AndroidX appcompat's AppCompatActivity: a framework activity whose fragments live in
// its supportFragmentManager and are destroyed with it.
package androidx.appcompat.app

import android.app.Activity
import androidx.fragment.app.FragmentManager

open class AppCompatActivity : Activity() {
    val supportFragmentManager = FragmentManager(this)

    override fun onDestroy() {
        supportFragmentManager.destroyAll()
        super.onDestroy()
    }
}
