package com.cleversolutions.ads.platforms

import androidx.annotation.Keep

/**
 * Told of every status change of a mediation ad layer, as the json that
 * [CASBridge.getMediationStatus] gives for one layer.
 */
@Keep
interface CASBridgeStatusListener {
    fun onAdStatusChanged(status: String)
}
