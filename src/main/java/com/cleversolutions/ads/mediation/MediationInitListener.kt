package com.cleversolutions.ads.mediation

/**
 * Told when a network adapter ends its initialization, successful or not.
 */
interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
