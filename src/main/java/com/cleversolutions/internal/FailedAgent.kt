package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.targetad.AdShowException

/**
 * Stands in the waterfall for a provider whose agent could not be created; it never loads.
 */
internal class FailedAgent(
    manager: MediationWaterfall,
    index: Int,
    status: AgentStatus,
    message: String
) : MediationAgent() {
    init {
        this.index = index
        initManager(manager, -1.0)
        currStatus = status
        this.message = message
    }

    override fun requestAd() {
        onAdFailedToLoad(message)
    }

    override fun showAd() {
        throw AdShowException(message ?: "Not loaded")
    }
}
