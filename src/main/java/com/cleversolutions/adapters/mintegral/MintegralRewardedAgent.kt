/*
 * Loads and shows Mintegral rewarded video through a bid token, with the same bid, load and notice
 * flow as the interstitial agent. The difference is on close: completion is reported only when the
 * SDK marks the video as fully watched. Each load builds a new handler, with sound muted when the
 * ad settings ask for it.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

class MintegralRewardedAgent(
    placementId: String,
    unitId: Int
) : MediationAgent(), RewardVideoListener {

    override fun getVersionInfo(): String = "MAL_15.5.51"

    private var rewardedHandler: MBBidRewardVideoHandler? = null
    private val bidParams = CommonBidRequestParams(placementId, unitId.toString())
    private val bidHelper = BidHelper(this)

    init {
        isRtbMode = true
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Null means an auction has just started; a later call returns the stored token once the
        // bid is fetched.
        val bid = bidHelper.requestBid(bidParams) ?: return
        val newHandler = MBBidRewardVideoHandler(bidParams.getmPlacementId(), bidParams.getmUnitId())
        newHandler.setRewardVideoListener(this)
        if (adSettings.mutedAdSounds) {
            newHandler.playVideoMute(1)
        }
        rewardedHandler = newHandler
        newHandler.loadFromBid(bid)
    }

    override fun onExpiring() {
        bidHelper.notifyLoss(context)
        super.onExpiring()
    }

    override fun isAdReady(): Boolean {
        // Both the base state and the handler's bid readiness are required; with no handler the ad
        // is not ready.
        return super.isAdReady() && rewardedHandler?.isBidReady == true
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && rewardedHandler != null
    }

    override fun showAd() {
        // Relies on a handler existing, which isAdCached also requires; the ad plays from the
        // loaded bid.
        rewardedHandler!!.showFromBid("")
    }

    override fun disposeAd() {
        super.disposeAd()
        rewardedHandler?.setRewardVideoListener(null)
        rewardedHandler = null
    }

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        // The win notice clears the stored bid, so the next request starts a new auction.
        bidHelper.notifyWin(context)
        onAdLoaded()
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
        bidHelper.notifyLoss(context)
        onAdFailedToLoad(message)
    }

    override fun onAdShow(ids: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(ids: MBridgeIds?, message: String?) {
        // A null SDK message is reported as "Null", with code 0.
        showFailed(message ?: "Null", 0)
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo) {
        // onAdCompleted fires only when the view is marked complete, and always before onAdClosed;
        // a video closed early only reports the close.
        if (info.isCompleteView) onAdCompleted()
        onAdClosed()
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        onAdClicked()
    }

    override fun onLoadSuccess(ids: MBridgeIds?) {}

    override fun onVideoComplete(ids: MBridgeIds?) {}

    override fun onEndcardShow(ids: MBridgeIds?) {}

}
