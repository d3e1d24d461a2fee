// Stand-in for the FairBid SDK (com.fyber.fairbid), which cannot be had here: only the members the
// adapter calls; the start succeeds and keeps the privacy flags it is given, no network traffic.
// A loaded placement's impression is priced from its id: the last two digits in cents.
package com.fyber.fairbid.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

object FairBid {
    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    var startedAppId: String? = null
        private set
    var debugLogging = false
        private set
    var mutedSounds = false
        private set
    var gdprConsent: Boolean? = null
        private set
    var doNotSell: Boolean? = null
        private set
    var childDirected: Boolean? = null
        private set

    @JvmStatic
    fun start(appId: String, context: Context) {
        startedAppId = appId
    }

    @JvmStatic
    fun setDebugLogging(enabled: Boolean) {
        debugLogging = enabled
    }

    @JvmStatic
    fun setMuted(muted: Boolean) {
        mutedSounds = muted
    }

    @JvmStatic
    fun setGdprConsent(consent: Boolean) {
        gdprConsent = consent
    }

    @JvmStatic
    fun setDoNotSell(optOut: Boolean) {
        doNotSell = optOut
    }

    @JvmStatic
    fun setChildDirected(isChild: Boolean) {
        childDirected = isChild
    }
}

/**
 * One impression: [price] is in USD per thousand impressions, 0 when unknown. The stand-in's
 * impressions come from the network itself.
 */
class ImpressionData(val demandSource: String, val price: Double) {
    internal companion object {
        fun unpriced() = ImpressionData("FairBid", 0.0)

        /**
         * The impression of a placement, priced at its id's last two digits in cents (placement
         * 197405 pays 0.05); an id that is not a number gives no price.
         */
        fun of(placementId: String) = ImpressionData("FairBid", (placementId.toLongOrNull() ?: 0L) % 100 / 100.0)
    }
}

enum class RequestFailure {
    UNKNOWN,
    NO_FILL
}

/**
 * The stand-in's full-screen placements: a request with a placement id makes it available, an
 * empty id is unavailable (no fill); a show uses the placement up.
 */
internal class FullscreenPlacements {
    private val available = ConcurrentHashMap<String, ImpressionData>()

    fun request(placementId: String): Boolean {
        if (placementId.isEmpty()) return false
        available[placementId] = ImpressionData.of(placementId)
        return true
    }

    fun isAvailable(placementId: String) = available.containsKey(placementId)

    fun impressionData(placementId: String): ImpressionData? = available[placementId]

    fun take(placementId: String): ImpressionData? = available.remove(placementId)
}
