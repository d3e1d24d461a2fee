/*
 * Runs a Mintegral header-bidding auction for one mediation agent and keeps the winning reply
 * until its outcome is reported. The first requestBid starts an asynchronous BidManager auction
 * and returns null. onSuccessed checks the reply, stores it and calls onAdFetched, so a later
 * requestBid returns the stored token for loading. notifyWin or notifyLoss sends the matching
 * notice and clears the stored reply, so the next request starts a new auction.
 */
package com.cleversolutions.adapters.mintegral

import android.content.Context

import com.cleversolutions.ads.mediation.MediationAgent
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.mbbid.out.CommonBidRequestParams

import java.lang.ref.WeakReference

class BidHelper(agent: MediationAgent) : BidListennning {

    /**
     * Held weakly so the helper, which the agent owns, does not keep the agent alive; callbacks
     * that arrive after the agent is collected are dropped.
     */
    private val agentRef = WeakReference(agent)
    /**
     * Set only for a USD reply with a price that parses; while non-null, requestBid returns its
     * token instead of bidding again.
     */
    private var bidResponse: BidResponsed? = null

    fun requestBid(params: CommonBidRequestParams): String? {
        val token = bidResponse?.bidToken
        if (token != null) return token
        val bidManager = BidManager(params)
        bidManager.setBidListener(this)
        bidManager.bid()
        return null
    }

    override fun onSuccessed(response: BidResponsed?) {
        val agent = agentRef.get() ?: return
        if (response == null) {
            agent.onAdFailedToLoad("Loaded with empty response")
        } else if (response.cur != "USD") {
            // If receive not USD currency
            // Send loss notify because price is not highest
            response.sendLossNotice(agent.contextService.context,
                BidLossCode.bidPriceNotHighest())
            agent.onAdFailedToLoad("Loaded in wrong currency: ${response.cur}")
        } else {
            // For example "1.25" gives 1.25, while "" or "abc" gives null and the bid is rejected
            // with a loss notice.
            val price = response.price.toDoubleOrNull()
            if (price == null) {
                // If receive empty or wrong price as string
                // Send loss notify
                response.sendLossNotice(agent.contextService.context,
                    BidLossCode.bidPriceNotHighest())
                agent.onAdFailedToLoad("Loaded wrong price: ${response.price}")
            } else {
                // Receive correct bid
                bidResponse = response
                agent.onAdFetched(price)
            }
        }
    }

    override fun onFailed(error: String?) {
        agentRef.get()?.onAdFailedToLoad(error)
    }

    fun notifyLoss(context: Context) {
        bidResponse?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
        bidResponse = null
    }

    fun notifyWin(context: Context) {
        bidResponse?.sendWinNotice(context)
        bidResponse = null
    }
}
