// Stand-in for the Google Mobile Ads SDK: a rewarded ad that loads for any ad unit id and reports
// shown, the reward, then dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.loadResult
import com.google.android.gms.ads.postShow

/**
 * The SDK's RewardItem gives a reward amount and type. This stub's has neither.
 */
class RewardItem internal constructor()

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        postShow({ fullScreenContentCallback }) { listener.onUserEarnedReward(RewardItem()) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, loadCallback: RewardedAdLoadCallback) {
            MobileAds.handler.post {
                val error = loadResult(adUnitId)
                if (error != null) loadCallback.onAdFailedToLoad(error) else loadCallback.onAdLoaded(RewardedAd())
            }
        }
    }
}
