/*
 * Tests MoPub adapter rules: refusing apps tagged for children, building keywords from targeting,
 * the error for an empty unit id, and mapping banner sizes to unit ids. mopubWith puts a single
 * provider with the test's own settings in place of the demo ones before enabling a type.
 * MoPubView.creativeSizes maps a unit id to the size of the creative it returns; it is static, so
 * it is cleared after each test together with targeting and the children flag.
 */
package com.cleversolutions.adapters.mopub

import android.app.Activity
import android.graphics.Point
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.await
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.initializeWithOnly
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.MediationInfoData
import com.mopub.mobileads.MoPubView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoPubRulesTest {
    @After
    fun restore() {
        CAS.getSettings().isTaggedForChildren = null
        // Age and gender 0 are the values that give an empty keyword string.
        CAS.getTargetingOptions().apply { age = 0; gender = 0 }
        MoPubView.creativeSizes.clear()
    }

    /** Enables [type] with one MoPub provider of [settings] (not demo ids) at banner [size]. */
    private fun mopubWith(type: AdType, settings: String, size: AdSize = AdSize.BANNER): AdManager {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Starts with no type enabled, so nothing loads with the demo providers before they are
        // replaced.
        val manager = initializeWithOnly(activity, "MoPub", 0) as AdManager
        var ready = false
        // Provider setup runs as a posted block on CASHandler; the test waits for the flag it
        // sets.
        CASHandler.post {
            val info = MediationInfoData("MoPub", settings = settings)
            manager.waterfall(type)!!.setupProviders(intArrayOf(0), arrayOf(info))
            ready = true
        }
        await("provider") { ready }
        // The size is set before the type is enabled, so the first load uses it.
        manager.setBannerSize(size)
        manager.setEnabled(type, true)
        return manager
    }

    @Test
    fun childrenAudienceRefusesInit() {
        CAS.getSettings().isTaggedForChildren = true
        val adapter = MoPubAdapter()
        adapter.initialize()
        await("init failed") { adapter.state == MediationAdapter.STATE_FAILED }
        assertEquals("Not allowed to tagged for children apps", adapter.errorMessage)
    }

    @Test
    fun keywordsCarryAgeAndGender() {
        // With age and gender at 0, the keyword string is empty.
        assertEquals("", MoPubAdapter.buildKeywords())
        CAS.getTargetingOptions().apply { age = 25; gender = 2 }
        // Age 25 and gender 2 give m_age:25 and m_gender:f after the gmext prefix.
        assertEquals("gmext,m_age:25,m_gender:f", MoPubAdapter.buildKeywords())
    }

    @Test
    fun emptyUnitIdFailsWithTheNoFillCode() {
        // The empty inter_Id makes the agent fail with the error "NO_FILL".
        val manager = mopubWith(AdType.Interstitial, """{"inter_Id": ""}""")
        val agent = { manager.getMediationStatus(AdType.Interstitial)[0] }
        await("failed") { agent()?.getError() == "NO_FILL" }
    }

    @Test
    fun leaderboardTakesBannerUnitAndCreativeMustFitSlot() {
        // Unit "B" now returns a 728 by 90 creative.
        MoPubView.creativeSizes["B"] = Point(728, 90)
        // banner_leadId is empty, so the leaderboard slot loads from banner_Id "B".
        val manager = mopubWith(AdType.Banner, BANNER_ONLY, AdSize.LEADERBOARD)
        val agent = { manager.getMediationStatus(AdType.Banner)[0] as MoPubBannerAgent? }
        await("leaderboard") { agent()?.isAdCached() == true }
        assertEquals("B", agent()!!.getView()!!.adUnitId)

        // A 728 by 90 creative does not fit the smaller banner slot, so the load fails with its
        // size in the message.
        manager.setBannerSize(AdSize.BANNER)
        await("too large") { agent()!!.getError() == "Loaded invalid size (728:90)" }
    }

    @Test
    fun sizeWithNoUnitEndsInWrongSize() {
        // The medium rectangle's unit id is empty and no other unit is used for it, so the agent
        // stops with "WrongSize".
        val manager = mopubWith(AdType.Banner, BANNER_ONLY, AdSize.MEDIUM_RECTANGLE)
        val agent = { manager.getMediationStatus(AdType.Banner)[0] }
        await("wrong size") { agent()?.getStatus() == "WrongSize" }
        assertEquals("WrongSize", agent()!!.getError())
    }

    private companion object {
        /**
         * Only the banner unit has an id; the leaderboard and medium rectangle ids are empty.
         */
        const val BANNER_ONLY = """{"banner_Id": "B", "banner_leadId": "", "banner_mrecId": ""}"""
    }
}
