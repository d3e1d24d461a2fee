// Stand-in for the Google Mobile Ads SDK: an App Open ad that loads for any ad unit id and reports
// shown, then dismissed.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.loadResult
import com.google.android.gms.ads.postShow

class AppOpenAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * The stand-in draws no screen, so the mode changes nothing.
     */
    fun setImmersiveMode(immersiveMode: Boolean) = Unit

    fun show(activity: Activity) = postShow({ fullScreenContentCallback })

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}

        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1
        const val APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2

        @JvmStatic
        fun load(
            context: Context,
            adUnitId: String,
            request: AdRequest,
            orientation: Int,
            loadCallback: AppOpenAdLoadCallback
        ) {
            MobileAds.handler.post {
                val error = loadResult(adUnitId)
                if (error != null) loadCallback.onAdFailedToLoad(error) else loadCallback.onAdLoaded(AppOpenAd())
            }
        }
    }
}
