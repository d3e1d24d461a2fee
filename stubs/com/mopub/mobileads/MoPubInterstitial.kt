// Stand-in for the MoPub SDK: a full-screen ad that loads for any ad unit id and reports shown,
// then dismissed.
package com.mopub.mobileads

import android.app.Activity
import com.mopub.common.MoPub

/**
 * Loading depends on the ad unit id alone: the keywords set here are kept but never sent with a
 * request, as MoPub would send them.
 */
class MoPubInterstitial(activity: Activity, private val adUnitId: String) {
    interface InterstitialAdListener {
        fun onInterstitialLoaded(interstitial: MoPubInterstitial?)

        fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?)

        fun onInterstitialShown(interstitial: MoPubInterstitial?)

        fun onInterstitialClicked(interstitial: MoPubInterstitial?)

        fun onInterstitialDismissed(interstitial: MoPubInterstitial?)
    }

    private var listener: InterstitialAdListener? = null
    private var keywords: String? = null
    private var userDataKeywords: String? = null

    @Volatile
    var isReady = false
        private set

    fun setInterstitialAdListener(listener: InterstitialAdListener?) {
        this.listener = listener
    }

    fun setTesting(testing: Boolean) {}

    fun setKeywords(keywords: String?) {
        this.keywords = keywords
    }

    fun setUserDataKeywords(keywords: String?) {
        userDataKeywords = keywords
    }

    fun load() {
        MoPub.handler.post {
            val error = loadError(adUnitId)
            isReady = error == null
            if (error != null) listener?.onInterstitialFailed(this, error)
            else listener?.onInterstitialLoaded(this)
        }
    }

    fun show() {
        check(isReady) { "Interstitial is not loaded" }
        isReady = false
        MoPub.handler.post {
            listener?.onInterstitialShown(this)
            MoPub.handler.post { listener?.onInterstitialDismissed(this) }
        }
    }

    fun destroy() {
        isReady = false
        listener = null
    }
}
