/*
 * Keeps running counters for one waterfall. recordShown adds an impression and remembers the
 * agent's network, and recordClick adds a click. Both counters start at zero.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Counts the impressions and clicks of one waterfall.
 */
internal class AdStatsTracker {
    @Volatile
    var impressions = 0
        private set

    @Volatile
    var clicks = 0
        private set

    @Volatile
    var lastShownNetwork: String? = null
        private set

    fun recordShown(agent: MediationAgent) {
        impressions++
        lastShownNetwork = agent.getNetwork()
    }

    fun recordClick() {
        clicks++
    }
}
