// Stand-in for the Mintegral SDK's bidding (com.mbridge.msdk.mbbid.out): a bid is answered on the
// main looper with a token and a price read from the request, and win or loss notices are kept.
package com.mbridge.msdk.mbbid.out

import android.content.Context
import com.mbridge.msdk.out.mainHandler
import java.util.Collections

interface BidListennning {
    fun onSuccessed(response: BidResponsed?)

    fun onFailed(error: String?)
}

open class CommonBidRequestParams(private val placementId: String, private val unitId: String) {
    fun getmPlacementId(): String = placementId

    fun getmUnitId(): String = unitId
}

class BannerBidRequestParams(placementId: String, unitId: String, var width: Int, var height: Int) :
    CommonBidRequestParams(placementId, unitId)

class BidLossCode private constructor(val reason: String) {
    companion object {
        @JvmStatic
        fun bidPriceNotHighest() = BidLossCode("price not highest")
    }
}

class BidResponsed(val bidToken: String, val price: String, val cur: String) {
    fun sendWinNotice(context: Context) {
        BidManager.notices += "win $bidToken"
    }

    fun sendLossNotice(context: Context, code: BidLossCode) {
        BidManager.notices += "loss $bidToken: ${code.reason}"
    }
}

class BidManager(private val params: CommonBidRequestParams) {
    private var listener: BidListennning? = null

    fun setBidListener(listener: BidListennning) {
        this.listener = listener
    }

    /**
     * The price is the unit id's last two digits in cents (unit 146869 bids "0.69"); an empty unit
     * id gets no bid.
     */
    fun bid() {
        val unitId = params.getmUnitId()
        val cents = unitId.toLongOrNull()?.rem(100)
        val token = "${params.getmPlacementId()}:$unitId:${++count}"
        mainHandler.post {
            if (cents == null) listener?.onFailed("No fill: no bid for unit '$unitId'")
            else listener?.onSuccessed(BidResponsed(token, "0.${cents.toString().padStart(2, '0')}", currency))
        }
    }

    companion object {
        private var count = 0

        /**
         * The currency bids are made in
         */
        @JvmStatic
        var currency = "USD"

        /**
         * The win and loss notices sent, in order
         */
        @JvmStatic
        val notices: MutableList<String> = Collections.synchronizedList(ArrayList())
    }
}
