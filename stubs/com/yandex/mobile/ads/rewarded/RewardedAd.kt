// Stand-in for the Yandex Mobile Ads SDK: a rewarded ad that loads for any block id and reports
// shown, the reward, then dismissed.
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.common.loadResult

class Reward(val amount: Int, val type: String)

interface RewardedAdEventListener {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: AdRequestError)

    fun onAdShown()

    fun onAdDismissed()

    fun onRewarded(reward: Reward)

    fun onLeftApplication()

    fun onReturnedToApplication()
}

class RewardedAd(val context: Context) {
    private var blockId: String? = null
    private var listener: RewardedAdEventListener? = null

    var isLoaded = false
        private set

    fun setBlockId(blockId: String) {
        this.blockId = blockId
    }

    fun setRewardedAdEventListener(listener: RewardedAdEventListener?) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        MobileAds.handler.post {
            val error = loadResult(blockId)
            isLoaded = error == null
            if (error != null) listener?.onAdFailedToLoad(error) else listener?.onAdLoaded()
        }
    }

    fun show() {
        check(isLoaded) { "Rewarded ad is not loaded" }
        isLoaded = false
        MobileAds.handler.post {
            listener?.onAdShown()
            MobileAds.handler.post {
                // The reward is fixed here, unlike the SDK, which passes the amount and type set
                // for the ad unit.
                listener?.onRewarded(Reward(1, "reward"))
                MobileAds.handler.post { listener?.onAdDismissed() }
            }
        }
    }

    fun destroy() {
        isLoaded = false
        listener = null
    }
}
