/*
 * Connects FairBid's static Rewarded API to a MediationAgent for one placement id. requestAd
 * registers this agent as the listener and then requests. When onAvailable finds no impression
 * data, it posts this Runnable through CASHandler.main for one later check in run. Show, click,
 * completion, hide and show-failure callbacks map onto base-class hooks, and isAdReady also
 * requires the SDK to report the placement as available.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.rewarded.RewardedListener

class FairBidRewardedAgent(private val placementId: String) : MediationAgent(),
    RewardedListener, Runnable {

    override fun getVersionInfo(): String = "3.17.0"
    private var network = "FairBid"

    fun setNetwork(value: String) {
        network = value
    }

    override fun getNetwork(): String = network

    override fun isAdReady(): Boolean {
        return super.isAdReady() && Rewarded.isAvailable(placementId)
    }

    override fun requestAd() {
        // The listener is registered before the request so that the availability callback reaches
        // this agent.
        Rewarded.setRewardedListener(this)
        Rewarded.request(placementId)
    }

    override fun onRequestStart(placement: String) {
    }

    override fun onAvailable(placement: String) {
        handleLoadedAd(true)
    }

    override fun onUnavailable(placement: String) {
        onAdFailedToLoad("No Fill")
    }

    override fun onShow(placement: String, impressionData: ImpressionData) {
        onAdShown()
    }

    override fun onClick(placement: String) {
        onAdClicked()
    }

    override fun onCompletion(placement: String, completed: Boolean) {
        // A reward is granted only when completed is true; an incomplete view is ignored here.
        if (completed) onAdCompleted()
    }

    override fun onHide(placement: String) {
        onAdClosed()
    }

    override fun onShowFailure(placement: String, impressionData: ImpressionData) {
        // The impression data is ignored; the failure is reported with a fixed "Internal" message
        // and 0L.
        showFailed("Internal", 0L)
    }

    override fun showAd() {
        Rewarded.show(placementId, findActivity())
    }

    /**
     * Runs from the delayed CASHandler.main call; any exception becomes a load failure instead of
     * escaping the main-thread task.
     */
    override fun run() {
        try {
            handleLoadedAd(false)
        } catch (ex: Throwable) {
            onAdFailedToLoad(ex.toString())
        }
    }

    /**
     * Reads the impression data of the loaded ad; when it is missing,
     * checks once more after a delay before failing the load.
     */
    private fun handleLoadedAd(retry: Boolean) {
        // Worked path: null data on onAvailable logs a warning and rechecks after 1000 ms with
        // retry false; if the data is still missing, the load fails. A "FACEBOOK" demand source is
        // reported as Facebook, any other as FairBid.
        val impressionData = Rewarded.getImpressionData(placementId)
        if (impressionData != null) {
            setNetwork(
                if (impressionData.demandSource == "FACEBOOK")
                    "Facebook" else "FairBid"
            )
            ImpressionUtils.processImpressionData(this, impressionData)
        } else if (retry) {
            warning("Loaded but Impression Data is null")
            CASHandler.main(1000L, this)
        } else {
            onAdFailedToLoad("Loaded but Impression Data is null")
        }
    }
}
