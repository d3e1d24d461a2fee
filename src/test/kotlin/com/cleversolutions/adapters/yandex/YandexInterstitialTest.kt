/*
 * This test loads an interstitial through the Yandex adapter, shows it and waits for it to close,
 * recording load and show events in separate AdRecorders. It then sets a 60-second interval
 * between impressions and expects a second show to be refused with the interval message. The
 * interval is reset to 0 in finally, so a failed assertion does not leave later tests blocked.
 */
package com.cleversolutions.adapters.yandex

import android.app.Activity
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.await
import com.cleversolutions.initializeWithOnly
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YandexInterstitialTest {
    @Test
    fun interstitialLoadsShowsAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recorder = AdRecorder()
        val manager = initializeWithOnly(activity, "Yandex", 0)
        // The recorder is attached before the type is enabled, so it sees the very first load
        // event.
        manager.onAdLoadEvent.add(recorder)
        manager.setEnabled(AdType.Interstitial, true)
        // The network starts and loads: no failure comes before the ad
        await("loaded") { manager.isAdReady(AdType.Interstitial) }
        assertEquals(listOf("loaded Interstitial"), recorder.events)

        val callback = AdRecorder()
        manager.showInterstitial(activity, callback)
        await("closed") { callback.events.contains("closed") }
        assertEquals(listOf("shown Yandex", "closed"), callback.events)
        // The last active network is recorded per ad type.
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Interstitial))

        // A second show inside the interval is refused
        CAS.getSettings().interstitialInterval = 60
        try {
            // Waits until the first waterfall entry has cached a new ad after the show. The load
            // recorder still holds one event, so this reload adds none.
            await("loaded again") { manager.getMediationStatus(AdType.Interstitial)[0]?.isAdCached() == true }
            assertEquals(listOf("loaded Interstitial"), recorder.events)
            val second = AdRecorder()
            manager.showInterstitial(activity, second)
            await("refused") { second.events.isNotEmpty() }
            // The refusal arrives as one failed event on the show callback, even though an ad is
            // cached.
            assertEquals(listOf("failed Interval between impressions Ad has not yet passed"), second.events)
        } finally {
            CAS.getSettings().interstitialInterval = 0
        }
    }
}
