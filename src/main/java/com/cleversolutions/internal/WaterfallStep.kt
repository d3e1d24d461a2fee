package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

internal const val STEP_SKIPPED = 0
internal const val STEP_REQUESTED = 1
internal const val STEP_LOADED = 2

/**
 * What a waterfall scan does with an agent: a loaded one ends the scan, an idle one is requested
 * through [request], a loading one takes a step, any other is skipped.
 */
internal fun nextStep(agent: MediationAgent, request: () -> Unit): Int {
    if (agent.currStatus == AgentStatus.Idle) {
        if (agent.isAdCached()) return STEP_LOADED
        request()
    }
    return if (agent.currStatus == AgentStatus.Loading) STEP_REQUESTED else STEP_SKIPPED
}
