/*
 * Loads Mintegral banners through a bid token and serves them as an MBBannerView that starts
 * hidden. On the main thread the agent first gets a token from BidHelper, which can take a second
 * call once the auction answers. It then creates a view sized to loadedSize and loads it from the
 * token. A load success sends a win notice, while a load failure, expiry or size change sends a
 * loss notice, and each notice clears the stored bid. The view's full-screen callbacks pause and
 * resume the banner refresh timer.
 */
package com.cleversolutions.adapters.mintegral

import android.view.View

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

class MintegralBannerAgent(
    placementId: String, unitId: Int
) : MediationBannerAgent(), BannerAdListener {

    override fun getVersionInfo(): String = "MAL_15.5.51"

    private var bannerView: MBBannerView? = null
    /**
     * Bid width and height start from loadedSize and are updated in place when the size changes.
     */
    private val bidParams = BannerBidRequestParams(placementId, unitId.toString(), loadedSize.width,
        loadedSize.height)
    private val bidHelper = BidHelper(this)

    init {
        isRtbMode = true
    }

    override fun requestAd() {
        // A banner that is already ready is reported as loaded again without a new auction.
        if (isAdReady()) {
            onAdLoaded()
        } else {
            requestMainThread()
            super.requestAd()
        }
    }

    override fun onRequestMainThread() {
        //  If on refresh the banner size changed, need reload current banner
        if (loadedSize != size) {
            loadedSize = size
            bidParams.height = loadedSize.height
            bidParams.width = loadedSize.width
            bidHelper.notifyLoss(context)
            try {
                getView()?.release()
                bannerView = null
            } catch (e: Throwable) {
                warning("Destroy view: $e")
            }
        }
        // Null means an auction has just started; the stored token is returned by a later call,
        // after the bid is fetched.
        val bid = bidHelper.requestBid(bidParams) ?: return
        val newBanner = MBBannerView(context)
        newBanner.visibility = View.GONE
        // Custom size type with the loaded width and height
        newBanner.init(BannerSize(5, loadedSize.width, loadedSize
            .height), bidParams.getmPlacementId(), bidParams.getmUnitId())
        newBanner.setBannerAdListener(this)
        bannerView = newBanner
        newBanner.loadFromBid(bid)
    }

    override fun onExpiring() {
        bidHelper.notifyLoss(context)
        super.onExpiring()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only a banner view is released; other targets get just the base handling.
        if (target is MBBannerView) {
            target.release()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        bannerView = null
    }

    override fun onLoadSuccessed(ids: MBridgeIds?) {
        // The win notice clears the stored bid, so the next request runs a new auction.
        bidHelper.notifyWin(context)
        onAdLoaded()
    }

    override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
        // A failed view is released and dropped so getView does not return it; its bid is used up.
        destroyMainThread(getView())
        bannerView = null
        bidHelper.notifyLoss(context)
        onAdFailedToLoad(message)
    }

    override fun onLogImpression(ids: MBridgeIds?) {}

    override fun onClick(ids: MBridgeIds?) {
        onAdClicked()
    }

    override fun onLeaveApp(ids: MBridgeIds?) {}

    override fun showFullScreen(ids: MBridgeIds?) {
        // Refresh stays paused while the banner's full-screen content is open and resumes when it
        // closes.
        setRefreshTimerPause(true)
    }

    override fun closeFullScreen(ids: MBridgeIds?) {
        setRefreshTimerPause(false)
    }

    override fun onCloseBanner(ids: MBridgeIds?) {}

    override fun getView() = bannerView

    override fun hideAd() {
        getView()?.visibility = View.GONE
        super.hideAd()
    }
}
