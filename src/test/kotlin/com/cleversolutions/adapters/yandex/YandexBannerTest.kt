/*
 * One Robolectric test drives a CASBannerView backed only by the Yandex adapter through showing,
 * hiding, resizing and automatic refresh. It observes the view's single child and the events in an
 * AdRecorder. Loads and view swaps happen asynchronously, so each phase waits on the child count
 * or on the identity of the child.
 */
package com.cleversolutions.adapters.yandex

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.await
import com.cleversolutions.initializeWithOnly
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class YandexBannerTest {
    @Test
    fun bannerShowsHidesResizesAndRefreshes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = initializeWithOnly(activity, "Yandex", AdType.Banner.toFlag())
        val banner = CASBannerView(activity, manager, AdPosition.TopCenter)
        val callback = AdRecorder()
        banner.setListener(callback)
        activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Waits for both the child and the listener event, because the view can be attached before
        // "shown" is recorded.
        await("shown") { banner.childCount == 1 && callback.events.isNotEmpty() }
        val first = banner.getChildAt(0) as BannerAdView
        assertEquals(listOf("shown Yandex"), callback.events)

        banner.visibility = View.GONE
        // Setting GONE removes the ad view from the banner.
        await("hidden") { banner.childCount == 0 }
        banner.visibility = View.VISIBLE
        await("shown again") { banner.childCount == 1 }
        // Making the banner visible again reattaches the same BannerAdView, so hiding does not
        // trigger a new load.
        assertEquals(first, banner.getChildAt(0))

        banner.setSize(AdSize.LEADERBOARD)
        // A new size replaces the child view. The wait needs a child that differs from the first
        // one.
        await("resized") { banner.childCount == 1 && banner.getChildAt(0) != first }
        // 728 is the LEADERBOARD width, read from the new Yandex view.
        assertEquals(728, (banner.getChildAt(0) as BannerAdView).adSize!!.width)

        val beforeRefresh = banner.getChildAt(0)
        val interval = CAS.getSettings().bannerRefreshInterval
        // Polls every 5 seconds until the automatic refresh swaps the child for a new view. The
        // interval read just before this wait is asserted to be 30.
        await("refreshed", step = Duration.ofSeconds(5)) {
            banner.childCount == 1 && banner.getChildAt(0) != beforeRefresh
        }
        assertNotSame(beforeRefresh, banner.getChildAt(0))
        assertEquals(30, interval)
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Banner))
    }
}
