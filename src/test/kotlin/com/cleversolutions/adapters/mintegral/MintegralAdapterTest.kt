/*
 * Runs the Mintegral adapter under Robolectric, where each load is preceded by a bid made through
 * BidManager. BidManager.notices records the win and loss notices the adapter sends, and
 * BidManager.currency sets the currency bids arrive in. Tests check bid prices and notices,
 * showing of every ad type, banner replacement on resize, privacy mapping and the init failure
 * without an app id. Notices are cleared before each test; currency and CAS privacy settings are
 * reset after it.
 */
package com.cleversolutions.adapters.mintegral

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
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
import com.cleversolutions.internal.AdsSdk
import com.cleversolutions.internal.MediationInfoData
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeSDKFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        // The notice list is static, so clearing it keeps each test's assertions to its own
        // notices.
        BidManager.notices.clear()
    }

    @After
    fun restore() {
        // Puts back USD, because the currency test sets EUR.
        BidManager.currency = "USD"
        CAS.getSettings().consent = null
        CAS.getSettings().doNotSell = null
    }

    @Test
    fun bidsThenLoadsAndShowsInterstitialRewardedAndBanner() {
        val types = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        val manager = initializeWithOnly(activity, "Mintegral", types)
        await("loaded") { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        // The bid for unit 146869 priced the agent at 0.69, and its win was sent on load.
        assertEquals(0.69, manager.getMediationStatus(AdType.Interstitial)[0]!!.getCpm(), 1e-9)
        // The win notice for unit 146869 is sent when the bid's ad loads.
        assertTrue(BidManager.notices.any { it.startsWith("win 138781:146869:") })

        val interstitial = AdRecorder()
        manager.showInterstitial(activity, interstitial)
        await("interstitial closed") { "closed" in interstitial.events }
        assertEquals(listOf("shown Mintegral", "closed"), interstitial.events)

        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("rewarded closed") { "closed" in rewarded.events }
        assertEquals(listOf("shown Mintegral", "complete", "closed"), rewarded.events)

        val banner = CASBannerView(activity, manager, AdPosition.BottomCenter)
        val bannerEvents = AdRecorder()
        banner.setListener(bannerEvents)
        activity.addContentView(banner, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        await("banner shown") { banner.childCount == 1 && bannerEvents.events.isNotEmpty() }
        // The shown child is the Mintegral banner view, and it is visible.
        assertEquals("Mintegral", (banner.getChildAt(0) as MBBannerView).text)
        assertEquals(View.VISIBLE, banner.getChildAt(0).visibility)
        assertEquals(listOf("shown Mintegral"), bannerEvents.events)
        for (type in listOf(AdType.Interstitial, AdType.Rewarded, AdType.Banner)) {
            assertEquals("Mintegral", manager.getLastActiveMediation(type))
        }
    }

    @Test
    fun bidInAnotherCurrencyFailsTheLoadAndIsLost() {
        // A bid priced in EUR is not accepted, so loading the interstitial fails.
        BidManager.currency = "EUR"
        val manager = initializeWithOnly(activity, "Mintegral", AdType.Interstitial.toFlag())
        // A lambda, so each call reads the waterfall's current first agent.
        val agent = { manager.getMediationStatus(AdType.Interstitial)[0] }
        await("bid refused") { agent()?.getStatus() == "Error" }
        assertEquals("Loaded in wrong currency: EUR", agent()!!.getError())
        // The rejected bid sends exactly one notice, a loss ending in "price not highest", and no
        // win.
        assertEquals(1, BidManager.notices.size)
        assertTrue(BidManager.notices[0].endsWith(": price not highest"))
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun bannerOfAnotherSizeBidsAndLoadsThatSize() {
        val manager = initializeWithOnly(activity, "Mintegral", AdType.Banner.toFlag())
        val banner = CASBannerView(activity, manager, AdPosition.TopCenter)
        activity.addContentView(banner, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        await("shown") { banner.childCount == 1 }
        val first = banner.getChildAt(0) as MBBannerView
        banner.setSize(AdSize.LEADERBOARD)
        // A size change puts a new view instance in place of the old one instead of resizing the
        // first view.
        await("resized") { banner.childCount == 1 && banner.getChildAt(0) != first }
        val size = (banner.getChildAt(0) as MBBannerView).bannerSize!!
        // The new view carries the leaderboard size, 728 by 90, with type 5.
        assertEquals(listOf(5, 728, 90), listOf(size.type, size.width, size.height))
        // The replaced view is released.
        assertTrue(first.isReleased)
    }

    @Test
    fun bannerCreativeThatFailsAfterItsBidGivesUpTheBid() {
        val manager = initializeWithOnly(activity, "Mintegral", AdType.Banner.toFlag())
        activity.addContentView(CASBannerView(activity, manager, AdPosition.TopCenter), ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        await("shown") { manager.getLastActiveMediation(AdType.Banner) == "Mintegral" }
        // Cast to the concrete agent to reach its private bidHelper by reflection.
        val agent = manager.getMediationStatus(AdType.Banner)[0] as MintegralBannerAgent
        // A new bid is priced, then its creative fails to load
        ReflectionHelpers.getField<BidHelper>(agent, "bidHelper").onSuccessed(BidResponsed("t", "0.42", "USD"))
        agent.onLoadFailed(null, "Creative failed")
        // A creative failing after its bid turns that bid into a loss notice for its token "t".
        assertEquals("loss t: price not highest", BidManager.notices.last())
        // No retry of the failed banner is left for the next test
        manager.setEnabled(AdType.Banner, false)
        var done = false
        // Posts after setEnabled and waits for the block to run, so the disable has been handled
        // on CASHandler before the test ends.
        CASHandler.post { done = true }
        await("disabled") { done }
    }

    @Test
    fun privacyComesFromSettingsUnlessManifestMetadataSetsIt() {
        // Sets up the SDK context with no ad type enabled; only the Mintegral SDK object is needed
        // here.
        initializeWithOnly(activity, "Mintegral", 0)
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        CAS.getSettings().consent = false
        CAS.getSettings().doNotSell = true
        initFresh()
        // consent false becomes consentStatus 0, and doNotSell true becomes doNotTrack true.
        assertEquals(listOf(0, true), listOf(sdk.consentStatus, sdk.doNotTrack))

        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply {
                // Manifest metadata overrides the settings: MB_gdpr "1" gives consentStatus 1, and
                // MB_ccpa "0" gives doNotTrack false.
                putString("MB_gdpr", "1")
                putString("MB_ccpa", "0")
            }
        initFresh()
        assertEquals(listOf(1, false), listOf(sdk.consentStatus, sdk.doNotTrack))
    }

    @Test
    fun missingAppIdEndsInitWithItsMessage() {
        val adapter = MintegralAdapter()
        // The settings hold only an apiKey, with no app id, so initialize fails with "AppId is
        // empty".
        adapter.prepareSettings(MediationInfoData("Mintegral", settings = """{"apiKey": "key"}"""))
        adapter.initialize()
        await("failed") { adapter.state == MediationAdapter.STATE_FAILED }
        assertEquals("AppId is empty", adapter.errorMessage)
    }

    private fun initFresh() {
        // Each call makes a new, unregistered adapter, so initialize reads the current settings
        // and metadata again.
        val adapter = MintegralAdapter()
        adapter.prepareSettings(MediationInfoData("Mintegral", isDemo = true))
        adapter.initialize()
        await("initialized") { adapter.state == MediationAdapter.STATE_READY }
    }
}
