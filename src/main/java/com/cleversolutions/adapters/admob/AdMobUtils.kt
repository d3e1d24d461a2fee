/*
 * Converts CAS banner sizes to Google sizes and builds the AdRequest used by the mediation agents.
 * The request merges privacy flags, where per-agent metadata takes priority over global ad
 * settings, and adds the targeting location when one is set.
 */
package com.cleversolutions.adapters.admob

import android.os.Bundle

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

object AdMobUtils {

    /**
     * Checks run in order: an exact BANNER match first, then any adaptive size (an anchored
     * adaptive banner at size.width), then fixed sizes. Any other size falls back to BANNER.
     */
    fun toGoogleAdSize(size: AdSize, service: ContextService): com.google.android.gms.ads.AdSize {
        return when {
            size == AdSize.BANNER -> com.google.android.gms.ads.AdSize.BANNER
            size.isAdaptive -> com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                service.context,
                size.width
            )
            size == AdSize.LEADERBOARD -> com.google.android.gms.ads.AdSize.LEADERBOARD
            size == AdSize.MEDIUM_RECTANGLE -> com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
            else -> com.google.android.gms.ads.AdSize.BANNER
        }
    }

    @MainThread
    private fun buildAdRequest(agent: MediationAgent): AdRequest {
        val request = AdRequest.Builder()
        val extras = Bundle()
        // GDPR user consent
        val gdpr = agent.getMetaData("AM_gdpr")
        if (gdpr != null) {
            if (gdpr == "0") {
                extras.putString("npa", "1")
            }
        } else if (agent.adSettings.userConsent == 2) {
            extras.putString("npa", "1")
        }
        // CCPA user consent
        val ccpa = agent.getMetaData("AM_ccpa")
        if (ccpa != null) {
            if (ccpa != "0") {
                extras.putInt("rdp", 1)
            }
        } else if (agent.adSettings.ccpaStatus == 1) {
            extras.putInt("rdp", 1)
        }
        request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        val geo = CAS.getTargetingOptions().location
        if (geo != null) {
            request.setLocation(geo)
        }
        return request.build()
    }

    fun createAdRequest(agent: MediationAgent): AdRequest {
        return buildAdRequest(agent)
    }
}
