/*
 * Shows Kidoz banners for the mediation layer through one KidozBannerView tied to the current
 * activity. requestAd checks a failure limit and the minimum size, refreshes the activity and
 * moves to the main thread, where onRequestMainThread reloads the existing view or builds a new
 * one. Listener callbacks then report loaded or failed; awaitingLoad lets at most one failure be
 * reported per request, and failCount counts consecutive errors until onBannerReady resets it.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.BANNER_POSITION
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView

class KidozBannerAgent : MediationBannerAgent(false), KidozBannerListener {
    private var failCount = 0
    private var awaitingLoad = false
    private var bannerView: KidozBannerView? = null
    private var activity: Activity? = null

    override fun getView(): KidozBannerView? {
        return bannerView
    }

    fun setView(view: KidozBannerView?) {
        bannerView = view
    }

    private fun refreshActivity() {
        // A missing, finishing or destroyed activity drops the old banner, which was built for
        // that activity, and takes the current one.
        if (activity.let { it == null || it.isFinishing || it.isDestroyed }) {
            disposeAd()
            activity = contextService.activity
        }
    }

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun hideAd() {
        super.hideAd()
        getView()?.hide()
    }

    override fun showAd() {
        super.showAd()
        awaitingLoad = true
        // Needs a view created by an earlier request; awaitingLoad is set so a no-fill or error
        // while showing is still reported.
        getView()!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        setView(null)
        activity = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is KidozBannerView) {
            target.setKidozBannerListener(null)
            target.destroy()
        }
    }

    override fun requestAd() {
        // After four consecutive errors, requests are refused until a banner becomes ready.
        if (failCount > 3) {
            onAdFailedToLoad("Session ignored", 360f)
            return
        }
        val size = size
        // Sizes below 320 wide or 50 high are rejected, so a 300x250 size fails on its width.
        if (size.width < 320 || size.height < 50) {
            onAdWrongSize()
            return
        }
        refreshActivity()
        loadedSize = size
        super.requestAd()
        awaitingLoad = true
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val banner = getView()
        if (banner != null) {
            banner.load()
            // A reused view that already passes isAdReady is reported as loaded at once.
            if (isAdReady()) {
                onAdLoaded()
            }
            return
        }

        val newBanner = KidozSDK.getKidozBanner(activity)
        newBanner.setBannerPosition(BANNER_POSITION.BOTTOM_CENTER)
        newBanner.setKidozBannerListener(this)
        // The new banner sits at the bottom center and is laid out without being shown; showAd
        // displays it later.
        newBanner.setLayoutWithoutShowing()
        setView(newBanner)
        newBanner.load()
    }

    override fun onBannerViewAdded() {}

    override fun onBannerReady() {
        failCount = 0
        onAdLoaded()
    }

    override fun onBannerNoOffers() {
        if (awaitingLoad) {
            awaitingLoad = false
            onAdFailedToLoad("No Fill")
        }
    }

    override fun onBannerError(error: String?) {
        if (awaitingLoad) {
            awaitingLoad = false
            // The fourth consecutive error disposes the view; failCount stays above three, so
            // later requests stop at the session check.
            if (++failCount > 3) {
                disposeAd()
            }
            onAdFailedToLoad(error)
        }
    }

    override fun onBannerClose() {
        // A close is reported as a failure with 0f whatever the state of awaitingLoad.
        awaitingLoad = false
        onAdFailedToLoad("Internal closed", 0f)
    }
}
