// Stand-in for the Mintegral SDK: an interstitial video that loads from a bid token and reports
// shown, then the close.
package com.mbridge.msdk.interstitialvideo.out

import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.mainHandler
import com.mbridge.msdk.out.noFill

interface InterstitialVideoListener {
    fun onVideoLoadSuccess(ids: MBridgeIds?)

    fun onVideoLoadFail(ids: MBridgeIds?, message: String)

    fun onAdShow(ids: MBridgeIds?)

    fun onShowFail(ids: MBridgeIds?, message: String)

    fun onAdClose(ids: MBridgeIds?, info: RewardInfo?)

    fun onVideoAdClicked(ids: MBridgeIds?)

    fun onLoadSuccess(ids: MBridgeIds?)

    fun onVideoComplete(ids: MBridgeIds?)

    fun onEndcardShow(ids: MBridgeIds?)

    fun onAdCloseWithIVReward(ids: MBridgeIds?, info: RewardInfo?)
}

class MBBidInterstitialVideoHandler(placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: InterstitialVideoListener? = null

    @Volatile
    var isBidReady = false
        private set

    fun setInterstitialVideoListener(listener: InterstitialVideoListener?) {
        this.listener = listener
    }

    /**
     * 1 mutes the video; the stand-in plays no sound either way.
     */
    fun playVideoMute(mute: Int) = Unit

    fun loadFromBid(token: String) {
        mainHandler.post {
            val error = noFill(ids.unitId, token)
            isBidReady = error == null
            if (error != null) listener?.onVideoLoadFail(ids, error) else listener?.onVideoLoadSuccess(ids)
        }
    }

    fun showFromBid() {
        if (!isBidReady) {
            mainHandler.post { listener?.onShowFail(ids, "Ad is not ready") }
            return
        }
        isBidReady = false
        mainHandler.post {
            listener?.onAdShow(ids)
            // The stub goes straight from shown to closed. It never calls onVideoComplete or
            // onEndcardShow, which the SDK reports as the video plays out.
            mainHandler.post { listener?.onAdClose(ids, RewardInfo(false)) }
        }
    }
}
