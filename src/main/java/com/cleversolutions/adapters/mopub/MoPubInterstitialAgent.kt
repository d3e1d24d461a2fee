/*
 * Loads and shows a MoPub full-screen interstitial for one unit id. Each request destroys any
 * previous MoPubInterstitial on the main thread and creates a new one that carries this agent as
 * its listener and the shared targeting keywords. The listener callbacks map directly onto the
 * mediation load, show, click and close events.
 */
package com.cleversolutions.adapters.mopub

import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

internal class MoPubInterstitialAgent(
    private val unitId: String
) : MediationAgent(), MoPubInterstitial.InterstitialAdListener {

    override fun getVersionInfo(): String {
        return "5.17.0"
    }

    override fun isAdReady(): Boolean {
        // An ad counts as ready only when the base state agrees and MoPub reports it ready; a null
        // interstitial gives false.
        return super.isAdReady() && interstitial?.isReady ?: false
    }

    override fun isAdCached(): Boolean {
        // A cached ad also requires an interstitial object to exist.
        return super.isAdCached() && interstitial != null
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitial)
        interstitial = null
    }

    private var interstitial: MoPubInterstitial? = null

    override fun onRequestMainThread() {
        try {
            // Each request replaces the interstitial object, so the old one is destroyed first;
            // errors here are only logged.
            interstitial?.destroy()
        } catch (ex: Throwable) {
            warning("Destroy view error: $ex")
        }
        // The new interstitial is bound to the activity returned by findActivity at request time.
        val new = MoPubInterstitial(findActivity(), unitId)
        new.setInterstitialAdListener(this)
        if (isDemo)
            new.setTesting(true)
        val keywords = MoPubAdapter.buildKeywords()
        // The keywords follow the same split as the banner: plain "gmext" without targeting, or
        // the targeting string as user data keywords.
        if (keywords.isEmpty()) {
            new.setKeywords("gmext")
            new.setUserDataKeywords("")
        } else {
            new.setKeywords("")
            new.setUserDataKeywords(keywords)
        }
        interstitial = new
        new.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        if (ad is MoPubInterstitial) ad.destroy()
    }

    override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
        onAdLoaded()
    }

    override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
        onAdFailedToLoad(errorCode?.name)
    }

    override fun showAd() {
        interstitial!!.show()
    }

    override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
        onAdShown()
    }

    override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
        onAdClicked()
    }

    override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
        onAdClosed()
    }
}
