// Stand-in for the FairBid SDK: a banner is a plain coloured view with the network's name; a load
// reports loaded (posted), and its impression is reported when the loaded view is first made
// visible.
package com.fyber.fairbid.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.mediation.request.MediationRequest

interface BannerListener {
    fun onRequestStart(placement: String)

    fun onLoad(placement: String)

    fun onShow(placement: String, impressionData: ImpressionData)

    fun onError(placement: String, error: BannerError)

    fun onClick(placement: String)
}

class BannerError(val failure: RequestFailure, val errorMessage: String)

class BannerOptions {
    private var container: ViewGroup? = null

    fun placeInContainer(container: ViewGroup) = apply { this.container = container }

    val internalOptions: InternalBannerOptions get() = InternalBannerOptions(container)
}

class InternalBannerOptions(val container: ViewGroup?)

class BannerAdView(context: Context, private val placementId: Int) : TextView(context) {
    private var listener: BannerListener? = Banner.listener
    private var loaded = false
    private var impressionReported = false
    private var options: InternalBannerOptions? = null
    var isDestroyed = false
        private set

    init {
        text = "FairBid"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0, 128, 128))
    }

    fun setInternalBannerOptions(options: InternalBannerOptions) {
        this.options = options
    }

    fun setBannerListener(listener: BannerListener?) {
        this.listener = listener
    }

    /**
     * Loads the banner of [placementId] for [request]; an id of 0 or less is no fill.
     */
    fun a(placementId: Int, fromMediation: Boolean, request: MediationRequest) {
        // The answer is posted on the main looper without any network request, and request and
        // fromMediation are ignored, unlike the real SDK.
        FairBid.handler.post {
            if (isDestroyed) return@post
            val placement = placementId.toString()
            listener?.onRequestStart(placement)
            if (placementId <= 0) {
                listener?.onError(placement, BannerError(RequestFailure.NO_FILL, "No fill for placement $placement"))
            } else {
                loaded = true
                listener?.onLoad(placement)
            }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == VISIBLE && loaded && !impressionReported) {
            impressionReported = true
            // The impression here always has price 0, while the real SDK reports the price of the
            // impression.
            FairBid.handler.post { listener?.onShow(placementId.toString(), ImpressionData.unpriced()) }
        }
    }

    fun destroy() {
        isDestroyed = true
        listener = null
    }
}
