package com.cleversolutions.ads

/**
 * State of one mediation ad layer.
 */
interface AdStatusHandler {
    fun getVersionInfo(): String

    fun getNetwork(): String

    fun getIdentifier(): String

    fun getAdType(): AdType

    fun getError(): String

    fun getStatus(): String

    fun getCpm(): Double

    /**
     * 0 floor price, 1 bid price, 2 undisclosed
     */
    fun getPriceAccuracy(): Int

    fun isAdCached(): Boolean

    fun toggleIgnoreMode()
}
