/*
 * Runs the Kidoz adapter under Robolectric: the full load-and-show path for all three ad types,
 * checks on AppID and Token at initialization, refusal of a too-small banner size, and the pause
 * after repeated failed loads. Network state comes from the shadowed ConnectivityManager. The
 * active network info read when the test instance is built is put back after every test, because
 * one test sets it to null to simulate being offline.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.ViewGroup
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.await
import com.cleversolutions.initializeWithOnly
import com.cleversolutions.internal.MediationInfoData
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KidozAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Taken from the application context, so the shadow changes the network state seen by the
     * whole app.
     */
    private val connectivity = activity.application.getSystemService(ConnectivityManager::class.java)!!
    @Suppress("DEPRECATION")
    private val onlineInfo: NetworkInfo? = connectivity.activeNetworkInfo

    @After
    fun restoreNetwork() {
        shadowOf(connectivity).setActiveNetworkInfo(onlineInfo)
    }

    @Test
    fun interstitialRewardedAndBannerRunThroughKidoz() {
        // AdType flags are bits, so OR-ing them enables the three types together.
        val types = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        val manager = initializeWithOnly(activity, "Kidoz", types)
        val banner = CASBannerView(activity, manager, AdPosition.BottomCenter)
        val bannerEvents = AdRecorder()
        banner.setListener(bannerEvents)
        activity.addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The view can be attached before the listener hears the show, so the test waits for both
        // the child view and the first event.
        await("banner shown") { banner.childCount == 1 && bannerEvents.events.isNotEmpty() }
        assertTrue((banner.getChildAt(0) as KidozBannerView).isShown)
        assertEquals(listOf("shown Kidoz"), bannerEvents.events)

        await("loaded") { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        val inter = AdRecorder()
        manager.showInterstitial(activity, inter)
        await("interstitial closed") { inter.events.contains("closed") }
        assertEquals(listOf("shown Kidoz", "closed"), inter.events)

        val rewarded = AdRecorder()
        manager.showRewardedAd(activity, rewarded)
        await("rewarded closed") { rewarded.events.contains("closed") }
        assertEquals(listOf("shown Kidoz", "complete", "closed"), rewarded.events)
        for (type in listOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)) {
            assertEquals("Kidoz", manager.getLastActiveMediation(type))
        }
    }

    @Test
    fun nonNumericAppIdOrLongTokenEndsInitWithItsMessage() {
        // The first AppID "12x" is not an integer; the second token is 49 characters long, one
        // more than the 48 allowed.
        val mistakes = mapOf(
            """{"AppID": "12x", "Token": "i0tnrdwdtq0dm36cqcpg6uyuwupkj76s"}""" to "App ID must be an integer",
            """{"AppID": "5", "Token": "${"t".repeat(49)}"}""" to "App Token must have 1-48 size"
        )
        for ((settings, message) in mistakes) {
            // A fresh adapter for each case keeps one failure's message from being seen by the
            // next case.
            val adapter = KidozAdapter()
            adapter.prepareSettings(MediationInfoData("Kidoz", settings = settings))
            adapter.initialize()
            // Waits for any message, then checks it is the one expected for this case.
            await("init failed") { adapter.errorMessage.isNotEmpty() }
            assertEquals(message, adapter.errorMessage)
        }
    }

    @Test
    fun bannerSlotSmallerThan320x50IsRefused() {
        val manager = initializeWithOnly(activity, "Kidoz", 0)
        // The size is set before banners are enabled, so the first load already uses the medium
        // rectangle, whose 300 width is under 320.
        manager.setBannerSize(AdSize.MEDIUM_RECTANGLE)
        manager.setEnabled(AdType.Banner, true)
        await("refused") { manager.getMediationStatus(AdType.Banner)[0]?.getStatus() == "WrongSize" }
    }

    // The waterfall's retry deadlines read System.currentTimeMillis: instrumented, it follows the looper's clock
    @Test
    @Config(instrumentedPackages = ["com.cleversolutions.internal", "com.cleversolutions.ads.mediation"])
    fun fourFailedLoadsInARowPauseRequests() {
        // With no active network each interstitial load fails, and the waterfall goes through its
        // retries.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val manager = initializeWithOnly(activity, "Kidoz", AdType.Interstitial.toFlag())
        // Each 5-second step moves the looper clock past a retry deadline. After four failures in
        // a row the agent reports "Session ignored".
        await("paused", step = Duration.ofSeconds(5)) {
            manager.getMediationStatus(AdType.Interstitial)[0]?.getError() == "Session ignored"
        }
    }
}
