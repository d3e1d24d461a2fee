package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * Settings of one provider in a waterfall, as its network adapter reads them.
 */
interface MediationInfo {
    val identifier: String

    val lvl: Int

    /**
     * True when the adapter must use its demo ids
     */
    val isDemo: Boolean

    /**
     * @return [demo] in demo mode; else the value of [key], or when it is missing [default], or
     * [demo] when [default] is null
     */
    fun getString(key: String, demo: String, default: String?): String

    /**
     * @see getString
     */
    fun getInt(key: String, demo: Int, default: Int?): Int

    /**
     * All keys of the provider's settings
     */
    fun readSettings(): JSONObject

    /**
     * Sets the loading mode that applies when the settings give none.
     */
    fun setLoadingModeDefault(mode: Int)
}
