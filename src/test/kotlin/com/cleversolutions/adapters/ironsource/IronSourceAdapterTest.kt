/*
 * Runs the IronSource adapter under Robolectric, both through the mediation manager and by calling
 * the adapter directly. Each test builds a manager with initializeWithOnly, enables ad types, then
 * polls with await until a load, show or failure happens, and checks what an AdRecorder collected.
 * The AdsSdk adapter registry, the CAS settings and the app's manifest metadata are global. So
 * dropRegisteredAdapter runs before every test, and restoreSettings disables each recorded
 * manager's ad types and resets all three afterwards.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.AdRecorder
import com.cleversolutions.adapters.yandex.YandexAdapter
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.await
import com.cleversolutions.initializeWithOnly
import com.cleversolutions.internal.AdsSdk
import com.cleversolutions.internal.MediationInfoData
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IronSourceAdapterTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own created and
     * resumed activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Every manager a test creates is added here so restoreSettings can switch off its ad types,
     * which keeps later loads from running into the next test.
     */
    private val managers = ArrayList<MediationManager>()

    /**
     * The registry keeps one adapter per network for the whole JVM: each test starts from one that
     * has not started, and leaves one so to the tests after it.
     */
    @Before
    fun dropRegisteredAdapter() {
        // Reads the private registry map by reflection; getDeclaredField throws
        // NoSuchFieldException if no field has this name.
        val adapters = AdsSdk::class.java.getDeclaredField("adapters").apply { isAccessible = true }
        // Removes the entry while holding the lock on the AdsSdk object, so it cannot interleave
        // with other code that synchronizes on that object.
        synchronized(AdsSdk) { (adapters.get(AdsSdk) as MutableMap<*, *>).remove("IronSource") }
    }

    @After
    fun restoreSettings() {
        // Each AdType, None included, is disabled on each manager the test recorded.
        for (manager in managers) AdType.values().forEach { manager.setEnabled(it, false) }
        dropRegisteredAdapter()
        // The settings are shared by every test, so null puts them back to unset before the next
        // test reads them.
        CAS.getSettings().consent = null
        CAS.getSettings().doNotSell = null
        CAS.getSettings().isTaggedForChildren = null
        // Clears the metadata that the privacy test puts on the package, so later initializations
        // find no IS_ keys.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = null
    }

    @Test
    fun heldUntilReleasedThenAdsRunThroughIronSource() {
        val manager = initializeWithOnly(activity, "IronSource", 0).also { managers += it }
        val holder = YandexAdapter()
        // A separate adapter instance takes the lock on the IronSource network's initialization;
        // until unlockInitializeNetwork, the registered IronSource adapter cannot finish
        // initializing.
        holder.lockInitializeNetwork("IronSource")
        // Every type except None is enabled, which asks the held IronSource adapter to load all of
        // them.
        AdType.values().forEach { manager.setEnabled(it, it != AdType.None) }
        val adapter = AdsSdk.getAdapter("IronSource")!!
        // Thirty rounds of 100 ms looper time give 3 s of simulated time; the 10 ms real sleep
        // lets background threads run between rounds. The adapter must still be initializing
        // afterwards.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        assertEquals(MediationAdapter.STATE_INITIALIZING, adapter.state)
        holder.unlockInitializeNetwork("IronSource")

        await("interstitial loaded") { manager.isAdReady(AdType.Interstitial) }
        val interstitial = AdRecorder()
        manager.showInterstitial(activity, interstitial)
        await("interstitial closed") { interstitial.events.contains("closed") }
        // An interstitial records only the show, tagged with the network name, and the close.
        assertEquals(listOf("shown IronSource", "closed"), interstitial.events)
        assertEquals("IronSource", manager.getLastActiveMediation(AdType.Interstitial))

        await("rewarded loaded") { manager.isAdReady(AdType.Rewarded) }
        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("rewarded closed") { rewarded.events.contains("closed") }
        // Unlike the interstitial, the rewarded ad adds "complete" between show and close.
        assertEquals(listOf("shown IronSource", "complete", "closed"), rewarded.events)
        assertEquals("IronSource", manager.getLastActiveMediation(AdType.Rewarded))

        val banner = CASBannerView(activity, manager, AdPosition.BottomCenter)
        activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        await("banner shown") { banner.childCount == 1 }
        // With no size set, the banner view uses its default size, which the adapter maps to
        // ISBannerSize.BANNER.
        assertSame(ISBannerSize.BANNER, (banner.getChildAt(0) as IronSourceBannerLayout).size)
        assertEquals("IronSource", manager.getLastActiveMediation(AdType.Banner))
    }

    @Test
    fun bannerSizeMapsToIronSourceSizeElseWrongSize() {
        // Only the banner bit is set in the flag, so only banners load.
        val manager = initializeWithOnly(activity, "IronSource", AdType.Banner.toFlag()).also { managers += it }
        val banner = CASBannerView(activity, manager, AdPosition.TopCenter)
        banner.setSize(AdSize.LEADERBOARD)
        activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        await("leaderboard shown") { banner.childCount == 1 }
        // AdSize.LEADERBOARD maps to ISBannerSize.LARGE.
        assertSame(ISBannerSize.LARGE, (banner.getChildAt(0) as IronSourceBannerLayout).size)

        banner.setSize(AdSize.getAdaptiveBannerInScreen(activity))
        // The adaptive size has no IronSource counterpart, so the first banner agent ends with the
        // error "WrongSize" and does not load.
        await("wrong size") { manager.getMediationStatus(AdType.Banner)[0]?.getError() == "WrongSize" }
    }

    @Test
    fun privacyFlagsFromSettingsUnlessManifestMetadataGivesThem() {
        // These three settings are the inputs when no manifest metadata is set.
        CAS.getSettings().consent = true
        CAS.getSettings().doNotSell = true
        CAS.getSettings().isTaggedForChildren = false
        initializeAlone()
        // Settings reach IronSource as a consent boolean and as the strings "true" and "false"
        // under the do_not_sell and is_child_directed metadata keys.
        assertEquals(true, IronSource.consent)
        assertEquals("true", IronSource.metaData["do_not_sell"])
        assertEquals("false", IronSource.metaData["is_child_directed"])

        // Manifest metadata overrides the settings: IS_gdpr "0" makes consent false, and IS_ccpa
        // "0" makes do_not_sell "false" even though doNotSell is still true.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply {
            putString("IS_gdpr", "0")
            putString("IS_ccpa", "0")
        }
        // Without dropping it, AdsSdk.getAdapter would return the already-ready adapter and the
        // new metadata would not be read.
        dropRegisteredAdapter()
        initializeAlone()
        assertEquals(false, IronSource.consent)
        assertEquals("false", IronSource.metaData["do_not_sell"])
    }

    @Test
    fun emptyAppKeyEndsInitialization() {
        // An adapter built here is not in the registry and is driven only through its own methods.
        val adapter = IronSourceAdapter()
        // MediationInfoData carries only the network name, with no app key in its settings, so
        // initialize fails with "Empty App ID".
        adapter.prepareSettings(MediationInfoData("IronSource"))
        adapter.initialize()
        await("failed") { adapter.state == MediationAdapter.STATE_FAILED }
        assertEquals("Empty App ID", adapter.errorMessage)
    }

    @Test
    fun loadErrorsMapToMessages() {
        val adapter = IronSourceAdapter()
        // The interstitial agent is set up with placement "5". Later callbacks name that placement
        // to reach this agent.
        val agent = adapter.initInterstitial(MediationInfoData("IronSource", settings = """{"inter_Id": "5"}"""))
        // Runs the work posted by initInterstitial before any failure is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        // Codes 1004, 606 and 520 map to fixed messages. Any other code, such as 527, keeps the
        // IronSourceError's own text "Its own".
        for ((code, message) in listOf(1004 to "Empty Waterfall", 606 to "No Fill", 520 to "No Internet", 527 to "Its own")) {
            adapter.onInterstitialAdLoadFailed("5", IronSourceError(code, "Its own"))
            await("error $code") { agent.getError() == message }
        }
    }

    /**
     * Initializes the registered adapter with its demo settings, no waterfall enabled.
     */
    private fun initializeAlone() {
        // The flag is 0, so no waterfall starts; the manager is still recorded so restoreSettings
        // resets it.
        managers += initializeWithOnly(activity, "IronSource", 0)
        val adapter = AdsSdk.getAdapter("IronSource")!!
        // No ad type is enabled to trigger initialization, so it is started explicitly here and
        // awaited until STATE_READY.
        adapter.initialize()
        await("initialized") { adapter.state == MediationAdapter.STATE_READY }
    }
}
