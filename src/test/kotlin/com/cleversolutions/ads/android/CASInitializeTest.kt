/*
 * These tests check CAS.initialize end to end. With the demo id and the app's own package, it
 * reports success, enables each requested type and fills each waterfall. With an activity
 * reporting another package, the settings resource is not found. Initialization then fails with an
 * error naming cas_settings and leaves the waterfalls empty. Result stores the single callback, so
 * the tests can poll for it.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASInitializeTest {
    private class Result : OnInitializationListener {
        /**
         * Stays null until the callback runs; a non-null value is the completion signal the tests
         * await.
         */
        var success: Boolean? = null
        var error: String? = null
        override fun onInitialization(success: Boolean, error: String?) {
            this.success = success
            this.error = error
        }
    }

    /** An activity of another package: the settings resource is not found for it. */
    class OtherPackageActivity : Activity() {
        override fun getPackageName(): String = "com.example.other"
    }

    @Test
    fun initializeReadsSettingsAndSetsUpWaterfalls() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = Result()
        // Three type flags OR-ed together, so one call requests all three types.
        val types = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        val manager = CAS.initialize(activity, "demo", types, true, result)

        await("init") { result.success != null }
        assertEquals(true, result.success)
        for (type in listOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)) {
            assertTrue(manager.isEnabled(type))
            val order = manager.getMediationOrder(type).map { it.identifier }
            assertEquals("Yandex", order.first())
            // Each waterfall lists 9 networks with Yandex first.
            assertEquals(9, order.size)
        }
    }

    @Test
    fun unreadableSettingsEndInitWithError() {
        val activity = Robolectric.buildActivity(OtherPackageActivity::class.java).setup().get()
        val result = Result()
        val manager = CAS.initialize(activity, "demo", AdType.Interstitial.toFlag(), true, result)

        await("init") { result.success != null }
        assertEquals(false, result.success)
        assertTrue(result.error!!.contains("cas_settings"))
        // After the failure, nothing is loaded and no network order exists.
        assertFalse(manager.isAdReady(AdType.Interstitial))
        assertTrue(manager.getMediationOrder(AdType.Interstitial).isEmpty())
    }
}
