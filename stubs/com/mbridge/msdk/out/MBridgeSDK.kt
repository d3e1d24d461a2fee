// Stand-in for the Mintegral SDK (com.mbridge.msdk), which cannot be had here: only the members the
// adapter calls; initialization succeeds for an app id and key, and nothing goes over the network.
package com.mbridge.msdk.out

import android.content.Context
import android.os.Handler
import android.os.Looper

interface SDKInitStatusListener {
    fun onInitSuccess()

    fun onInitFail(message: String?)
}

/**
 * The version that the adapter reads by reflection.
 */
object MBConfiguration {
    const val SDK_VERSION = "MAL_15.5.51"
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk
}

class MBridgeSDK internal constructor() {
    /**
     * The last consent status set: 1 given, 0 refused, null never set
     */
    var consentStatus: Int? = null
        private set

    var doNotTrack: Boolean? = null
        private set

    fun setConsentStatus(context: Context, status: Int) {
        consentStatus = status
    }

    fun setDoNotTrackStatus(context: Context, enabled: Boolean) {
        doNotTrack = enabled
    }

    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> =
        mapOf("appId" to appId, "appKey" to appKey)

    fun init(configs: Map<String, String>, context: Context, listener: SDKInitStatusListener) {
        mainHandler.post {
            if (configs["appId"].isNullOrEmpty() || configs["appKey"].isNullOrEmpty()) {
                listener.onInitFail("App id and app key are needed")
            } else listener.onInitSuccess()
        }
    }
}

/**
 * The ids of the ad that a callback is about.
 */
class MBridgeIds(val placementId: String, val unitId: String)

/**
 * What a full-screen ad gave at its close.
 */
class RewardInfo(val isCompleteView: Boolean)

internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * The stand-in's load rule: an empty unit id or bid token is no fill, else the ad loads.
 */
internal fun noFill(unitId: String, token: String): String? =
    if (unitId.isEmpty() || token.isEmpty()) "No fill: empty unit id or bid token" else null
