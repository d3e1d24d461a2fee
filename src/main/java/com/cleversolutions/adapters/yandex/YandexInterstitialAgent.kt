/*
 * Loads and shows Yandex interstitials for the mediation framework. requestAd moves to the main
 * thread, where onRequestMainThread builds an InterstitialAd for the placement with targeting
 * options, starts the load and keeps it in interstitialAd. Readiness needs the base state, a
 * network connection and the ad reporting isLoaded. The ad is destroyed and the field cleared on a
 * failed load, on dismissal and on disposal, so each show needs a fresh request.
 */
package com.cleversolutions.adapters.yandex

import android.location.Location
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

internal class YandexInterstitialAgent(
    private val placement: String
) : MediationAgent(), InterstitialAdEventListener {

    private var interstitialAd: InterstitialAd? = null

    override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitialAd != null
    }

    override fun isAdReady(): Boolean {
        // && short-circuits: with no connection the ad is never asked about isLoaded on the main
        // thread.
        return super.isAdReady() && CASHandler.isNetworkConnected() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        // No ad held counts as not ready.
        return interstitialAd?.isLoaded ?: false
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        // 4 is the no fill error code
        if (error.code == 4) {
            onAdFailedToLoad("No Fill")
        } else onAdFailedToLoad(error.description)
    }

    override fun onAdDismissed() {
        // A shown ad is not reused; it is destroyed before the framework hears of the close.
        destroyMainThread(interstitialAd)
        interstitialAd = null
        onAdClosed()
    }

    override fun onLeftApplication() {
        // Leaving the app counts as a click, and returning needs no action.
        onAdClicked()
    }

    override fun onReturnedToApplication() = Unit

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InterstitialAd) {
            target.destroy()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val ad = InterstitialAd(contextService.context)
        ad.setBlockId(placement)
        ad.setInterstitialAdEventListener(this)
        val adRequestBuilder = AdRequest.Builder()
        val targetingOptions: TargetingOptions = CAS.getTargetingOptions()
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
        ad.loadAd(adRequestBuilder.build())
        // The field is set as soon as loading starts, while readiness still waits for isLoaded.
        interstitialAd = ad
    }

    override fun showAd() {
        // Expects an ad stored by onRequestMainThread; with none, !! throws NullPointerException.
        interstitialAd!!.show()
    }

}
