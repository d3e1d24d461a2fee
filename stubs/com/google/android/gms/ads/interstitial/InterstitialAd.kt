// Stand-in for the Google Mobile Ads SDK: a full-screen ad that loads for any ad unit id and
// reports shown, then dismissed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.loadResult
import com.google.android.gms.ads.postShow

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = postShow({ fullScreenContentCallback })

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            // The SDK requests the ad over the network. This stub only posts a result, which is no
            // fill for an empty ad unit id.
            MobileAds.handler.post {
                val error = loadResult(adUnitId)
                if (error != null) loadCallback.onAdFailedToLoad(error) else loadCallback.onAdLoaded(InterstitialAd())
            }
        }
    }
}
