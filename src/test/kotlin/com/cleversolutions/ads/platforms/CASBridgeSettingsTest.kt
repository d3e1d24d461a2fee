/*
 * These tests check CASBridgeSettings, which maps plugin JSON and integer status codes onto the
 * global CAS settings. applySettings does its work as a task on CASHandler. applied() therefore
 * posts a marker task after it and waits for that task. This assumes the handler runs tasks in the
 * order they were posted. The settings are process-wide, so restore returns every touched value to
 * its default after each test.
 */
package com.cleversolutions.ads.platforms

import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.await
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASBridgeSettingsTest {
    @After
    fun restore() {
        // Back to the defaults of AdsSettingsImpl
        with(CAS.getSettings()) {
            analyticsCollectionEnabled = false; debugMode = false; mutedAdSounds = false
            consent = null; doNotSell = null; isTaggedForChildren = null
            bannerRefreshInterval = 30; interstitialInterval = 0; loadingMode = LoadingManagerMode.Optimal.ordinal
            setTestDeviceIDs(emptySet()); setPluginPlatform(null, null)
        }
    }

    private fun applied(json: String) {
        CASBridgeSettings.applySettings(json)
        var done = false
        // The marker is posted after applySettings has queued its work. Once done is true, the
        // earlier task has already run.
        CASHandler.post { done = true }
        await("applied") { done }
    }

    @Test
    fun pluginAppliesJsonAndStatusCodes() = with(CASBridgeSettings) {
        applied("""{"analytics":true,"debugMode":true,"loadingMode":5,"childrenTagged":1,"ccpa":2,"muted":true,"bannerRefresh":45}""")
        // nativeDebug reflects the "debugMode" key.
        assertTrue(analyticsCollectionEnabled && nativeDebug && mutedAdSounds)
        // The codes read as the status setters read them: childrenTagged 1 sets true, ccpa 2 sets false
        assertEquals(listOf(1, 2, 45, 5), listOf(taggedAudience, doNotSellStatus, refreshBannerDelay, loadingMode))

        // Codes 1 and 2 read back unchanged. The unknown code 7 reads back as 0.
        assertEquals(listOf(1, 2, 0), listOf(1, 2, 7).map { userConsentStatus = it; userConsentStatus })
        // The unknown mode 9 ends up as the Manual ordinal in the settings.
        loadingMode = 9
        // The duplicate "a" collapses, because the settings keep the ids as a set.
        setTestDeviceIds(listOf("a", "a", "b"))
        setInterstitialInterval(10)
        setPluginPlatformName("Unity", "4.2")
        val settings = CAS.getSettings() as AdsSettingsImpl
        assertEquals(LoadingManagerMode.Manual.ordinal, settings.loadingMode)
        assertEquals(setOf("a", "b"), settings.testDeviceIDs)
        assertEquals(10, settings.interstitialInterval)
        // Name and version are stored separately and checked here as one string.
        assertEquals("Unity 4.2", "${settings.pluginName} ${settings.pluginVersion}")
    }

    @Test
    fun zeroCodesKeepValuesAndMalformedJsonChangesNothing() = with(CASBridgeSettings) {
        // Preset non-zero codes that the JSON below does not mention.
        taggedAudience = 1
        doNotSellStatus = 1
        refreshBannerDelay = 20
        applied("""{"muted":true}""")
        // Keys that are absent leave the earlier values as they were. Only muted changes.
        assertEquals(listOf(1, 1, 20), listOf(taggedAudience, doNotSellStatus, refreshBannerDelay))
        assertTrue(mutedAdSounds)

        // The JSON is cut off after "loadingMode". muted stays true, so a parse failure applies no
        // key, not even one that appears before the break.
        applied("{\"muted\": false, \"loadingMode\": ")
        assertTrue(mutedAdSounds)
    }
}
