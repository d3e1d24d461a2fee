/*
 * Checks the FairBid adapter. It covers shows of every ad type with FairBid as the only provider,
 * a rewarded video closed before its end, a banner size that ends in WrongSize, empty placement
 * ids, and which privacy source wins. Each test that initializes keeps its manager, so tearDown
 * can disable its ads and reset the privacy settings. tearDown then waits for a worker job posted
 * after the disable calls before the next test starts.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.await
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.initializeWithOnly
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.MediationInfoData
import com.fyber.fairbid.ads.FairBid
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.banner.BannerAdView
import com.fyber.fairbid.ads.rewarded.RewardedListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FairBidAdapterTest {
    private lateinit var activity: Activity
    /**
     * Set by each test that initializes and read by tearDown; when it is null, no ads are
     * disabled.
     */
    private var manager: MediationManager? = null
    private val allTypes = listOf(AdType.Interstitial, AdType.Rewarded, AdType.Banner)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * The SDK's listeners are static: the ads of this test stop loading, so that none answers
     * the next test's requests.
     */
    @After
    fun tearDown() {
        manager?.let { for (type in allTypes) it.setEnabled(type, false) }
        var done = false
        // Waits until the worker has run a job posted after the disable calls.
        CASHandler.post { done = true }
        await("disabled") { done }
        CAS.getSettings().apply {
            consent = null
            doNotSell = null
            isTaggedForChildren = null
        }
    }

    @Test
    fun interstitialRewardedAndBannerRunThroughFairBid() {
        val types = AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag() or AdType.Banner.toFlag()
        val manager = initializeWithOnly(activity, "FairBid", types).also { manager = it }
        // Both fullscreen types must be loaded before any show, because show picks only an agent
        // whose ad is already cached.
        await("loaded") { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }

        val interstitial = AdRecorder()
        manager.showInterstitial(activity, interstitial)
        await("interstitial closed") { "closed" in interstitial.events }
        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("rewarded closed") { "closed" in rewarded.events }
        assertEquals(listOf("shown FairBid", "closed"), interstitial.events)
        // Only the rewarded callback sees complete, between shown and closed.
        assertEquals(listOf("shown FairBid", "complete", "closed"), rewarded.events)
        // The impressions' prices, from the placement ids 197405 and 197406, replace the settings' 1.3
        assertEquals(0.05, interstitial.shown!!.getCpm(), 1e-9)
        assertEquals(0.06, rewarded.shown!!.getCpm(), 1e-9)

        val banner = CASBannerView(activity, manager, AdPosition.BottomCenter)
        val callback = AdRecorder()
        banner.setListener(callback)
        activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Waits on the listener, since the banner's child is a FrameLayout that wraps the SDK's
        // view.
        await("banner shown") { "shown FairBid" in callback.events }
        val view = (banner.getChildAt(0) as FrameLayout).getChildAt(0)
        assertTrue(view is BannerAdView)
        // The view takes the requested size in pixels
        assertEquals((320 * activity.resources.displayMetrics.density).toInt(), view.layoutParams.width)

        // Once each type has been shown, the last active network of all three is FairBid.
        for (type in allTypes) {
            assertEquals("FairBid", manager.getLastActiveMediation(type))
        }
    }

    @Test
    fun videoClosedBeforeItsEndGivesNoReward() {
        val manager = initializeWithOnly(activity, "FairBid", AdType.Rewarded.toFlag()).also { manager = it }
        await("loaded") { manager.isAdReady(AdType.Rewarded) }
        // The single provider sits at index 0 of the status list, and its rewarded agent is a
        // FairBidRewardedAgent.
        val agent = manager.getMediationStatus(AdType.Rewarded)[0] as FairBidRewardedAgent
        // The SDK reports the video as not completed
        Rewarded.setRewardedListener(object : RewardedListener by agent {
            override fun onCompletion(placement: String, completed: Boolean) = agent.onCompletion(placement, false)
        })
        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("closed") { "closed" in rewarded.events }
        // With the video not completed, the callback sees no complete event, only shown and
        // closed.
        assertEquals(listOf("shown FairBid", "closed"), rewarded.events)
    }

    @Test
    fun mediumRectangleEndsInWrongSize() {
        // A types value of 0 enables nothing, so the size is set before the banner waterfall
        // starts and its first request already uses the medium rectangle.
        val manager = initializeWithOnly(activity, "FairBid", 0).also { manager = it }
        manager.setBannerSize(AdSize.MEDIUM_RECTANGLE)
        manager.setEnabled(AdType.Banner, true)
        await("wrong size") { manager.getMediationStatus(AdType.Banner).firstOrNull()?.getStatus() == "WrongSize" }
        // The agent's status and its error text both read WrongSize.
        assertEquals("WrongSize", manager.getMediationStatus(AdType.Banner)[0]!!.getError())
    }

    @Test
    fun emptyIdsEndInTheSdkNoFill() {
        val manager = initializeWithOnly(activity, "FairBid", 0).also { manager = it } as AdManager
        // The banner id is the JSON number 0 and the interstitial id is an empty string. getString
        // returns a present key through optString, so the banner gets "0".
        val info = MediationInfoData("FairBid", settings = """{"banner_Id": 0, "inter_Id": ""}""")
        // The providers are set up on the worker thread, as initializeWithOnly also does.
        CASHandler.post {
            for (type in listOf(AdType.Banner, AdType.Interstitial)) {
                manager.waterfall(type)!!.setupProviders(intArrayOf(0), arrayOf(info))
                manager.setEnabled(type, true)
            }
        }
        val errors = { type: AdType -> manager.getMediationStatus(type).firstOrNull()?.getError() }
        // Waits until both agents have a non-empty error, since the two failures can arrive in
        // either order.
        await("failed") { !errors(AdType.Banner).isNullOrEmpty() && !errors(AdType.Interstitial).isNullOrEmpty() }
        // The banner error names placement 0, while the interstitial reports a plain No Fill.
        assertEquals("No fill for placement 0", errors(AdType.Banner))
        assertEquals("No Fill", errors(AdType.Interstitial))
    }

    @Test
    fun privacyFlagsComeFromManifestMetadataBeforeSettings() {
        // Only initialization is needed here; start creates and starts each adapter directly.
        CAS.initialize(activity, "demo", 0, true, null)
        CAS.getSettings().apply {
            consent = true
            doNotSell = false
            isTaggedForChildren = true
        }
        start()
        // With no manifest keys, the FairBid flags copy the settings.
        assertEquals(Triple(true, false, true), Triple(FairBid.gdprConsent, FairBid.doNotSell, FairBid.childDirected))

        // The manifest keys FYB_gdpr "0" and FYB_ccpa "1" override consent true and doNotSell
        // false on the second start; the child flag is not checked again.
        val app = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        app.applicationInfo!!.metaData = Bundle().apply {
            putString("FYB_gdpr", "0")
            putString("FYB_ccpa", "1")
        }
        start()
        assertEquals(false, FairBid.gdprConsent)
        assertEquals(true, FairBid.doNotSell)
    }

    /**
     * Creates a fresh adapter on each call, so the privacy flags are applied again when it
     * initializes.
     */
    private fun start() {
        val adapter = FairBidAdapter()
        adapter.appID = "109613"
        adapter.initialize()
        await("started") { adapter.state == MediationAdapter.STATE_READY }
    }
}
