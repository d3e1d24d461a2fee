/*
 * These Robolectric tests check the StartApp adapter's rules. An adapter with no app id fails to
 * start, and an SDK re-initialized with an empty id reports "No Fill". Consent comes from the CAS
 * settings unless manifest metadata supplies it. The banner class and price floor follow the ad
 * size and the provider settings. The tests change process-wide state (the consent setting and the
 * SDK's app id), and restore() puts both back after each test. bannerOf wires a one-provider
 * banner waterfall into a manager, shows a CASBannerView and returns the SDK view nested inside
 * it.
 */
package com.cleversolutions.adapters.startio

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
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
import com.cleversolutions.internal.AdsSdk
import com.cleversolutions.internal.ContextService
import com.cleversolutions.internal.MediationInfoData
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.ads.banner.banner3d.Banner3D
import com.startapp.sdk.adsbase.SDKAdPreferences
import com.startapp.sdk.adsbase.StartAppSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAppRulesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own fully
     * set-up activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Holds the app id the SDK had before a test blanked it. It stays null when no test replaced
     * the id, and then restore skips the re-init.
     */
    private var usableAppId: String? = null

    @After
    fun restore() {
        // Consent is a global setting, so resetting it to null stops the value from the consent
        // test leaking into later tests.
        CAS.getSettings().consent = null
        // Re-initializes the SDK with the saved id only when the empty-id test had swapped it out.
        usableAppId?.let { StartAppSDK.init(activity, it, SDKAdPreferences(), false) }
    }

    @Test
    fun emptyAppIdEndsInitAndNoAdsForItIsNoFill() {
        // This adapter never gets an app id, so initialize ends in STATE_FAILED with the error
        // checked below.
        val adapter = StartAppAdapter()
        adapter.initialize()
        await("init failed") { adapter.state == MediationAdapter.STATE_FAILED }
        assertEquals("App id is empty", adapter.errorMessage)

        // The SDK started without an app id answers 204
        val manager = initializeWithOnly(activity, "StartApp", 0)
        // This is the adapter that initializeWithOnly registered under "StartApp". It must reach
        // STATE_READY before the id is blanked, so the manager loads through a started network.
        val shared = AdsSdk.getAdapter("StartApp")!!
        shared.initialize()
        await("initialized") { shared.state == MediationAdapter.STATE_READY }
        // Read before the blank init, so restore can re-initialize with the real id.
        usableAppId = StartAppSDK.appId
        StartAppSDK.init(activity, "", SDKAdPreferences(), false)
        // Interstitial is enabled only after the blank init, so its first load already runs with
        // the empty id.
        manager.setEnabled(AdType.Interstitial, true)
        // The first waterfall entry must report "No Fill" rather than an init failure.
        await("no fill") { manager.getMediationStatus(AdType.Interstitial)[0]?.getError() == "No Fill" }
    }

    @Test
    fun consentFromSettingsUnlessManifestMetadataGivesIt() {
        ContextService.init(activity)
        // Started with the SDK's current app id, so other tests find it unchanged
        val adapter = StartAppAdapter().apply { appID = StartAppSDK.appId }
        // With no manifest key present, run takes consent from the CAS settings: false in, so SDK
        // consent is false.
        CAS.getSettings().consent = false
        adapter.run()
        assertEquals(false, StartAppSDK.userConsent)

        // Writes "StA_gdpr" = "1" into the app's manifest metadata through the package manager
        // shadow. The second run reports consent true even though the settings still say false, so
        // the metadata takes precedence.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("StA_gdpr", "1") }
        adapter.run()
        assertEquals(true, StartAppSDK.userConsent)
    }

    /** Shows a banner of [size] from a provider priced 1.5 with [settings]; returns the SDK's view. */
    private fun bannerOf(size: AdSize, settings: String): BannerBase {
        // The cast gives access to waterfall and setBannerSize, which the MediationManager
        // interface does not offer here.
        val manager = initializeWithOnly(activity, "StartApp", 0) as AdManager
        manager.setBannerSize(size)
        // A single provider priced 1.5 for the key "all". That price becomes the floor when the
        // settings carry no banner_ecpm.
        val provider = MediationInfoData("StartApp", prices = mapOf("all" to 1.5), settings = settings)
        var ready = false
        // setupProviders runs as a task posted to CASHandler. The ready flag and the await block
        // until it has run, so provider 0 is in place before banners are enabled.
        CASHandler.post {
            manager.waterfall(AdType.Banner)!!.setupProviders(intArrayOf(0), arrayOf(provider))
            ready = true
        }
        await("set up") { ready }
        val view = CASBannerView(activity, manager, AdPosition.TopCenter)
        activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        manager.setEnabled(AdType.Banner, true)
        await("banner shown") { view.childCount == 1 }
        // The CASBannerView's first child is the adapter's container, and that container's first
        // child is the SDK's BannerBase. The double getChildAt depends on this nesting.
        return (view.getChildAt(0) as ViewGroup).getChildAt(0) as BannerBase
    }

    @Test
    fun bannerKindAndFloorFollowSizeAndSettings() {
        // 3D mode from the settings; without an eCPM of its own the floor is the mediation price
        val banner3D = bannerOf(AdSize.BANNER, "{\"banner_3DMode\":1}")
        assertTrue(banner3D is Banner3D)
        // No banner_ecpm in the settings, so minCpm equals the mediation price: 1.5.
        assertEquals(1.5, banner3D.adPreferences.minCpm!!, 0.0)

        // A medium rectangle stays one in 3D mode, and a positive eCPM of its own is the floor
        val mrec = bannerOf(AdSize.MEDIUM_RECTANGLE, "{\"banner_3DMode\":1,\"banner_ecpm\":2.5}")
        // "banner_3DMode":1 is ignored for this size: the view is an Mrec, not a Banner3D.
        assertTrue(mrec is Mrec)
        // banner_ecpm 2.5 replaces the mediation price 1.5 as the floor.
        assertEquals(2.5, mrec.adPreferences.minCpm!!, 0.0)
    }
}
