/*
 * Runs one StartApp end-to-end test under Robolectric. A banner view is attached before anything
 * else, so the banner loads while the interstitial and rewarded ads load. Both full-screen ads are
 * shown and their events checked, then the banner's first show. A refresh and a size change must
 * then each replace the single shown view and record one more show event.
 */
package com.cleversolutions.adapters.startio

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.await
import com.cleversolutions.initializeWithOnly
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.Mrec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAppEndToEndTest {
    @Test
    fun interstitialRewardedAndBannerRunThroughStartApp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The three flag bits are OR-ed so the three types load together.
        val types = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        val manager = initializeWithOnly(activity, "StartApp", types)
        val banner = CASBannerView(activity, manager, AdPosition.TopCenter)
        val bannerEvents = AdRecorder()
        banner.setListener(bannerEvents)
        // Attaching the view starts the banner load; its result is awaited only after both
        // full-screen ads are done.
        activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        await("loaded") { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        val interstitial = AdRecorder()
        manager.showInterstitial(activity, interstitial)
        await("interstitial closed") { interstitial.events.contains("closed") }
        // The adapter reports completion on every hide, interstitials too
        assertEquals(listOf("shown StartApp", "complete", "closed"), interstitial.events)

        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("rewarded closed") { rewarded.events.contains("closed") }
        assertEquals(listOf("shown StartApp", "complete", "closed"), rewarded.events)

        await("banner shown") { banner.childCount == 1 && bannerEvents.events.isNotEmpty() }
        // The StartApp Banner sits inside a wrapper ViewGroup, the banner view's only child.
        assertTrue((banner.getChildAt(0) as ViewGroup).getChildAt(0) is Banner)
        assertEquals(listOf("shown StartApp"), bannerEvents.events)
        // All three types must name StartApp as the network that served them last.
        for (type in listOf(AdType.Interstitial, AdType.Rewarded, AdType.Banner)) {
            assertEquals("StartApp", manager.getLastActiveMediation(type))
        }

        // A refresh and a size change replace the shown view: one at a time in the banner view
        banner.loadNextAd()
        // The refreshed view records a second show event.
        await("refreshed") { bannerEvents.events.size == 2 }
        assertEquals(1, banner.childCount)
        // The size change loads a new view, which records the third show event.
        banner.setSize(AdSize.MEDIUM_RECTANGLE)
        await("resized") { bannerEvents.events.size == 3 }
        assertEquals(1, banner.childCount)
        // The medium rectangle size is served by StartApp's Mrec view inside the same wrapper
        // layout.
        assertTrue((banner.getChildAt(0) as ViewGroup).getChildAt(0) is Mrec)
    }
}
