// Stand-in for the Google Mobile Ads SDK: the events of a shown full-screen ad.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError?) {}

    open fun onAdImpression() {}
}

interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/**
 * The stand-in's show: shown, then [reward] when given, then dismissed, each posted. The callback
 * is read at each event, so one detached meanwhile hears no more.
 */
internal fun postShow(callback: () -> FullScreenContentCallback?, reward: (() -> Unit)? = null) {
    MobileAds.handler.post {
        callback()?.onAdShowedFullScreenContent()
        MobileAds.handler.post {
            reward?.invoke()
            MobileAds.handler.post { callback()?.onAdDismissedFullScreenContent() }
        }
    }
}
