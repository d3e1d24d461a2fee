// Stand-in for the FairBid SDK: the callbacks of rewarded placements.
package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.ImpressionData

interface RewardedListener {
    fun onRequestStart(placement: String)

    fun onAvailable(placement: String)

    fun onUnavailable(placement: String)

    fun onShow(placement: String, impressionData: ImpressionData)

    fun onClick(placement: String)

    fun onCompletion(placement: String, completed: Boolean)

    fun onHide(placement: String)

    fun onShowFailure(placement: String, impressionData: ImpressionData)
}
