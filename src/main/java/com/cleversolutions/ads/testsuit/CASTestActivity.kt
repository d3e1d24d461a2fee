/*
 * Hosts the test UI, a banner view above a tabbed pager, and publishes the manager passed to
 * openDebugger and the banner view through static weak references. Other screens read them through
 * the manager and banner getters. The weak references let these screens reach both objects without
 * keeping them alive. manager stays null until openDebugger has been called.
 */
package com.cleversolutions.ads.testsuit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference

class CASTestActivity : AppCompatActivity() {

    companion object {

        private var weakManager: WeakReference<MediationManager>? = null
        private var weakBanner: WeakReference<CASBannerView>? = null

        @JvmStatic
        @Keep
        fun openDebugger(activity: Activity, manager: MediationManager) {
            val intent = Intent(activity, CASTestActivity::class.java)
            // The manager is stored before the activity starts, so screens built in onCreate can
            // already read it.
            weakManager = WeakReference(manager)
            activity.startActivity(intent)
        }

        val manager: MediationManager?
            get() = weakManager?.get()

        val banner: CASBannerView?
            get() = weakBanner?.get()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_castest)

        // Each onCreate replaces the reference, so banner points to the view of the most recently
        // created instance.
        weakBanner = WeakReference(findViewById(R.id.bannerView))

        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)!!
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)!!
        tabs.setupWithViewPager(viewPager)
    }
}
