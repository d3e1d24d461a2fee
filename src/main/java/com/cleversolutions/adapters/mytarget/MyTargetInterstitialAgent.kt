/*
 * Loads and shows a myTarget interstitial for one fixed slot. requestAd moves to the main thread,
 * where any earlier ad is destroyed and a new InterstitialAd is configured with targeting and
 * loaded. Listener callbacks forward load, failure, show, click and close to the mediation base
 * class, and disposeAd destroys the ad on the main thread and clears the field.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.InterstitialAd

class MyTargetInterstitialAgent(private val slotId: Int) : MediationAgent(),
    InterstitialAd.InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null

    override fun getVersionInfo(): String =
        "5.13.1"

    /**
     * Cached only while the base class agrees and an ad object still exists.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitialAd != null
    }

    /**
     * Ready requires the SDK to have filled adSource, which is more than the object merely
     * existing.
     */
    override fun isAdReady(): Boolean {
        return super.isAdReady() && interstitialAd?.adSource != null
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Requires a loaded ad; calling this after disposeAd throws because the field is null.
        interstitialAd!!.show(findActivity())
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun onRequestMainThread() {
        try {
            interstitialAd?.destroy()
        } catch (e: Throwable) {
            warning("On destroy error: $e")
        }

        // A new ad object is built on each request instead of reusing the old one.
        val interstitial = InterstitialAd(slotId, contextService.context)
        interstitial.setListener(this)
        interstitial.setMediationEnabled(false) // Without mediation

        val customParams = interstitial.customParams
        val targeting = CAS.getTargetingOptions()
        customParams.age = targeting.age // Age user set for targeting
        customParams.gender = when (targeting.gender) {
            1 -> 1    // Male
            2 -> 2    // Female
            else -> -1          // Unspecified
        }

        interstitialAd = interstitial
        interstitial.load()
    }

    override fun onLoad(view: InterstitialAd) {
        onAdLoaded()
    }

    /**
     * Unlike the banner agent, the failed ad object is kept until the next request or disposeAd.
     */
    override fun onNoAd(reason: String, view: InterstitialAd) {
        onAdFailedToLoad(reason)
    }

    override fun onDisplay(view: InterstitialAd) {
        onAdShown()
    }

    override fun onClick(view: InterstitialAd) {
        onAdClicked()
    }

    override fun onDismiss(view: InterstitialAd) {
        onAdClosed()
    }

    override fun onVideoCompleted(view: InterstitialAd) {
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InterstitialAd) {
            target.destroy()
        }
    }
}
