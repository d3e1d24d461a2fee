package com.cleversolutions.ads

/**
 * Load events of a manager for every ad type.
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)

    fun onAdFailedToLoad(type: AdType, error: String?)
}
