/*
 * Loads and shows MoPub rewarded ads through the static MoPubRewardedAds API by unit id. The agent
 * registers no listener of its own; MoPubAdapter receives the rewarded callbacks and finds this
 * agent by getUnitId.
 */
package com.cleversolutions.adapters.mopub

import android.app.Activity
import android.location.Location
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.mobileads.MoPubRewardedAdManager
import com.mopub.mobileads.MoPubRewardedAds

internal class MoPubRewardedAgent(
    private val unitId: String
) : MediationAgent() {

    override fun getVersionInfo(): String {
        return "5.17.0"
    }

    override fun isAdReady(): Boolean {
        // Readiness also requires MoPub to hold a rewarded ad for this unit id.
        return super.isAdReady() && MoPubRewardedAds.hasRewardedAd(unitId)
    }

    private fun refreshActivity() {
        (context as? Activity)?.let {
            MoPubRewardedAdManager.updateActivity(it)
        }
    }

    override fun onRequestMainThread() {
        refreshActivity()
        val location: Location? = CAS.getTargetingOptions().location
        val keywords = MoPubAdapter.buildKeywords()
        // The location is passed with both keyword variants, while the keywords follow the same
        // split as the other agents.
        val options: MoPubRewardedAdManager.RequestParameters =
            if (keywords.isEmpty())
                MoPubRewardedAdManager.RequestParameters("gmext", "", location)
            else
                MoPubRewardedAdManager.RequestParameters("", keywords, location)
        MoPubRewardedAds.loadRewardedAd(unitId, options)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // The activity is refreshed before showing, so the ad opens on the current activity.
        refreshActivity()
        MoPubRewardedAds.showRewardedAd(unitId)
    }

    fun getUnitId(): String {
        return unitId
    }
}
