/*
 * Runs the myTarget adapter under Robolectric: the full path for all three ad types, choosing a
 * slot for each banner size, falling back to the banner slot, failure for missing slots, and
 * privacy mapping. bannerView reads the view of the first banner agent, and initAdapter makes a
 * new adapter so settings are read again. Tests that replace providers post setupProviders on
 * CASHandler and wait before enabling types. CAS privacy settings are reset after each test.
 */
package com.cleversolutions.adapters.mytarget

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.await
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.initializeWithOnly
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.AgentStatus
import com.cleversolutions.internal.MediationInfoData
import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetPrivacy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MyTargetAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun restoreSettings() {
        CAS.getSettings().apply { consent = null; doNotSell = null; isTaggedForChildren = null }
    }

    /**
     * Returns null while the first banner agent is missing, has some other type, or has no view
     * yet.
     */
    private fun bannerView(manager: AdManager): MyTargetView? =
        (manager.waterfall(AdType.Banner)!!.agents[0] as? MyTargetBannerAgent)?.getView()

    @Test
    fun interstitialRewardedAndBannerRunThroughMyTarget() {
        val types = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        val manager = initializeWithOnly(activity, "myTarget", types)
        await("loaded") { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }

        val interstitial = AdRecorder()
        manager.showInterstitial(activity, interstitial)
        await("interstitial closed") { "closed" in interstitial.events }
        assertEquals(listOf("shown myTarget", "closed"), interstitial.events)

        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("rewarded closed") { "closed" in rewarded.events }
        assertEquals(listOf("shown myTarget", "complete", "closed"), rewarded.events)

        val banner = CASBannerView(activity, manager, AdPosition.TopCenter)
        activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        await("banner shown") { banner.childCount == 1 }
        // The demo banner loads into slot 7250.
        assertEquals(7250, (banner.getChildAt(0) as MyTargetView).slotId)
        for (type in listOf(AdType.Interstitial, AdType.Rewarded, AdType.Banner)) {
            assertEquals("myTarget", manager.getLastActiveMediation(type))
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun bannerSlotFollowsTheSize() {
        val manager = initializeWithOnly(activity, "myTarget", AdType.Banner.toFlag()) as AdManager
        val adaptive = AdSize.getAdaptiveBannerInScreen(activity)
        val expected = listOf(
            Triple(AdSize.LEADERBOARD, 81624, 728), Triple(AdSize.MEDIUM_RECTANGLE, 64525, 300),
            Triple(adaptive, 794557, 400)
        )
        for ((size, slot, width) in expected) {
            manager.setBannerSize(size)
            // Matching the width first skips the view of the previous size until the new one has
            // loaded.
            await("loaded $size") { bannerView(manager)?.takeIf { it.adSize?.width == width }?.slotId == slot }
        }
    }

    @Test
    fun leaderboardFallsBackToBannerSlotAndMissingSlotsFail() {
        val manager = initializeWithOnly(activity, "myTarget", 0) as AdManager
        // Provider A has only a banner slot; provider B has no settings and so no slot at all.
        val banners = arrayOf<MediationInfoData?>(
            MediationInfoData("myTarget", id = "A", settings = "{\"banner_SlotID\": 7250}"),
            MediationInfoData("myTarget", id = "B")
        )
        // The interstitial's slot is 0.
        val interstitials = arrayOf<MediationInfoData?>(MediationInfoData("myTarget", settings = "{\"inter_SlotID\": 0}"))
        var ready = false
        // Both waterfalls are replaced in one posted block before any type is enabled.
        CASHandler.post {
            manager.waterfall(AdType.Banner)!!.setupProviders(intArrayOf(0, 1), banners)
            manager.waterfall(AdType.Interstitial)!!.setupProviders(intArrayOf(0), interstitials)
            ready = true
        }
        await("set up") { ready }
        manager.setBannerSize(AdSize.LEADERBOARD)
        manager.setEnabled(AdType.Banner, true)
        manager.setEnabled(AdType.Interstitial, true)

        val noSlot = manager.waterfall(AdType.Banner)!!.agents
        val noAd = manager.waterfall(AdType.Interstitial)!!.agents
        // Provider B has no slot for a leaderboard and stops with WrongSize; slot 0 loads no
        // interstitial, so that agent ends in Error.
        await("failed") { noSlot[1]?.currStatus == AgentStatus.WrongSize && noAd[0]?.currStatus == AgentStatus.Error }
        assertEquals("WrongSize", noSlot[1]!!.getError())
        assertEquals("No ad for slot 0", noAd[0]!!.getError())
        // With no leaderboard slot, provider A loads the leaderboard into its banner slot 7250.
        await("fallback loaded") { bannerView(manager)?.slotId == 7250 }
    }

    private fun initAdapter() {
        // A new, unregistered adapter reads the privacy settings again when it initializes.
        val adapter = MyTargetAdapter()
        adapter.initialize()
        await("initialized") { adapter.state == MediationAdapter.STATE_READY }
    }

    @Test
    fun privacyFlagsFollowMetadataOverSettings() {
        // Sets up the SDK context with no ad type enabled, before the adapter is initialized.
        initializeWithOnly(activity, "myTarget", 0)
        CAS.getSettings().apply { consent = false; doNotSell = false; isTaggedForChildren = true }
        initAdapter()
        // consent false becomes userConsent false, doNotSell false becomes ccpaUserConsent true,
        // and the children flag becomes userAgeRestricted true.
        assertEquals(listOf(false, true, true), MyTargetPrivacy.run { listOf(userConsent, ccpaUserConsent, userAgeRestricted) })

        // Here "1" grants GDPR consent and denies CCPA consent
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // Metadata keys override the settings still held, so both consent values flip.
        info.applicationInfo!!.metaData = Bundle().apply { putString("MT_gdpr", "1"); putString("MT_ccpa", "1") }
        initAdapter()
        assertEquals(listOf(true, false), MyTargetPrivacy.run { listOf(userConsent, ccpaUserConsent) })
    }
}
