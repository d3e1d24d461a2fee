/*
 * These tests check rewarded ads on the Yandex adapter. One covers a normal show with reward
 * completion. The other covers the fallback: showRewardedAd shows a loaded interstitial when no
 * rewarded ad is ready and setAllowInterstitialAdsWhenVideoCostAreLower is on. Both tests share
 * one activity, and restore turns the fallback setting off after each test.
 */
package com.cleversolutions.adapters.yandex

import android.app.Activity
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.await
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.initializeWithOnly
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.MediationInfoData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YandexRewardedTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun restore() {
        CAS.getSettings().setAllowInterstitialAdsWhenVideoCostAreLower(false)
    }

    @Test
    fun rewardedShowsCompletesAndCloses() {
        val manager = initializeWithOnly(activity, "Yandex", AdType.Rewarded.toFlag())
        await("loaded") { manager.isAdReady(AdType.Rewarded) }
        val callback = AdRecorder()
        manager.showRewardedAd(activity, callback)
        await("closed") { callback.events.contains("closed") }
        // Events arrive in order: shown, then reward completion, then closed.
        assertEquals(listOf("shown Yandex", "complete", "closed"), callback.events)
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Rewarded))
    }

    @Test
    fun interstitialShownWhenNoRewardedAndAllowed() {
        // The cast gives access to waterfall for replacing the rewarded providers.
        val manager = initializeWithOnly(activity, "Yandex", 0) as AdManager
        var ready = false
        // The provider swap runs on CASHandler. The flag and await make sure the empty provider is
        // installed before rewarded is enabled.
        CASHandler.post {
            // A rewarded provider with no block id never fills
            val empty = MediationInfoData("Yandex", id = "Empty", settings = "{\"reward_id\":\"\"}")
            manager.waterfall(AdType.Rewarded)!!.setupProviders(intArrayOf(0), arrayOf(empty))
            ready = true
        }
        await("set up") { ready }
        manager.setEnabled(AdType.Rewarded, true)
        manager.setEnabled(AdType.Interstitial, true)
        // The shows below need both states at once: an interstitial ready and the rewarded entry
        // reporting "No Fill".
        await("interstitial loaded") {
            manager.isAdReady(AdType.Interstitial) && manager.getMediationStatus(AdType.Rewarded)[0]?.getError() == "No Fill"
        }
        assertFalse(manager.isAdReady(AdType.Rewarded))

        val refused = AdRecorder()
        manager.showRewardedAd(activity, refused)
        await("refused") { refused.events.isNotEmpty() }
        // With the fallback off, the show fails with the rewarded waterfall's error text.
        assertEquals(listOf("failed No Fill"), refused.events)

        CAS.getSettings().setAllowInterstitialAdsWhenVideoCostAreLower(true)
        val callback = AdRecorder()
        // With the fallback on, the same call shows the interstitial instead.
        manager.showRewardedAd(activity, callback)
        await("closed") { callback.events.contains("closed") }
        // There is no "complete" event, because an interstitial gives no reward.
        assertEquals(listOf("shown Yandex", "closed"), callback.events)
        // The network is recorded under Interstitial, the type actually shown.
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Interstitial))
    }
}
