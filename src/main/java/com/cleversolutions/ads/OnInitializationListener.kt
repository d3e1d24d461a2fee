package com.cleversolutions.ads

/**
 * Told once when [com.cleversolutions.ads.android.CAS.initialize] ends.
 */
interface OnInitializationListener {
    fun onInitialization(success: Boolean, error: String?)
}
