/*
 * Serves MoPub banners in three height classes through one MoPubView at a time. requestAd maps the
 * requested height to a slot index and records loadedSize. onRequestMainThread then destroys any
 * previous view and builds a fresh one for that slot's unit id. onBannerLoaded accepts the
 * creative only if it fits inside loadedSize. On load failure and on disposal, the view is
 * destroyed through destroyMainThread and bannerView is cleared.
 */
package com.cleversolutions.adapters.mopub

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

internal class MoPubBannerAgent(
    private val bannerUnitId: String,
    private val leaderUnitId: String,
    private val mrecUnitId: String
) : MediationBannerAgent(), MoPubView.BannerAdListener {

    override fun getVersionInfo(): String {
        return "5.17.0"
    }

    fun setBannerView(view: MoPubView?) {
        bannerView = view
    }

    override fun disposeAd() {
        super.disposeAd()
        // destroyMainThread hands the view to onDestroyMainThread, which calls MoPubView.destroy.
        destroyMainThread(getView())
        setBannerView(null)
    }

    override fun getView(): MoPubView? {
        return bannerView
    }

    private var bannerView: MoPubView? = null

    override fun onAdFailedToLoad(message: String?, refreshDelay: Float) {
        // The failed view is dropped before the base handling runs, so a later request starts with
        // no stale view.
        destroyMainThread(getView())
        setBannerView(null)
        super.onAdFailedToLoad(message, refreshDelay)
    }

    override fun onRequestMainThread() {
        try {
            // The previous view is destroyed even when the same slot is requested again; a failure
            // here is only logged and the request continues.
            getView()?.destroy()
        } catch (ex: Throwable) {
            warning("On destroy error: $ex")
        }

        when (val unitId = unitIdForSize(sizeIndex)) {
            "" -> {
                onAdWrongSize()
                return
            }
            else -> {
                val view = MoPubView(contextService.context)
                view.setBannerAdListener(this)
                view.adUnitId = unitId
                // Autorefresh is disabled, so refreshing is left to the mediation timer, which
                // expand and collapse events pause and resume.
                view.setAutorefreshEnabled(false)
                if (isDemo)
                    view.setTesting(true)
                val keywords = MoPubAdapter.buildKeywords()
                // Without targeting, only "gmext" is sent as the keyword; otherwise the targeting
                // string goes into the user data keywords and the plain keywords are left empty.
                if (keywords.isEmpty()) {
                    view.keywords = "gmext"
                    view.setUserDataKeywords("")
                } else {
                    view.keywords = ""
                    view.setUserDataKeywords(keywords)
                }
                setBannerView(view)
                view.loadAd()
            }
        }
    }

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        if (ad is MoPubView) ad.destroy()
    }

    /**
     * -1 means no slot has been requested yet, so the first requestAd never reuses a loaded ad.
     */
    private var sizeIndex = -1

    private fun unitIdForSize(index: Int) : String {
        return when(index) {
            1 -> bannerUnitId
            2 -> {
                // An empty leaderboard id falls back to the standard banner id.
                if (leaderUnitId.isEmpty())
                    bannerUnitId
                else leaderUnitId
            }
            3 -> mrecUnitId
            else -> ""
        }
    }

    override fun requestAd() {
        val height = size.height
        // Each height maps to the smallest class that holds it: 50 gives 1, 90 gives 2, 250 gives
        // 3, and 300 gives -1, which has no unit id and is reported as a wrong size.
        val index = when {
            height <= 50 -> 1
            height <= 90 -> 2
            height <= 250 -> 3
            else -> -1
        }
        if (unitIdForSize(index).isEmpty()) {
            onAdWrongSize()
            return
        }
        // When the same slot is requested again and the ad is still ready, the loaded ad is
        // reported again without a new request.
        if (sizeIndex == index) {
            if (isAdReady()) {
                onAdLoaded()
                return
            }
        }
        sizeIndex = index
        // loadedSize keeps the requested size, which onBannerLoaded compares against the creative.
        loadedSize = size
        requestMainThread()
        super.requestAd()
    }

    override fun onBannerLoaded(view: MoPubView) {
        val adHeight = view.adHeight
        val adWidth = view.adWidth
        // A 320x50 creative fits a 320x50 request, but a 300x250 creative returned for that
        // request fails as an invalid size.
        if (loadedSize.height >= adHeight  && loadedSize.width >= adWidth) {
            onAdLoaded()
        } else {
            onAdFailedToLoad("Loaded invalid size ($adWidth:$adHeight)")
        }
    }

    override fun onBannerFailed(view: MoPubView?, error: MoPubErrorCode?) {
        onAdFailedToLoad(error?.name)
    }

    override fun onBannerClicked(view: MoPubView?) {
        onAdClicked()
    }

    override fun onBannerExpanded(view: MoPubView?) {
        setRefreshTimerPause(true)
    }

    override fun onBannerCollapsed(view: MoPubView?) {
        setRefreshTimerPause(false)
    }
}
