// Stand-in for the Mintegral SDK: a rewarded video that loads from a bid token and reports shown,
// the completed video, then the close with its reward.
package com.mbridge.msdk.out

interface RewardVideoListener {
    fun onVideoLoadSuccess(ids: MBridgeIds?)

    fun onVideoLoadFail(ids: MBridgeIds?, message: String?)

    fun onAdShow(ids: MBridgeIds?)

    fun onShowFail(ids: MBridgeIds?, message: String?)

    fun onAdClose(ids: MBridgeIds?, info: RewardInfo)

    fun onVideoAdClicked(ids: MBridgeIds?)

    fun onLoadSuccess(ids: MBridgeIds?)

    fun onVideoComplete(ids: MBridgeIds?)

    fun onEndcardShow(ids: MBridgeIds?)
}

class MBBidRewardVideoHandler(placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: RewardVideoListener? = null

    @Volatile
    var isBidReady = false
        private set

    fun setRewardVideoListener(listener: RewardVideoListener?) {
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

    fun showFromBid(extra: String) {
        if (!isBidReady) {
            mainHandler.post { listener?.onShowFail(ids, "Ad is not ready") }
            return
        }
        isBidReady = false
        mainHandler.post {
            listener?.onAdShow(ids)
            mainHandler.post {
                listener?.onVideoComplete(ids)
                mainHandler.post { listener?.onAdClose(ids, RewardInfo(true)) }
            }
        }
    }
}
