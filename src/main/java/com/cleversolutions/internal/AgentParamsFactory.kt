package com.cleversolutions.internal

import com.cleversolutions.ads.AdType
import org.json.JSONObject

/**
 * The mediation settings of a manager: the providers and, per ad type, their order.
 */
internal class SettingsData(
    val waterfallName: String?,
    val providers: Array<MediationInfoData?>,
    private val orders: Map<AdType, IntArray>
) {
    fun order(type: AdType): IntArray = orders[type] ?: IntArray(0)
}

/**
 * Reads the mediation settings json and the prices of its providers.
 */
internal object AgentParamsFactory {
    private const val ALL_TYPES = "all"

    /**
     * @throws org.json.JSONException when the json is malformed
     */
    fun parseSettings(json: String, demo: Boolean): SettingsData {
        val root = JSONObject(json)
        val list = root.getJSONArray("providers")
        val providers = arrayOfNulls<MediationInfoData>(list.length())
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val net = item.getString("net")
            val prices = HashMap<String, Double>()
            when (val price = item.opt("price")) {
                is Number -> prices[ALL_TYPES] = price.toDouble()
                is JSONObject -> price.keys().forEach { prices[it] = price.getDouble(it) }
            }
            providers[i] = MediationInfoData(
                net = net,
                lvl = item.optInt("lvl", 1),
                id = item.optString("id", net),
                appId = item.optString("app_id"),
                prices = prices,
                settings = (item.optJSONObject("settings") ?: JSONObject()).toString(),
                isDemo = demo,
                loadMode = item.optInt("load_mode", -1)
            )
        }
        val orders = HashMap<AdType, IntArray>()
        for (type in arrayOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)) {
            val order = root.optJSONArray(type.name) ?: continue
            orders[type] = IntArray(order.length()) { order.getInt(it) }
        }
        return SettingsData(root.optString("waterfall").ifEmpty { null }, providers, orders)
    }

    /**
     * @return the provider's price for the ad type, else its price for all types, else -1 (unknown)
     */
    fun calcPrice(settings: SettingsData?, type: AdType, info: MediationInfoData): Double {
        return info.prices[type.name] ?: info.prices[ALL_TYPES] ?: -1.0
    }
}
