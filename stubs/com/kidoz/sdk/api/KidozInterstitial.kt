// Stand-in for the Kidoz SDK: an interstitial or rewarded video that reports ready, then on show
// opened, the reward for rewarded video, and closed, each posted on the main looper.
package com.kidoz.sdk.api

import android.app.Activity
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial

class KidozInterstitial(private val activity: Activity?, private val adType: AD_TYPE) {
    enum class AD_TYPE {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    private var listener: BaseInterstitial.IOnInterstitialEventListener? = null
    private var rewardedListener: BaseInterstitial.IOnInterstitialRewardedEventListener? = null

    @Volatile
    var isLoaded = false
        private set

    fun setOnInterstitialEventListener(listener: BaseInterstitial.IOnInterstitialEventListener?) {
        this.listener = listener
    }

    fun setOnInterstitialRewardedEventListener(listener: BaseInterstitial.IOnInterstitialRewardedEventListener?) {
        rewardedListener = listener
    }

    fun loadAd() {
        KidozSDK.handler.post {
            isLoaded = KidozSDK.loadError(activity) == null
            if (isLoaded) listener?.onReady() else listener?.onLoadFailed()
        }
    }

    fun show() {
        check(isLoaded) { "Kidoz interstitial is not loaded" }
        isLoaded = false
        KidozSDK.handler.post {
            listener?.onOpened()
            KidozSDK.handler.post {
                if (adType == AD_TYPE.REWARDED_VIDEO) rewardedListener?.onRewardReceived()
                KidozSDK.handler.post { listener?.onClosed() }
            }
        }
    }
}
