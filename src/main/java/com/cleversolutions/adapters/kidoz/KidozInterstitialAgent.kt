/*
 * Loads and shows Kidoz interstitial or rewarded video ads, with the type fixed at construction.
 * requestAd checks a failure limit and moves to the main thread, where onRequestMainThread
 * refreshes the activity and reuses or creates one KidozInterstitial. Kidoz callbacks become
 * loaded, failed, shown, closed and completed events; awaitingLoad limits load failures to one per
 * request, and failCount counts consecutive failures until onReady resets it. The package change
 * receiver is registered with each new activity and unregistered when the instance is released.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial

class KidozInterstitialAgent(
    private val adType: KidozInterstitial.AD_TYPE
) : MediationAgent(), BaseInterstitial.IOnInterstitialEventListener,
    BaseInterstitial.IOnInterstitialRewardedEventListener {
    private var failCount = 0
    private var awaitingLoad = false
    private var interstitial: KidozInterstitial? = null
    private var activity: Activity? = null

    private fun refreshActivity() {
        if (activity.let { it == null || it.isFinishing || it.isDestroyed }) {
            // Release runs first so the receiver is unregistered from the old activity before the
            // field is replaced.
            releaseInterstitial()
            val newActivity = findActivity()
            KidozSDK.registerPackageChangeReceiver(newActivity)
            activity = newActivity
        }
    }

    private fun releaseInterstitial() {
        interstitial?.let {
            it.setOnInterstitialEventListener(null)
            it.setOnInterstitialRewardedEventListener(null)
        }
        interstitial = null

        KidozSDK.unregisterPackageChangeReceiver(activity)
        activity = null
    }

    override fun getVersionInfo(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun disposeAd() {
        super.disposeAd()
        // Release is posted to the main thread, where the instance is created and loaded.
        CASHandler.main { releaseInterstitial() }
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && KidozSDK.isInitialised()
    }

    override fun isAdReady(): Boolean {
        // Ready only when the base state agrees, the network is connected and the instance reports
        // loaded; a null instance counts as not loaded.
        return super.isAdReady() && CASHandler.isNetworkConnected() && interstitial?.isLoaded == true
    }

    override fun showAd() {
        interstitial!!.show()
    }

    override fun requestAd() {
        // Four consecutive load failures block further requests until onReady.
        if (failCount > 3) {
            onAdFailedToLoad("Session ignored", 360f)
            return
        }
        awaitingLoad = true
        requestMainThread()
    }

    override fun onRequestMainThread() {
        refreshActivity()
        val instance = interstitial
        if (instance != null) {
            // An instance that is already loaded is reported at once instead of loading again.
            if (instance.isLoaded) {
                onAdLoaded()
                return
            }
            instance.loadAd()
            return
        }
        val newInstance = KidozInterstitial(activity, adType)
        newInstance.setOnInterstitialEventListener(this)
        // Only rewarded instances get the rewarded listener, which turns a reward into
        // onAdCompleted.
        if (adType == KidozInterstitial.AD_TYPE.REWARDED_VIDEO) {
            newInstance.setOnInterstitialRewardedEventListener(this)
        }
        interstitial = newInstance
        newInstance.loadAd()
    }

    override fun onReady() {
        failCount = 0
        onAdLoaded()
    }

    override fun onLoadFailed() {
        if (awaitingLoad) {
            awaitingLoad = false
            // The fourth failure releases the instance; failCount stays above three, so requestAd
            // then stops at the session check.
            if (++failCount > 3) {
                releaseInterstitial()
            }
            onAdFailedToLoad("Load Failed")
        }
    }

    override fun onNoOffers() {
        if (awaitingLoad) {
            awaitingLoad = false
            onAdFailedToLoad("No Fill")
        }
    }

    override fun onOpened() {
        onAdShown()
    }

    override fun onClosed() {
        onAdClosed()
    }

    override fun onRewardReceived() {
        onAdCompleted()
    }

    override fun onRewardedStarted() {}
}
