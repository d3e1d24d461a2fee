package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

/**
 * One provider of the mediation settings. Equal providers keep their agent when the waterfall is
 * set up again.
 */
internal data class MediationInfoData(
    val net: String,
    override val lvl: Int = 1,
    val id: String = net,
    /**
     * The network's application id, given to its adapter when it has none
     */
    val appId: String = "",
    /**
     * Price per ad type name, or "all" for every type; below -0.5 is unknown
     */
    val prices: Map<String, Double> = emptyMap(),
    private val settings: String = "{}",
    override val isDemo: Boolean = false,
    /**
     * Loading mode from the settings; -1 takes the adapter's default
     */
    private val loadMode: Int = -1
) : MediationInfo {
    var load_mode = if (loadMode < 0) 1 else loadMode
        private set

    override val identifier: String get() = id

    override fun getString(key: String, demo: String, default: String?): String {
        if (isDemo) return demo
        val json = readSettings()
        return if (json.has(key)) json.optString(key) else default ?: demo
    }

    override fun getInt(key: String, demo: Int, default: Int?): Int {
        if (isDemo) return demo
        val json = readSettings()
        return if (json.has(key)) json.optInt(key) else default ?: demo
    }

    override fun readSettings(): JSONObject = JSONObject(settings)

    override fun setLoadingModeDefault(mode: Int) {
        if (loadMode < 0) load_mode = mode
    }
}
