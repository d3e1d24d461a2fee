package com.cleversolutions.ads

/**
 * Load result of an App Open ad.
 */
interface LoadAdCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: AdError)
}
