package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.fyber.fairbid.ads.ImpressionData

internal object ImpressionUtils {

    /**
     * Takes the price of the impression, when the SDK gives one, then reports the ad loaded.
     */
    fun processImpressionData(agent: MediationAgent, impressionData: ImpressionData) {
        // A price of 0 or less is unknown, so the agent keeps the price from the settings.
        if (impressionData.price > 0.0) {
            agent.onEcpmChanged(impressionData.price)
        }
        agent.onAdLoaded()
    }
}
