/*
 * Checks the AdMob adapter end to end. It covers a full show cycle of every ad type with AdMob as
 * the only provider and IronSource waiting while AdMob starts. It also covers refusal on a
 * low-memory Android 8 device, the request configuration and privacy extras, the size mapping and
 * the error for an empty ad unit. Tests that change global settings or static fields restore them
 * in finally blocks. Several tests call ContextService.init directly, so they can use the adapter
 * without initializing the whole library.
 */
package com.cleversolutions.adapters.admob

import android.app.Activity
import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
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
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdMobAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Loads through the public app open API and returns "loaded" or the error's code and message.
     * await pumps the main looper until one of the callbacks has filled result.
     */
    private fun loadAppOpen(ad: CASAppOpen): String {
        var result = ""
        ad.loadAd(activity, object : LoadAdCallback {
            override fun onAdLoaded() { result = "loaded" }
            override fun onAdFailedToLoad(error: AdError) { result = "${error.code} ${error.message}" }
        })
        await("app open load") { result.isNotEmpty() }
        return result
    }

    /**
     * Replaces the whole manifest metadata bundle in the shadow package manager, so each call
     * drops the keys set by an earlier one.
     */
    private fun setMetaData(vararg pairs: Pair<String, String>) {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
    }

    @Test
    fun adsLoadAndShowThroughAdMob() {
        val types = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        val manager = initializeWithOnly(activity, "AdMob", types)
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            // Each type waits until it is loaded. Its callback must then see exactly shown, then
            // complete for rewarded only, then closed, with no click or failure in between.
            await("$type loaded") { manager.isAdReady(type) }
            val callback = AdRecorder()
            manager.show(type, callback)
            await("$type closed") { "closed" in callback.events }
            val reward = if (type == AdType.Rewarded) listOf("complete") else emptyList()
            assertEquals(listOf("shown AdMob") + reward + "closed", callback.events)
            assertEquals("AdMob", manager.getLastActiveMediation(type))
        }
        // Attaching the view to the content makes it displayed, which BannerWaterfall.show
        // requires before it picks a loaded agent.
        val banner = CASBannerView(activity, manager, AdPosition.BottomCenter)
        activity.addContentView(banner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        await("banner shown") { banner.childCount == 1 }
        // In demo mode the AdView's first child is a TextView that carries the network name.
        assertEquals("AdMob", ((banner.getChildAt(0) as AdView).getChildAt(0) as TextView).text)
        assertEquals("AdMob", manager.getLastActiveMediation(AdType.Banner))

        // The app open ad is loaded on its own, outside the waterfalls that initializeWithOnly set
        // up.
        val appOpen = CASAppOpen("demo-app-open")
        assertEquals("loaded", loadAppOpen(appOpen))
        val callback = AdRecorder()
        appOpen.show(activity, callback)
        await("app open closed") { "closed" in callback.events }
        assertEquals(listOf("shown AdMob", "closed"), callback.events)
    }

    @Test
    fun ironSourceStartsAfterAdMobCompletes() {
        // Clears the adapter cache so that AdMob and IronSource both start anew in this test.
        ReflectionHelpers.getField<HashMap<String, MediationAdapter?>>(AdsSdk, "adapters").clear()
        // Debug logging is switched on for the log check below and switched off again in finally.
        CAS.getSettings().debugMode = true
        try {
            val manager = CAS.initialize(activity, "demo", 0, true, null) as AdManager
            // The worker ends start-up (AdMob starts early) and asks IronSource before the main
            // looper runs AdMob's initMain
            val asked = CountDownLatch(1)
            CASHandler.post {
                val providers = manager.settingsData.providers
                val waterfall = manager.waterfall(AdType.Interstitial)!!
                waterfall.setupProviders(intArrayOf(providers.indexOfFirst { it?.net == "IronSource" }), providers)
                waterfall.enable()
                asked.countDown()
            }
            // The worker must finish the setup within ten seconds. The latch result is asserted,
            // so a timeout fails here instead of hanging.
            assertTrue(asked.await(10, TimeUnit.SECONDS))
            val ironSource = AdsSdk.getAdapter("IronSource")!!
            // IronSource must still reach the ready state, which shows that its wait ends once
            // AdMob has started.
            await("IronSource released") { ironSource.state == MediationAdapter.STATE_READY }
            assertTrue(ShadowLog.getLogsForTag("CAS").any { it.msg == "[IronSource] Initialization waits for another network" })
        } finally {
            CAS.getSettings().debugMode = false
        }
    }

    @Test
    fun android8WithLittleMemoryRefusesInit() {
        ContextService.init(activity)
        // 1024 × 0x100000 bytes is 1 GiB of total memory.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 1024L * 0x100000 }
        shadowOf(activity.application.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set to Android 8.0 (O) through reflection and restored in finally, because
        // the static field is shared by every test.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        try {
            // The adapter is built directly. Its state is polled because the refusal can come on a
            // later looper round.
            val adapter = AdMobMediationAdapter().apply { initialize() }
            await("refused") { adapter.state == MediationAdapter.STATE_FAILED }
            assertEquals("Not supported Android 8", adapter.errorMessage)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun initTagsAudienceAndLogsManifestAppIdThatDiffers() {
        ContextService.init(activity)
        // The manifest id differs from the id the adapter is given, so initialization logs both:
        // the valid one first and the current one second.
        setMetaData("com.google.android.gms.ads.APPLICATION_ID" to "ca-app-pub-1~1")
        // A true child tag must set both the child-directed tag and the under-age-of-consent tag
        // in MobileAds' request configuration.
        CAS.getSettings().isTaggedForChildren = true
        try {
            val adapter = AdMobMediationAdapter().apply { appID = "ca-app-pub-2~2"; initialize() }
            await("initialized") { adapter.state == MediationAdapter.STATE_READY }
            assertTrue(ShadowLog.getLogsForTag("CAS").any { it.msg.endsWith("Valid: ca-app-pub-2~2\nCurrent: ca-app-pub-1~1") })
            val config = MobileAds.getRequestConfiguration()
            assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, config.tagForChildDirectedTreatment)
            assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, config.tagForUnderAgeOfConsent)
        } finally {
            CAS.getSettings().isTaggedForChildren = null
        }
    }

    @Test
    fun privacyFromSettingsThenFromManifestMetadata() {
        ContextService.init(activity)
        val agent = AdMobMediationAdapter().initInterstitial(MediationInfoData("AdMob"))
        // Builds a fresh request on each call, so every read sees the current settings and
        // metadata.
        fun extras() = AdMobUtils.createAdRequest(agent).networkExtras[AdMobAdapter::class.java]!!
        CAS.getSettings().consent = false
        CAS.getSettings().doNotSell = true
        try {
            // With no manifest keys, consent false gives npa "1" and doNotSell true gives rdp 1.
            assertEquals("1", extras().getString("npa"))
            assertEquals(1, extras().getInt("rdp"))
            // With AM_gdpr and AM_ccpa in the manifest, the request carries neither extra,
            // although the settings still deny consent and ask not to sell.
            setMetaData("AM_gdpr" to "1", "AM_ccpa" to "0")
            assertTrue(extras().isEmpty)
        } finally {
            CAS.getSettings().consent = null
            CAS.getSettings().doNotSell = null
        }
    }

    @Test
    @Config(qualifiers = "w800dp")
    fun sizesMapToGoogleSizes() {
        ContextService.init(activity)
        val sizes = listOf(AdSize.BANNER, AdSize.LEADERBOARD, AdSize.MEDIUM_RECTANGLE, AdSize.getAdaptiveBannerInScreen(activity))
            .map { AdMobUtils.toGoogleAdSize(it, ContextService.instance).run { "${width}x$height" } }
        assertEquals(listOf("320x50", "728x90", "300x250", "800x90"), sizes)
    }

    @Test
    fun emptyAdUnitEndsInGoogleNoFill() {
        ContextService.init(activity)
        // An empty app open ad unit reaches the Google SDK, and its failure comes back as code 3
        // with the message "No fill.".
        assertEquals("3 No fill.", loadAppOpen(CASAppOpen("")))
    }
}
