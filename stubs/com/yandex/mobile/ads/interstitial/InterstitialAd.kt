// Stand-in for the Yandex Mobile Ads SDK: a full-screen ad that loads for any block id and reports
// shown, then dismissed.
package com.yandex.mobile.ads.interstitial

import android.content.Context
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.common.loadResult

interface InterstitialAdEventListener {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: AdRequestError)

    fun onAdShown()

    fun onAdDismissed()

    fun onLeftApplication()

    fun onReturnedToApplication()
}

class InterstitialAd(val context: Context) {
    private var blockId: String? = null
    private var listener: InterstitialAdEventListener? = null

    var isLoaded = false
        private set

    fun setBlockId(blockId: String) {
        this.blockId = blockId
    }

    fun setInterstitialAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    /**
     * The request is ignored and any non-empty block id loads without traffic, unlike the SDK,
     * which fetches an ad over the network.
     */
    fun loadAd(request: AdRequest) {
        MobileAds.handler.post {
            val error = loadResult(blockId)
            isLoaded = error == null
            if (error != null) listener?.onAdFailedToLoad(error) else listener?.onAdLoaded()
        }
    }

    fun show() {
        check(isLoaded) { "Interstitial is not loaded" }
        isLoaded = false
        MobileAds.handler.post {
            listener?.onAdShown()
            MobileAds.handler.post { listener?.onAdDismissed() }
        }
    }

    fun destroy() {
        isLoaded = false
        listener = null
    }
}
