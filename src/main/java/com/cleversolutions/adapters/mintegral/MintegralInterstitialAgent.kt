/*
 * Loads and shows Mintegral interstitial video through a bid token. onRequestMainThread gets a
 * token from BidHelper, builds a new handler, applies the mute setting and loads the ad from that
 * token. Load results send the win or loss notice, and show, click and close events are passed on
 * to the mediation agent. disposeAd detaches the listener and drops the handler.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

class MintegralInterstitialAgent(
    placementId: String,
    unitId: Int
) : MediationAgent(), InterstitialVideoListener {

    override fun getVersionInfo(): String = "MAL_15.5.51"

    private var interstitialHandler: MBBidInterstitialVideoHandler? = null
    private val bidParams = CommonBidRequestParams(placementId, unitId.toString())
    private val bidHelper = BidHelper(this)

    init {
        isRtbMode = true
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Null means an auction has just started; the stored token is returned by a later call,
        // after the bid is fetched.
        val bid = bidHelper.requestBid(bidParams) ?: return
        val newHandler = MBBidInterstitialVideoHandler(bidParams.getmPlacementId(), bidParams.getmUnitId())
        newHandler.setInterstitialVideoListener(this)
        // Mute is set before loading so it applies to this handler's video.
        if (adSettings.mutedAdSounds) {
            newHandler.playVideoMute(1)
        }
        interstitialHandler = newHandler
        newHandler.loadFromBid(bid)
    }

    override fun onExpiring() {
        bidHelper.notifyLoss(context)
        super.onExpiring()
    }

    override fun isAdReady(): Boolean {
        // Ready needs both the base state and the handler reporting its bid ad as ready; with no
        // handler the ad is not ready.
        return super.isAdReady() && interstitialHandler?.isBidReady == true
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitialHandler != null
    }

    override fun showAd() {
        // Relies on a handler existing, which isAdCached also requires.
        interstitialHandler!!.showFromBid()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The listener is removed first so late SDK callbacks do not reach a disposed agent.
        interstitialHandler?.setInterstitialVideoListener(null)
        interstitialHandler = null
    }

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        bidHelper.notifyWin(context)
        onAdLoaded()
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, message: String) {
        bidHelper.notifyLoss(context)
        onAdFailedToLoad(message)
    }

    override fun onAdShow(ids: MBridgeIds?) {
        onAdShown()
    }

    override fun onShowFail(ids: MBridgeIds?, message: String) {
        // The SDK message is passed on with code 0.
        showFailed(message, 0)
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        onAdClosed()
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        onAdClicked()
    }

    /**
     * The remaining callbacks carry nothing this agent tracks.
     */
    override fun onLoadSuccess(ids: MBridgeIds?) {}

    override fun onVideoComplete(ids: MBridgeIds?) {}

    override fun onEndcardShow(ids: MBridgeIds?) {}

    override fun onAdCloseWithIVReward(ids: MBridgeIds?, info: RewardInfo?) {}

}
