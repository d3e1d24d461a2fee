/*
 * Shows Yandex banners for the mediation framework, holding at most one BannerAdView in
 * bannerView. requestAd either reports an already ready ad as loaded, or records the size and
 * moves work to the main thread. There onRequestMainThread destroys any old view, builds a new one
 * with block id, size and targeting options, and starts the load. Yandex events return through the
 * BannerAdEventListener methods. A failed load drops the view, and leaving the app counts as a
 * click and pauses the refresh timer until the user returns.
 */
package com.cleversolutions.adapters.yandex

import android.graphics.Point
import android.location.Location
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds

internal class YandexBannerAgent(
    private val placement: String
) : MediationBannerAgent(), BannerAdEventListener {

    // BannerAd ads has only one instance in realtime
    private var bannerView: BannerAdView? = null

    override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

    override fun getView(): BannerAdView? = bannerView

    override fun disposeAd() {
        super.disposeAd()
        // getView is read before bannerView is cleared, so the old view still reaches
        // destroyMainThread.
        destroyMainThread(getView())
        bannerView = null
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        // The failed view is torn down at once, so a later request starts from an empty slot.
        destroyMainThread(getView())
        bannerView = null
        // 4 is the no fill error code
        if (error.code == 4) {
            onAdFailedToLoad("No Fill")
        } else onAdFailedToLoad(error.description)
    }

    override fun onReturnedToApplication() {
        setRefreshTimerPause(false)
    }

    override fun onLeftApplication() {
        // The click is reported first, then refresh stays paused until onReturnedToApplication
        // resumes it.
        onAdClicked()
        setRefreshTimerPause(true)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerAdView) {
            // The listener is detached before destroy so the destroyed view sends no more events
            // to this agent.
            target.setBannerAdEventListener(null)
            target.destroy()
        }
    }

    override fun requestAd() {
        if (isAdReady()) {
            onAdLoaded()
        } else {
            // The size is fixed here, so the view built later on the main thread uses the size
            // current at request time.
            loadedSize = size
            requestMainThread()
            super.requestAd()
        }
    }

    private fun resolveBlockId(): String {
        // Outside demo mode the configured placement is used as is.
        if (!isDemo) return placement
        // Results 1 and 2 pick the demo blocks matching the second and third points, and any other
        // result falls back to 320x50.
        return when (findClosestSize(Point(320, 50), Point(728, 90), Point(300, 250))) {
            1 -> "R-M-DEMO-728x90"
            2 -> "R-M-DEMO-300x250"
            else -> "R-M-DEMO-320x50"
        }
    }

    override fun onRequestMainThread() {
        // Destroy the previous ad view before creating a new one
        try {
            getView()?.apply {
                setBannerAdEventListener(null)
                destroy()
            }
        } catch (ex: Throwable) {
            warning("Destroy view: $ex")
        }

        val adView = BannerAdView(contextService.context)
        // The field is set before loading, so getView and disposeAd already see the new view while
        // it loads.
        bannerView = adView
        adView.setBlockId(resolveBlockId())
        if (loadedSize.isAdaptive) {
            adView.setAdSize(
                AdSize.flexibleSize(loadedSize.width, loadedSize.height)
            )
        } else
            adView.setAdSize(
                AdSize(loadedSize.width, loadedSize.height)
            )
        adView.setBannerAdEventListener(this)
        val adRequestBuilder = AdRequest.Builder()
        val targetingOptions: TargetingOptions = CAS.getTargetingOptions()
        // Age is sent only when positive. Gender 1 and 2 map to male and female, and any other
        // value sends none. Location is sent only when present.
        if (targetingOptions.age > 0) {
            adRequestBuilder.setAge(targetingOptions.age.toString())
        }
        when (targetingOptions.gender) {
            1 -> adRequestBuilder.setGender("male")
            2 -> adRequestBuilder.setGender("female")
        }
        val location: Location? = targetingOptions.location
        if (location != null) {
            adRequestBuilder.setLocation(location)
        }
        adView.loadAd(adRequestBuilder.build())
    }

    // BannerAdEventListener implementation
    override fun onAdLoaded() {
        // The Yandex listener and the base class share this signature, so the one method forwards
        // every load to the framework.
        super.onAdLoaded()
    }

}
