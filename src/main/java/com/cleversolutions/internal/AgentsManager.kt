package com.cleversolutions.internal

/**
 * The waterfall that manages an agent.
 */
internal typealias AgentsManager = MediationWaterfall
