/*
 * Runs one MoPub end-to-end test under Robolectric. A manager with only MoPub enabled for banner,
 * interstitial and rewarded ads loads and shows the interstitial, then the rewarded ad, then
 * attaches a banner view. Each full-screen show must record the expected events, and each ad type
 * must report MoPub as its last active mediation.
 */
package com.cleversolutions.adapters.mopub

import android.app.Activity
import android.view.ViewGroup.LayoutParams
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.await
import com.cleversolutions.initializeWithOnly
import com.mopub.mobileads.MoPubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoPubEndToEndTest {
    @Test
    fun interstitialRewardedAndBannerRunThroughMoPub() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val types = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        // The three flag bits are OR-ed together, so all three types start loading at once.
        val manager = initializeWithOnly(activity, "MoPub", types)

        await("interstitial loaded") { manager.isAdReady(AdType.Interstitial) }
        val interstitial = AdRecorder()
        manager.showInterstitial(activity, interstitial)
        await("interstitial closed") { "closed" in interstitial.events }
        assertEquals(listOf("shown MoPub", "closed"), interstitial.events)

        await("rewarded loaded") { manager.isAdReady(AdType.Rewarded) }
        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("rewarded closed") { "closed" in rewarded.events }
        // The rewarded ad records "complete" between its show and its close.
        assertEquals(listOf("shown MoPub", "complete", "closed"), rewarded.events)

        val banner = CASBannerView(activity, manager, AdPosition.TopCenter)
        activity.addContentView(banner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        await("banner shown") { banner.childCount == 1 }
        // The banner view's only child is MoPub's own view.
        assertTrue(banner.getChildAt(0) is MoPubView)

        // Each of the three types must name MoPub as the network that served it last.
        for (type in listOf(AdType.Interstitial, AdType.Rewarded, AdType.Banner)) {
            assertEquals("MoPub", manager.getLastActiveMediation(type))
        }
    }
}
