// Stand-in for the FairBid SDK: interstitial placements that report shown, then hidden.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.fairbid.ads.interstitial.InterstitialListener

object Interstitial {
    private var listener: InterstitialListener? = null
    private val placements = FullscreenPlacements()

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener?) {
        this.listener = listener
    }

    @JvmStatic
    fun request(placementId: String) {
        FairBid.handler.post {
            listener?.onRequestStart(placementId)
            if (placements.request(placementId)) listener?.onAvailable(placementId)
            else listener?.onUnavailable(placementId)
        }
    }

    @JvmStatic
    fun isAvailable(placementId: String) = placements.isAvailable(placementId)

    @JvmStatic
    fun getImpressionData(placementId: String) = placements.impressionData(placementId)

    /**
     * Nothing is displayed and activity is ignored: onShow and then onHide are posted at once,
     * whereas the real SDK's ad stays on screen until the user closes it.
     */
    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        val data = placements.take(placementId)
        FairBid.handler.post {
            if (data == null) {
                listener?.onShowFailure(placementId, ImpressionData.unpriced())
                return@post
            }
            listener?.onShow(placementId, data)
            FairBid.handler.post { listener?.onHide(placementId) }
        }
    }
}
