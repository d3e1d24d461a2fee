/*
 * Wraps a FairBid BannerAdView as a mediation banner. requestAd filters out unsupported sizes and
 * already-ready ads, then schedules onRequestMainThread. That step builds or clears a FrameLayout
 * container, replaces the previous ad view, sizes it in pixels and starts a load with a fresh
 * MediationRequest. SDK events reach this agent through the BannerListener registered in init and
 * map onto the base class's load, failure, click and impression hooks. showAd and hideAd toggle
 * the view's visibility and the request's displayed flag, while the dispose and error paths pass
 * the view to destroyMainThread, whose onDestroyMainThread detaches and destroys it.
 */
package com.cleversolutions.adapters.fairbid

import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerAdView
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

/**
 * adId is passed both to every BannerAdView and to every MediationRequest this agent creates.
 */
class FairBidBannerAgent(private val adId: Int) : MediationBannerAgent(), BannerListener {

    override fun getVersionInfo(): String = "3.17.0"
    /**
     * Reported network name; onShow overwrites it from the impression's demand source.
     */
    private var network = "FairBid"

    private var bannerContainer: FrameLayout? = null
    private var bannerAdView: BannerAdView? = null
    private var mediationRequest: MediationRequest? = null

    init {
        Banner.setBannerListener(this)
    }

    fun setNetwork(value: String) {
        network = value
    }

    override fun getNetwork(): String = network
    override fun getView(): FrameLayout? = bannerContainer

    fun setBannerContainer(container: FrameLayout?) {
        bannerContainer = container
    }

    /**
     * The request is cleared and the view destroyed on the main thread, but bannerContainer is
     * kept, so the next onRequestMainThread reuses and empties it instead of creating a new one.
     */
    override fun disposeAd() {
        super.disposeAd()
        mediationRequest = null
        destroyMainThread(bannerAdView)
        bannerAdView = null
    }

    override fun requestAd() {
        // Medium rectangle is rejected before any work; an already ready ad is reported as loaded
        // again without a new request.
        if (size == AdSize.MEDIUM_RECTANGLE) {
            onAdWrongSize()
            return
        }
        if (isAdReady()) {
            onAdLoaded()
            return
        }
        findActivity()
        // The size is captured here so the main-thread step sizes the container from this value.
        loadedSize = size
        requestMainThread()
        super.requestAd()
    }

    override fun onRequestMainThread() {
        val act = findActivity()
        val ctx = contextService.context
        val density = ctx.resources.displayMetrics.density
        var bannerContainer: FrameLayout? = getView()
        // A reused container is emptied so only the new ad view stays inside it.
        if (bannerContainer === null) {
            bannerContainer = FrameLayout(ctx)
            setBannerContainer(bannerContainer)
        } else {
            bannerContainer.removeAllViews()
        }
        // The old view is detached before it is destroyed so its callbacks no longer reach this
        // agent; any failure is only logged so it cannot block the new load.
        try {
            bannerAdView?.setBannerListener(null)
            bannerAdView?.destroy()
        } catch (ex: Throwable) {
            warning("On destroy last $ex")
        }

        val bannerView = BannerAdView(act, adId)
        // Kept hidden until showAd makes it visible.
        bannerView.visibility = View.GONE
        val bannerOptions = BannerOptions().placeInContainer(bannerContainer)
        bannerView.setInternalBannerOptions(bannerOptions.internalOptions)
        // Setup Size
        val params = FrameLayout.LayoutParams(
            (loadedSize.width * density).toInt(),
            (loadedSize.height * density).toInt()
        )
        bannerContainer.layoutParams = params
        bannerContainer.addView(
            bannerView, FrameLayout.LayoutParams(params.width, params.height)
        )
        val mediationRequest = MediationRequest(
            Constants.AdType.BANNER, adId
        )
        mediationRequest.bannerRefreshInterval = 0
        bannerView.a(adId, true, mediationRequest)
        mediationRequest.bannerRefreshInterval = 0
        // The fields are set only after the load has started; isAdCached depends on bannerAdView
        // being non-null.
        bannerAdView = bannerView
        this.mediationRequest = mediationRequest
    }

    override fun onRequestStart(placement: String) {
    }

    override fun onLoad(placement: String) {
        log("On Ad loaded. Wait of On Show callback")
        bannerAdView?.let {
            it.visibility = View.VISIBLE
            it.visibility = View.GONE
        }
    }

    override fun onShow(placement: String, impressionData: ImpressionData) {
        // A demand source of "FACEBOOK" is reported as Facebook, any other as FairBid.
        setNetwork(
            if (impressionData.demandSource == "FACEBOOK")
                "Facebook" else "FairBid"
        )
        ImpressionUtils.processImpressionData(this, impressionData)
    }

    override fun onError(placement: String, error: BannerError) {
        // UNKNOWN failures are only logged and leave the load pending; any other failure drops the
        // view and reports the load as failed.
        if (error.failure === RequestFailure.UNKNOWN) {
            warning(error.errorMessage)
        } else {
            destroyMainThread(bannerAdView)
            bannerAdView = null
            onAdFailedToLoad(error.errorMessage)
        }
    }

    override fun onClick(placement: String) {
        onAdClicked()
    }

    override fun hideAd() {
        mediationRequest?.isAdDisplayed = false
        bannerAdView?.visibility = View.GONE
        super.hideAd()
    }

    override fun showAd() {
        super.showAd()
        mediationRequest?.isAdDisplayed = true
        bannerAdView?.visibility = View.VISIBLE
    }

    override fun isAdCached(): Boolean {
        // Cached only while a view exists; onError and disposeAd clear it.
        return super.isAdCached() && bannerAdView !== null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only BannerAdView targets are detached and destroyed here; any other target is left to
        // the base class.
        if (target is BannerAdView) {
            target.setBannerListener(null)
            target.destroy()
        }
    }
}
