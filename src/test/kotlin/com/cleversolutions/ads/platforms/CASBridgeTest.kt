/*
 * These tests check CASBridge, the entry point for engine plugins. They cover the JSON constructor
 * and its defaults on malformed input, and loading and showing by integer type id: 0 is banner, 1
 * interstitial and 2 rewarded. They also cover how banner sizes and positions are mapped, the JSON
 * reports of mediation status and order, and the ignore toggle. Log messages under the tag "CAS"
 * are checked through ShadowLog. The loading mode is global, so it is captured when the test
 * instance is built and restored after each test.
 */
package com.cleversolutions.ads.platforms

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CASBridgeTest {
    private val mode = CASBridgeSettings.loadingMode

    @After
    fun restore() {
        CASBridgeSettings.loadingMode = mode
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * True when any log entry under the tag "CAS" matches the message exactly.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("CAS").any { it.msg == message }

    @Test
    fun pluginLoadsAndShowsEveryTypeOnYandex() {
        // In Manual mode nothing loads until loadAd is called for each type.
        CASBridgeSettings.loadingMode = LoadingManagerMode.Manual.ordinal
        // "adTypes":7 requests all three types, and bPosition 0 maps to TopCenter, asserted below.
        val bridge = CASBridge(activity(), """{"appID":"demo","adTypes":7,"demoMode":1,"bPosition":0,"bSizeW":728,"bSizeH":90}""")
        // Synchronized because status events may be added from other threads while the test reads
        // the list.
        val statuses = Collections.synchronizedList(ArrayList<String>())
        bridge.addStatusChangedListener(object : CASBridgeStatusListener {
            override fun onAdStatusChanged(status: String) { statuses += status }
        })
        assertEquals(AdPosition.TopCenter.ordinal, bridge.bannerPositionId)
        assertEquals(728, bridge.bannerWidth)
        for (type in 0..2) bridge.loadAd(type)
        await("loaded") { (0..2).all { bridge.isAdReady(it) } }

        val (banner, inter, rewarded) = List(3) { AdRecorder() }
        // Rewarded gets no listener here; its recorder is passed straight to show(2, ...) instead.
        bridge.setListeners(banner, inter, null)
        bridge.showAd(1)
        await("interstitial closed") { inter.events.contains("closed") }
        bridge.show(2, rewarded)
        await("rewarded closed") { rewarded.events.contains("closed") }
        bridge.showAd(0)
        await("banner shown") { banner.events.isNotEmpty() }
        assertEquals(listOf("shown Yandex", "closed"), inter.events)
        assertEquals(listOf("shown Yandex", "complete", "closed"), rewarded.events)
        assertEquals(listOf("shown Yandex"), banner.events)

        // The bridge adds its CASBannerView as the first child of the activity's content view.
        val view = bridge.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as CASBannerView
        bridge.hideBanner()
        await("banner hidden") { view.childCount == 0 }
        for (type in 0..2) assertEquals("Yandex", bridge.getLastActiveMediation(type))
        // A rewarded status object, type 2 with state 0 and ready 1, was reported at least once.
        assertTrue(statuses.any { it.startsWith("{\"type\":2,\"name\":\"Yandex\",\"state\":0,\"ready\":1,") })

        bridge.freeManager()
        // freeManager disables every type, although asynchronously, hence the wait.
        await("freed") { (0..2).none { bridge.isEnabled(it) } }
    }

    @Test
    fun malformedJsonFallsBackToDefaultsAndUnknownTypesAreLogged() {
        // The JSON breaks inside appID, so every field falls back to its default: 15 enabled
        // types, BottomCenter and height 50.
        val bridge = CASBridge(activity(), "{\"appID\": [")
        @Suppress("DEPRECATION")
        assertEquals(15, bridge.enabledAdTypes)
        assertEquals(AdPosition.BottomCenter.ordinal, bridge.bannerPositionId)
        assertEquals(50, bridge.bannerHeight)

        assertFalse(bridge.isAdReady(4))
        bridge.loadAd(4)
        // An unknown type id is refused with a log message instead of an exception.
        assertTrue(logged("CASBridge.isAdReade skipped. Not found AdType by index 4."))
        assertTrue(logged("Framework bridge call load ad for unknown type id: 4"))
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-hdpi")
    fun pluginSizesAndPositionsMapToBannerSettings() {
        val bridge = CASBridge(activity(), """{"adTypes":0}""")
        fun size() = CAS.manager!!.getBannerSize().toString()
        // Traced results: 728x90 stays 728x90; 0x0 and 1x1 also give 728x90; 300x250 stays
        // 300x250; 400x60 becomes 320x50; -1x-1 gives an adaptive banner 800 wide.
        val sizes = listOf(Triple(728, 90, "728x90"), Triple(0, 0, "728x90"), Triple(300, 250, "300x250"),
            Triple(400, 60, "320x50"), Triple(1, 1, "728x90"), Triple(-1, -1, "800x90 adaptive"))
        for ((w, h, expected) in sizes) {
            bridge.setBannerSize(w, h)
            assertEquals(expected, size())
        }
        // Id 5 maps to 300x250, 1 to 320x50, 3 to 728x90 and 2 to adaptive. The unknown id 9 keeps
        // the previous adaptive size and is logged.
        val ids = listOf(5 to "300x250", 1 to "320x50", 3 to "728x90", 2 to "800x90 adaptive", 9 to "800x90 adaptive")
        for ((id, expected) in ids) {
            bridge.setBannerSizeId(id)
            assertEquals(expected, size())
        }
        assertTrue(logged("Framework bridge call change banner size with unknown id: 9"))

        bridge.refreshBannerView(AdPosition.BottomRight.ordinal, 320, 50)
        assertEquals(AdPosition.BottomRight.ordinal, bridge.bannerPositionId)
        // A 50dp banner at hdpi density: 50 × 1.5 = 75 pixels.
        assertEquals(75, bridge.bannerHeightInPixels)
        bridge.setBannerPositionId(7)
        // After id 7 the position still reads BottomRight, the value set before it.
        assertEquals(AdPosition.BottomRight.ordinal, bridge.bannerPositionId)
    }

    @Test
    fun mediationStatusOrderAndIgnoreToggle() {
        val bridge = CASBridge(activity(), "demo", 2, null, null, 1)
        await("loaded") { bridge.isAdReady(1) }
        val status = bridge.getMediationStatus(1)
        // The status JSON lists type 1 with Yandex loaded: state 0, ready 1 and an empty error.
        assertTrue(status, status.startsWith("{\"infos\":[{\"type\":1,\"name\":\"Yandex\",\"state\":0,\"ready\":1,\"error\":\"\",\"version\":\""))
        assertTrue(bridge.getMediationOrder(1).startsWith("{\"infos\":[{\"name\":\"Yandex\"},{\"name\":\"AdMob\"}"))
        // Type 3 has no waterfall entries, so its infos array is empty.
        assertEquals("{\"infos\":[]}", bridge.getMediationStatus(3))

        bridge.toggleIgnoreModeFor(1, "Yandex")
        // Once ignored, Yandex reports state 11 with error "Ignored" while still ready.
        await("ignored") { bridge.getMediationStatus(1).contains("\"name\":\"Yandex\",\"state\":11,\"ready\":1,\"error\":\"Ignored\"") }
        bridge.toggleIgnoreModeFor(1, "Nobody")
        // A network that is not in the waterfall is only logged.
        assertTrue(logged("Ad Layer toggle ignore mode skipped. Nobody not found for Interstitial"))
    }
}
