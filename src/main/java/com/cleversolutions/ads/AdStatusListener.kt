package com.cleversolutions.ads

/**
 * Told of every status change of a mediation ad layer.
 */
interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
